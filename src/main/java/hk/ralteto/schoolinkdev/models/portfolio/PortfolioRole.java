/*
 * Serializable role with English and Chinese names, whose toString gives the chosen display name.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class PortfolioRole implements Serializable {
    public int roleID;
    public String roleNameEng;
    public String roleNameChi;

    /**
     * Falls back to roleNameEng when isChineseLanguage is false or roleNameChi is empty.
     */
    public String getName() {
        if (LanguageHelper.isChineseLanguage() && LanguageHelper.isNonEmpty(roleNameChi)) {
            return roleNameChi;
        }
        return roleNameEng;
    }

    @Override
    public String toString() {
        return getName();
    }
}
