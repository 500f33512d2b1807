/*
 * Holds a student's ID, class number and names in three languages; getName picks the one to show.
 */
package hk.ralteto.schoolinkdev.models.account;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A student of a class, parsed from getClassStudents; not a database table.
 */
public class ClassStudents {
    public int userID;
    public String classNumber;
    public String nameEng;
    public String nameChi;
    public String nameSChi;

    /**
     * Delegates the choice among the English, Chinese and Simplified Chinese names to
     * LanguageHelper.pickLocalizedText.
     */
    public String getName() {
        return LanguageHelper.pickLocalizedText(this.nameEng, this.nameChi, this.nameSChi);
    }
}
