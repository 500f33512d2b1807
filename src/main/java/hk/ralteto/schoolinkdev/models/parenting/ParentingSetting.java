/*
 * Keeps one parenting module setting per customer in the local ActiveAndroid table
 * ParentingSetting. updateObject builds a row from a server JSON object and replaces any stored
 * row with the same customerID. findByCustomer reads that row back, and getName passes the three
 * module name columns to LanguageHelper.pickLocalizedText.
 */
package hk.ralteto.schoolinkdev.models.parenting;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "ParentingSetting")
public class ParentingSetting extends Model implements Serializable {

    @Column(name = "customerID")
    public int customerID;

    @Column(name = "showToParents")
    public boolean showToParents;

    @Column(name = "moduleNameEng")
    public String moduleNameEng;

    @Column(name = "moduleNameTChi")
    public String moduleNameTChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    @Column(name = "parentInputPeriod")
    public String parentInputPeriod;

    public String getName() {
        return LanguageHelper.pickLocalizedText(moduleNameEng, moduleNameTChi, moduleNameSChi);
    }

    /**
     * Requires customerID, showToParents, moduleNameEng and parentInputPeriod in the JSON. A
     * missing key makes get return null and the getAs call throws before anything is deleted. The
     * other two names are read through APIHelper.getString.
     */
    public static void updateObject(JsonObject jsonObject) {
        ParentingSetting parentingSetting = new ParentingSetting();
        parentingSetting.customerID = jsonObject.get("customerID").getAsInt();
        // Only the number 1 maps to true; 0, 2 or any other value gives false.
        parentingSetting.showToParents = jsonObject.get("showToParents").getAsInt() == 1;
        parentingSetting.moduleNameEng = jsonObject.get("moduleNameEng").getAsString();
        parentingSetting.moduleNameTChi = APIHelper.getString(jsonObject.get("moduleNameTChi"));
        parentingSetting.moduleNameSChi = APIHelper.getString(jsonObject.get("moduleNameSChi"));
        parentingSetting.parentInputPeriod = jsonObject.get("parentInputPeriod").getAsString();
        // replace this customer's setting and save
        new Delete().from(ParentingSetting.class).where("customerID = ?", parentingSetting.customerID).execute();
        parentingSetting.save();
    }

    /**
     * Returns the first matching row, or null when this customer has no stored setting yet.
     */
    public static ParentingSetting findByCustomer(int customerID) {
        return new Select().from(ParentingSetting.class).where("customerID = ?", customerID).executeSingle();
    }
}
