/*
 * Holds an emergency situation's ID and its names in three languages. getName picks the localized
 * one, and toString exposes it to list widgets.
 */
package hk.ralteto.schoolinkdev.models.emergency;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class EmergencySituationType implements Serializable {

    /**
     * This is the ID that EmergencyManager.insertEmergencyRecord sends as situationID.
     */
    public int situationID;
    public String situationNameEng;
    public String situationNameChi;
    public String situationNameSChi;

    /**
     * LanguageHelper.pickLocalizedText chooses among the English, Chinese and Simplified Chinese
     * names.
     */
    public String getName() {
        return LanguageHelper.pickLocalizedText(situationNameEng, situationNameChi, situationNameSChi);
    }

    public int getSituationID() {
        return situationID;
    }

    /**
     * Returns the localized name, so list adapters that render items through toString show it.
     */
    @Override
    public String toString() {
        return getName();
    }

}
