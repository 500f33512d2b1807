/*
 * Serializable portfolio section with three localized names and two int flags, needApproval and
 * isStudentUpload. toString returns the localized name from getName.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class PortfolioSection implements Serializable {
    public int sectionID;
    public String sectionNameEng;
    public String sectionNameChi;
    public String sectionNameSChi;
    public int needApproval;
    public int isStudentUpload;

    /**
     * Placeholder with sectionID and needApproval set to -1, isStudentUpload left at 0, and only
     * the English name set.
     */
    public static PortfolioSection dummy(String name) {
        PortfolioSection obj = new PortfolioSection();
        obj.sectionID = -1;
        obj.needApproval = -1;
        obj.sectionNameEng = name;
        return obj;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(sectionNameEng, sectionNameChi, sectionNameSChi);
    }

    public String getSectionNameEng() {
        return sectionNameEng;
    }
}
