/*
 * Stores one portfolio menu-name row per customer in the PortfolioSettings table. updateObject
 * maps the server's appMenuName keys into the mainMenuName columns and replaces the customer's
 * stored row. findByCustomer reads that row back, and getMenuName picks the localized label from
 * the three columns.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "PortfolioSettings")
public class PortfolioSettings extends Model implements Serializable {

    @Column(name = "customerID")
    public int customerID;

    @Column(name = "mainMenuNameEng")
    public String mainMenuNameEng;

    @Column(name = "mainMenuNameChi")
    public String mainMenuNameChi;

    @Column(name = "mainMenuNameSChi")
    public String mainMenuNameSChi;

    public String getMenuName() {
        return LanguageHelper.pickLocalizedText(mainMenuNameEng, mainMenuNameChi, mainMenuNameSChi);
    }

    /**
     * Returns null when this customer has no stored row.
     */
    public static PortfolioSettings findByCustomer(int customerID) {
        return new Select().from(PortfolioSettings.class).where("customerID = ?", customerID).executeSingle();
    }

    /**
     * Only customerID is read directly, so it is the one key that must be present; if it is
     * missing, the call throws before the delete runs. The three names come from keys named
     * appMenuName, not mainMenuName, and are read through APIHelper.getString.
     */
    public static void updateObject(JsonObject jsonObject) {
        PortfolioSettings portfolioSettings = new PortfolioSettings();
        portfolioSettings.customerID = jsonObject.get("customerID").getAsInt();
        portfolioSettings.mainMenuNameEng = APIHelper.getString(jsonObject.get("appMenuNameEng"));
        portfolioSettings.mainMenuNameChi = APIHelper.getString(jsonObject.get("appMenuNameChi"));
        portfolioSettings.mainMenuNameSChi = APIHelper.getString(jsonObject.get("appMenuNameSChi"));
        Log.v("SchooLinkLog", portfolioSettings.mainMenuNameEng);
        // replace this customer's settings and save
        new Delete().from(PortfolioSettings.class).where("customerID = ?", portfolioSettings.customerID).execute();
        portfolioSettings.save();
    }
}
