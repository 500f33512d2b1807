/*
 * Holds a single SPE module-name row in the SPESettings table, with no customer key. updateObject
 * replaces the table's whole contents with one row built from JSON. speSettings returns that row,
 * and getName picks the localized name from its three columns.
 */
package hk.ralteto.schoolinkdev.models.spe;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "SPESettings")
public class SPESettings extends Model implements Serializable {

    @Column(name = "moduleNameEng")
    public String moduleNameEng;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    public String getName() {
        return LanguageHelper.pickLocalizedText(moduleNameEng, moduleNameChi, moduleNameSChi);
    }

    /**
     * All three name keys are required; if one is missing, the call throws before the delete, so
     * the old row stays.
     */
    public static void updateObject(JsonObject jsonObject) {
        SPESettings speSettings = new SPESettings();
        speSettings.moduleNameEng = jsonObject.get("moduleNameEng").getAsString();
        speSettings.moduleNameChi = jsonObject.get("moduleNameChi").getAsString();
        speSettings.moduleNameSChi = jsonObject.get("moduleNameSChi").getAsString();
        // delete all and save
        new Delete().from(SPESettings.class).execute();
        speSettings.save();
    }

    /**
     * Returns the stored row, or null before the first successful updateObject call.
     */
    public static SPESettings speSettings() {
        return new Select().from(SPESettings.class).executeSingle();
    }
}
