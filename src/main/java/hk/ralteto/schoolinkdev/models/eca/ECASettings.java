/*
 * Stores one module-naming record for the ECA section in the ActiveAndroid table ECASettings and
 * reads it back. updateObject replaces whatever row exists with values taken from a JSON object.
 * ecaSettings returns that row, and getName picks the display name for the current language
 * through LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.eca;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "ECASettings")
public class ECASettings extends Model implements Serializable {

    @Column(name = "moduleNameEng")
    public String moduleNameEng;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    public ECASettings() {
    }

    /**
     * All three name keys are required, because get(...) returns null for a missing key and
     * getAsString then throws before any row is touched.
     */
    public static void updateObject(JsonObject jsonObject) {

        ECASettings ecaSettings = new ECASettings();

        ecaSettings.moduleNameEng = jsonObject.get("moduleNameEng").getAsString();
        ecaSettings.moduleNameChi = jsonObject.get("moduleNameChi").getAsString();
        ecaSettings.moduleNameSChi = jsonObject.get("moduleNameSChi").getAsString();

        // Save this
        new Delete().from(ECASettings.class).execute();
        // The delete runs before the save, so the table ends with just this row; swapping the two
        // steps would delete the new row too.
        ecaSettings.save();
    }

    /**
     * executeSingle yields null when nothing has been saved yet.
     */
    public static ECASettings ecaSettings() {
        return new Select().from(ECASettings.class).executeSingle();
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(moduleNameEng, moduleNameChi, moduleNameSChi);
    }
}
