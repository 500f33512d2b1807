/*
 * Caches the app's appearance settings (colours, title bar style, background and image file names)
 * as a row in the local AppSetting table. updateObject reads the server's JSON settings object
 * into that row, reusing the existing row or creating one when the table is empty. Screens then
 * read the row back through defaultSetting. Because updateObject creates a row only when
 * defaultSetting finds none, writes made through it keep the table at one row.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

@Table(name = "AppSetting")
public class AppSetting extends Model {
    /**
     * Intended values for titleBarType; nothing in this class checks incoming values against them.
     */
    public static final String TITLE_BAR_TYPE_TEXT = "text";
    public static final String TITLE_BAR_TYPE_IMAGE = "image";

    @Column(name = "customerID")
    public int customerID;
    @Column(name = "colorTone")
    public String colorTone;
    @Column(name = "titleBarTextColor")
    public String titleBarTextColor;
    @Column(name = "arrowColor")
    public String arrowColor;
    @Column(name = "buttonColor")
    public String buttonColor;
    @Column(name = "buttonTextColor")
    public String buttonTextColor;
    @Column(name = "titleBarType")
    public String titleBarType;
    @Column(name = "titleBarImageFile")
    public String titleBarImageFile;
    /**
     * Stored as a boolean, but the server sends it as an integer flag; updateObject treats only 1
     * as true.
     */
    @Column(name = "customAppBackground")
    public boolean customAppBackground;
    @Column(name = "appBackgroundFile")
    public String appBackgroundFile;
    @Column(name = "messageTabBgColor")
    public String messageTabBgColor;
    @Column(name = "messageTabSelectedTextColor")
    public String messageTabSelectedTextColor;
    @Column(name = "messageTabUnselectedTextColor")
    public String messageTabUnselectedTextColor;
    @Column(name = "messageTabSelectedUnderlineColor")
    public String messageTabSelectedUnderlineColor;
    @Column(name = "messageTabUnselectedUnderlineColor")
    public String messageTabUnselectedUnderlineColor;
    @Column(name = "informationImageFile")
    public String informationImageFile;

    /**
     * Returns the first row of the table, or null when nothing has been saved yet, so callers must
     * handle null before the first sync. The query has no ordering, so with several rows the row
     * returned is not defined.
     */
    public static AppSetting defaultSetting() {
        return new Select().from(AppSetting.class).executeSingle();
    }


    public static void updateObject(JsonObject setting) {
        AppSetting appSetting = AppSetting.defaultSetting();

        // An empty table means this is the first sync, so a fresh unsaved model is filled in
        // instead.
        if (appSetting == null) {
            appSetting = new AppSetting();
        }
        // customerID and colorTone are read directly with getAsInt and getAsString, so these two
        // keys must be present and non-null or the call throws before anything is saved; the other
        // fields go through APIHelper.
        appSetting.customerID = setting.get("customerID").getAsInt();
        appSetting.colorTone = setting.get("colorTone").getAsString();
        // The server key is textColor, not titleBarTextColor.
        appSetting.titleBarTextColor = APIHelper.getString(setting.get("textColor"));
        appSetting.arrowColor = APIHelper.getString(setting.get("arrowColor"));
        appSetting.buttonColor = APIHelper.getString(setting.get("buttonColor"));
        appSetting.buttonTextColor = APIHelper.getString(setting.get("buttonTextColor"));
        appSetting.titleBarType = APIHelper.getString(setting.get("titleBarType"));
        appSetting.titleBarImageFile = APIHelper.getString(setting.get("titleBarImageFile"));
        appSetting.customAppBackground = APIHelper.getInt(setting.get("customAppBackground")) == 1;
        appSetting.appBackgroundFile = APIHelper.getString(setting.get("appBackgroundFile"));
        appSetting.messageTabBgColor = APIHelper.getString(setting.get("messageTabBgColor"));
        appSetting.messageTabSelectedTextColor = APIHelper.getString(setting.get("messageTabSelectedTextColor"));
        appSetting.messageTabSelectedUnderlineColor = APIHelper.getString(setting.get("messageTabSelectedUnderlineColor"));
        appSetting.messageTabUnselectedTextColor = APIHelper.getString(setting.get("messageTabUnselectedTextColor"));
        appSetting.messageTabUnselectedUnderlineColor = APIHelper.getString(setting.get("messageTabUnselectedUnderlineColor"));
        appSetting.informationImageFile = APIHelper.getString(setting.get("informationImageFile"));
        // Inserts the row when it was just created, otherwise updates the existing one.
        appSetting.save();
    }
}
