/*
 * Stores one row of stamp wording per customer, with English, Chinese and Simplified Chinese
 * variants of the main menu name and the stamp name. updateObject replaces a customer's row from
 * JSON and findByCustomer reads it back. The getters pass the three variants to
 * LanguageHelper.pickLocalizedText, and getMenuItemName fills label templates with the singular or
 * plural result.
 */
package hk.ralteto.schoolinkdev.models.stamp;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name="StampSettings")
public class StampSettings extends Model implements Serializable{
    @Column(name="customerID")
    public int customerID;
    @Column(name="mainMenuNameEng")
    public String mainMenuNameEng;
    @Column(name="mainMenuNameChi")
    public String mainMenuNameChi;
    @Column(name="mainMenuNameSChi")
    public String mainMenuNameSChi;
    @Column(name="stampNameEng")
    public String stampNameEng;
    @Column(name="stampNameEngPlural")
    public String stampNameEngPlural;
    @Column(name="stampNameChi")
    public String stampNameChi;
    @Column(name="stampNameSChi")
    public String stampNameSChi;

    public String getMenuName(){
        return LanguageHelper.pickLocalizedText(mainMenuNameEng, mainMenuNameChi, mainMenuNameSChi);
    }

    public String getStampName(boolean plural){
        return LanguageHelper.pickLocalizedText(plural ? stampNameEngPlural : stampNameEng, stampNameChi, stampNameSChi);
    }

    public static void updateObject(JsonObject jsonObject) {
        StampSettings stampSettings = new StampSettings();
        // customerID and mainMenuNameEng are read directly with getAsInt and getAsString, so the
        // JSON must contain both; the other fields go through APIHelper.getString.
        stampSettings.customerID = jsonObject.get("customerID").getAsInt();
        stampSettings.mainMenuNameEng = jsonObject.get("mainMenuNameEng").getAsString();
        stampSettings.mainMenuNameChi = APIHelper.getString(jsonObject.get("mainMenuNameChi"));
        stampSettings.mainMenuNameSChi = APIHelper.getString(jsonObject.get("mainMenuNameSChi"));
        stampSettings.stampNameEng = APIHelper.getString(jsonObject.get("stampNameEng"));
        stampSettings.stampNameEngPlural = APIHelper.getString(jsonObject.get("stampNameEngPlural"));
        stampSettings.stampNameChi = APIHelper.getString(jsonObject.get("stampNameChi"));
        stampSettings.stampNameSChi = APIHelper.getString(jsonObject.get("stampNameSChi"));

        // Every existing row for the customer is deleted before saving, so calling updateObject
        // twice for one customer still leaves a single row for findByCustomer's executeSingle.
        new Delete().from(StampSettings.class).where("customerID = ?", stampSettings.customerID).execute();
        stampSettings.save();
    }

    public static StampSettings findByCustomer(int customerID){
        return new Select().from(StampSettings.class)
                .where("customerID = ?", customerID)
                .executeSingle();
    }

    public String getMenuItemName(String varName){
        // With singular "star" and plural "stars", "My {{stamps}}" becomes "My stars"; the first
        // replace leaves "{{stamps}}" alone because "stamp" is followed by "s", not "}}".
        return varName.replace("{{stamp}}", this.getStampName(false)).replace("{{stamps}}", getStampName(true));
    }
}
