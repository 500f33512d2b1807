/*
 * Holds one room or location option of an emergency report, tied to a floor by floorID, with
 * localized names and a placeholder builder.
 */
package hk.ralteto.schoolinkdev.models.emergency;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class EmergencyLocationType implements Serializable {

    public int floorID;
    public int locationID;
    public boolean isEnabled;
    public String roomNameEng;
    public String roomNameChi;
    public String roomNameSChi;

    /**
     * Builds a placeholder with locationID -1 and only the English room name set. floorID stays 0
     * and isEnabled stays false.
     */
    public static EmergencyLocationType dummy(String name) {

        EmergencyLocationType dummy = new EmergencyLocationType();

        dummy.locationID = -1;
        dummy.roomNameEng = name;

        return dummy;
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(roomNameEng, roomNameChi, roomNameSChi);
    }

    public int getLocationID() {
        return locationID;
    }

    /**
     * Delegates to getName, so string conversion shows the localized room name.
     */
    @Override
    public String toString() {
        return getName();
    }

}
