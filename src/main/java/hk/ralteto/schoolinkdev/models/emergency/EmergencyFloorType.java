/*
 * Holds one floor option of an emergency report with its names in three languages, and lets a
 * placeholder entry be built from a plain name.
 */
package hk.ralteto.schoolinkdev.models.emergency;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class EmergencyFloorType implements Serializable {

    public int floorID;
    public String floorNameEng;
    public String floorNameChi;
    public String floorNameSChi;

    /**
     * Builds a placeholder with floorID -1 and only the English name set, so callers can tell it
     * apart from a real floor.
     */
    public static EmergencyFloorType dummy(String name) {

        EmergencyFloorType dummy = new EmergencyFloorType();

        dummy.floorID = -1;
        dummy.floorNameEng = name;

        return dummy;
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(floorNameEng, floorNameChi, floorNameSChi);
    }

    public int getFloorID() {
        return floorID;
    }

    /**
     * Delegates to getName, so string conversion shows the localized floor name.
     */
    @Override
    public String toString() {
        return getName();
    }

}
