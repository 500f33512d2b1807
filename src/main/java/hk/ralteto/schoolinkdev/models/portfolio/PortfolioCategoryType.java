/*
 * Plain serializable category entry with three localized names and a ticked flag. toString returns
 * getName, so string conversion yields the picked localized text.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class PortfolioCategoryType implements Serializable {
    public int categoryID;
    public String categoryNameEng;
    public String categoryNameChi;
    public String categoryNameSChi;
    public boolean ticked = false;

    /**
     * Builds a placeholder with categoryID -1 and only the English name set, so getName receives
     * null for the other two names.
     */
    public static PortfolioCategoryType dummy(String name) {
        PortfolioCategoryType obj = new PortfolioCategoryType();
        obj.categoryID = -1;
        obj.categoryNameEng = name;
        return obj;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(categoryNameEng, categoryNameChi, categoryNameSChi);
    }

    public String getEngString() {
        return categoryNameEng;
    }

    public void setTicked(boolean ticked) {
        this.ticked = ticked;
    }
}
