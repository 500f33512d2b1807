/*
 * Stores per-customer configuration, such as names, logo, module list and many feature flags, as
 * ActiveAndroid rows keyed by a unique customerID. saveCustomerInfo takes one JSON response and
 * inserts or updates the row for its customerID. It fills each settings group from its sub-object,
 * or from fixed defaults when that sub-object is missing or JSON null, and hands several groups on
 * to their own settings models. A default customer id is kept in shared preferences, and
 * getDefaultCustomer resolves it to a row, falling back to the earliest row. The hasXModule
 * methods test membership in the stored comma-separated modules string.
 */
package hk.ralteto.schoolinkdev.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.eca.ECASettings;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

@Table(name = "CustomerInfo")
public class CustomerInfo extends Model {
    /**
     * These names are tested as whole entries of the comma-separated modules string.
     */
    public static final String MODULE_SEND_MESSAGE = "send-message";
    public static final String MODULE_PHOTO_ALBUM = "photo-album";
    public static final String MODULE_CALENDAR = "calendar";
    public static final String MODULE_LEAVE_APPLICATION = "leave-application";
    public static final String MODULE_TEACHER_LEAVE = "teacher-leave";
    public static final String MODULE_PAGES = "pages";
    public static final String MODULE_SETTING = "setting";
    public static final String MODULE_COURSE_ACTIVITY = "course-activity";
    public static final String MODULE_PORTFOLIO = "portfolio";
    public static final String MODULE_BOOKING = "booking";
    public static final String MODULE_ATTENDANCE = "attendance";
    public static final String MODULE_SCHEDULE = "schedule";
    public static final String MODULE_EMERGENCY = "emergency";
    public static final String MODULE_COURSE = "course";
    public static final String MODULE_CHAT = "chat";
    public static final String MODULE_ACTIVITY = "activity";
    public static final String MODULE_PAYMENT = "payment";
    public static final String MODULE_CONTACT = "contact";
    public static final String MODULE_STAMP = "stamp";
    public static final String MODULE_PARENTING = "parenting";
    public static final String MODULE_SPE = "spe";
    public static final String MODULE_ECA = "eca";

    /**
     * Values of calendarType; UPLOAD is also the fallback when the response has no
     * calendarSettings.
     */
    public static final String CALENDAR_TYPE_HTML = "html";
    public static final String CALENDAR_TYPE_UPLOAD = "upload";

    /**
     * Values of landingPageType; isDefaultLandingPage tests for DEFAULT, which is also used when
     * customerSetting is missing.
     */
    public static final int LANDING_PAGE_DEFAULT = 0;
    public static final int LANDING_PAGE_MENU_BUILDER = 1;

    /**
     * Values of loginPageType; DEFAULT is used when customerSetting is missing.
     */
    public static final int LOGIN_PAGE_DEFAULT = 0;
    public static final int LOGIN_PAGE_PASSWORD = 1;
    public static final int LOGIN_PAGE_INFORMATION = 2;

    /**
     * Values of contactModuleType; USER_COMMENTS is used when customerSetting is missing.
     */
    public static final int CONTACT_MODULE_TYPE_USER_COMMENTS = 0;
    public static final int CONTACT_MODULE_TYPE_CONTACT_RECORDS = 1;

    /**
     * Values of attendanceType; NONE is used when customerSetting is missing.
     */
    public static final int ATTENDANCE_TYPE_NONE = 0;
    public static final int ATTENDANCE_TYPE_TIME_ATTENDANCE = 1;
    public static final int ATTENDANCE_TYPE_CHECK_IN = 2;
    public static final int ATTENDANCE_TYPE_UPLOAD_ONLY = 3;
    public static final int ATTENDANCE_TYPE_CHECK_IN_OUT = 4;
    public static final int ATTENDANCE_TYPE_MOBILE = 5;
    public static final int ATTENDANCE_TYPE_CHECK_IN_OUT_WITH_MOBILE = 6;

    /**
     * Values of leaveApplicationType; DEFAULT is used when leaveSetting is missing.
     */
    public static final int LEAVE_TYPE_DEFAULT = 0;
    public static final int LEAVE_TYPE_DEFAULT_NO_OPTION = 1;
    public static final int LEAVE_TYPE_SINGLE_DATETIME = 2;
    public static final int LEAVE_TYPE_SINGLE_DATETIME_NO_OPTION = 3;

    /**
     * Values of leaveTimeType; DEFAULT is used when leaveSetting is missing.
     */
    public static final int TIME_TYPE_DEFAULT = 0;
    public static final int TIME_TYPE_TIME_PICKER = 1;
    public static final int TIME_TYPE_OPTIONS = 2;

    /**
     * Customer id taken from the JSON, separate from ActiveAndroid's own auto-increment row id.
     * Lookups, the default-customer preference and clearSubCustomers all match on this column.
     */
    @Column(name = "customerID", unique = true)
    public int customerID;
    @Column(name = "modules")
    public String modules;
    @Column(name = "customerLogo")
    public String customerLogo;
    @Column(name = "colorTone")
    public String colorTone;
    @Column(name = "calendarType")
    public String calendarType;
    @Column(name = "calendarContent")
    public String calendarContent;
    @Column(name = "nameEng")
    public String nameEng;
    @Column(name = "nameChi")
    public String nameChi;
    @Column(name = "nameSChi")
    public String nameSChi;
    @Column(name = "leaveApplicationType")
    public int leaveApplicationType;
    @Column(name = "leaveTimeType")
    public int leaveTimeType;
    @Column(name = "leaveTimeOptions")
    public String leaveTimeOptions;
    @Column(name = "leaveShowTerms")
    public boolean leaveShowTerms;
    @Column(name = "leaveTermsText")
    public String leaveTermsText;
    @Column(name = "leaveMinimumLeaveDays")
    public int leaveMinimumLeaveDays;
    @Column(name = "allowDirectMessages")
    public boolean allowDirectMessages;
    @Column(name = "allowGroupMessages")
    public boolean allowGroupMessages;
    @Column(name = "allowCreateGroup")
    public boolean allowCreateGroup;
    @Column(name = "appBackground")
    public String appBackground;
    @Column(name = "allowResetPassword")
    public boolean allowResetPassword;
    @Column(name = "allowForgetPassword")
    public boolean allowForgetPassword;
    @Column(name = "forgetPasswordDeliveryChannel")
    public String forgetPasswordDeliveryChannel;
    @Column(name = "replyMessageConfirm")
    public boolean replyMessageConfirm;
    @Column(name = "viewDetailsConfirm")
    public boolean viewDetailsConfirm;
    @Column(name = "allowChangePassword")
    public boolean allowChangePassword;
    @Column(name = "changePasswordOnLogin")
    public boolean changePasswordOnLogin;
    @Column(name = "showRalteToLogo")
    public boolean showRalteToLogo;
    @Column(name = "allowGuestLogin")
    public boolean allowGuestLogin;
    @Column(name = "allowGoogleLogin")
    public boolean allowGoogleLogin;
    @Column(name = "skipLoginPage")
    public boolean skipLoginPage;
    @Column(name = "domainName")
    public String domainName;

    @Column(name = "industry")
    public String industry;

    @Column(name = "showToParentsDefault")
    public boolean showToParentsDefault;
    @Column(name = "showToStudentsDefault")
    public boolean showToStudentsDefault;

    @Column(name = "androidPopupFeature")
    public boolean androidPopupFeature;
    @Column(name = "socialSharing")
    public boolean socialSharing;
    @Column(name = "landingPageType")
    public int landingPageType;
    @Column(name = "loginPageType")
    public int loginPageType;
    /**
     * Colour string from customerSetting, or "#ffffff" when that group is missing.
     */
    @Column(name = "loginPageColor")
    public String loginPageColor;
    @Column(name = "contactModuleType")
    public int contactModuleType;
    @Column(name = "attendanceType")
    public int attendanceType;
    @Column(name = "takeBySchedule")
    public boolean takeBySchedule;
    @Column(name = "takeByClass")
    public boolean takeByClass;
    @Column(name = "takeByGroup")
    public boolean takeByGroup;

    @Column(name = "paymentShowToParents")
    public boolean paymentShowToParents;
    @Column(name = "paymentShowToStudents")
    public boolean paymentShowToStudents;

    @Column(name = "appMessageListDisplay")
    public boolean appMessageListDisplay;
    @Column(name = "teacherInputReason")
    public boolean teacherInputReason;
    @Column(name = "showAboutButtonInApp")
    public boolean showAboutButtonInApp;

    @Column(name = "albumShowFoldersInApp")
    public boolean albumShowFoldersInApp;

    /**
     * The four portfolio flags come from portfolioSettings keys with different names, e.g.
     * portfolioShowToStudentsInApp fills portfolioShowToStudents.
     */
    @Column(name = "portfolioStudentDescriptionsShowToStudentsInApp")
    public boolean portfolioStudentDescriptionsShowToStudentsInApp;
    @Column(name = "portfolioCreateActivityShowToStudentsInApp")
    public boolean portfolioCreateActivityShowToStudentsInApp;
    @Column(name = "portfolioShowToStudents")
    public boolean portfolioShowToStudents;
    @Column(name = "portfolioShowToTeachers")
    public boolean portfolioShowToTeachers;

    /**
     * Passes the English, Chinese and simplified Chinese names to LanguageHelper, which picks one.
     * toString returns the same text, so anything that renders this object through toString shows
     * this name.
     */
    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }

    /**
     * Deletes every row except the one for defaultCustomerID. If that id has no row, the table
     * ends up empty.
     */
    public static void clearSubCustomers(int defaultCustomerID) {
        new Delete().from(CustomerInfo.class).where("customerID <> ?", defaultCustomerID).execute();
    }

    public static void setDefaultCustomerID(Context context, int customerID) {
        // commit() writes the preference synchronously before returning; its boolean result is not
        // checked.
        PreferenceHelper.getSharedPreferences(context).edit().putInt("customerID", customerID).commit();
    }

    public static int getDefaultCustomerID(Context context) {
        // Returns 0 when no default has been stored.
        return PreferenceHelper.getSharedPreferences(context).getInt("customerID", 0);
    }

    /**
     * Tries the stored default id first. If it is unset (0) or has no row, the method returns the
     * row with the lowest ActiveAndroid id. It returns null only when the table is empty.
     */
    public static CustomerInfo getDefaultCustomer(Context context) {
        CustomerInfo customerInfo = new Select().from(CustomerInfo.class)
                .where("customerID = ?", getDefaultCustomerID(context)).executeSingle();
        if (customerInfo != null) {
            return customerInfo;
        }
        return new Select().from(CustomerInfo.class).orderBy("id ASC").executeSingle();
    }

    public static List<CustomerInfo> getCustomerList() {
        // Ordered by ActiveAndroid's auto-increment id, i.e. the order in which rows were
        // inserted, the same order as the fallback in getDefaultCustomer.
        return new Select().from(CustomerInfo.class).orderBy("id ASC").execute();
    }

    /**
     * Returns null both when the key is missing and when it holds JSON null, so callers need one
     * null check to pick defaults. A value that is not an object makes getAsJsonObject throw
     * IllegalStateException.
     */
    private static JsonObject getObject(JsonObject jsonObj, String name) {
        return (jsonObj.get(name) == null || jsonObj.get(name).isJsonNull()) ? null : jsonObj.get(name).getAsJsonObject();
    }

    /**
     * Inserts or updates one customer from a response object. customerInfo, modules and the
     * customerInfo members read directly with getAsInt or getAsString must be present, because
     * Gson's get returns null for a missing key. A missing one therefore throws
     * NullPointerException before any settings model is updated or the row saved. Optional groups
     * go through getObject and fall back to defaults.
     */
    public static CustomerInfo saveCustomerInfo(JsonObject jsonObj) throws JSONException {
        JsonObject customerInfo = jsonObj.get("customerInfo").getAsJsonObject();
        JsonObject customerSetting = getObject(jsonObj, "customerSetting");
        JsonObject calendarSettings = getObject(jsonObj, "calendarSettings");
        JsonObject leaveSetting = getObject(jsonObj, "leaveSetting");
        JsonObject chatSetting = getObject(jsonObj, "chatSetting");
        JsonObject attendanceSettings = getObject(jsonObj, "attendanceSettings");
        JsonObject paymentSettings = getObject(jsonObj, "paymentSettings");
        JsonObject albumSettings = getObject(jsonObj, "albumSettings");
        JsonObject portfolioSettings = getObject(jsonObj, "portfolioSettings");
        JsonObject appInfo = getObject(jsonObj, "appInfo");
        JsonObject parentingSetting = getObject(jsonObj, "parentingSetting");
        JsonObject stampSettings = getObject(jsonObj, "stampSettings");
        JsonObject speSettings = getObject(jsonObj, "speSettings");
        JsonObject ecaSettings = getObject(jsonObj, "ecaSettings");

        JsonObject appSetting = getObject(jsonObj, "appSetting");

        String modules = jsonObj.get("modules").getAsString();
        int customerID = customerInfo.get("customerID").getAsInt();

        // Reuses the existing row for this customerID, so save() updates it in place instead of
        // inserting a second row against the unique column. customerID is assigned only on a new
        // object.
        CustomerInfo o = new Select().from(CustomerInfo.class).where("customerID = ?", customerID).executeSingle();
        if (o == null) {
            o = new CustomerInfo();
            o.customerID = customerInfo.get("customerID").getAsInt();
        }
        o.customerLogo = APIHelper.getString(customerInfo.get("customerLogo"));
        o.colorTone = customerInfo.get("colorTone").getAsString();
        o.nameEng = customerInfo.get("nameEng").getAsString();
        o.nameChi = APIHelper.getString(customerInfo.get("nameChi"));
        o.nameSChi = APIHelper.getString(customerInfo.get("nameSChi"));
        o.modules = modules;
        // Flags arrive as integers, and only exactly 1 means true: 1 gives true, while 0 or 2 give
        // false. A string "1" also parses, but a JSON boolean makes getAsInt throw
        // NumberFormatException.
        o.allowResetPassword = customerInfo.get("allowResetPassword").getAsInt() == 1;
        o.allowForgetPassword = customerInfo.get("allowForgetPassword").getAsInt() == 1;
        o.forgetPasswordDeliveryChannel = customerInfo.get("forgetPasswordDeliveryChannel").getAsString();
        o.replyMessageConfirm = customerInfo.get("replyMessageConfirm").getAsInt() == 1;
        o.viewDetailsConfirm = customerInfo.get("viewDetailsConfirm").getAsInt() == 1;
        o.allowChangePassword = customerInfo.get("allowChangePassword").getAsInt() == 1;
        o.changePasswordOnLogin = customerInfo.get("changePasswordOnLogin").getAsInt() == 1;
        o.showRalteToLogo = customerInfo.get("showRalteToLogo").getAsInt() == 1;
        o.allowGuestLogin = customerInfo.get("allowGuestLogin").getAsInt() == 1;
        o.allowGoogleLogin = customerInfo.get("allowGoogleLogin").getAsInt() == 1;
        o.skipLoginPage = customerInfo.get("skipLoginPage").getAsInt() == 1;
        o.domainName = customerInfo.get("domainName").getAsString();
        o.industry = customerInfo.get("industry").getAsString();

        // When calendarSettings is present its calendarType member is required. Without the group
        // the calendar falls back to the upload type with empty content.
        if (calendarSettings != null) {
            o.calendarType = calendarSettings.get("calendarType").getAsString();
            o.calendarContent = APIHelper.getString(calendarSettings.get("content"));
        } else {
            o.calendarType = CALENDAR_TYPE_UPLOAD;
            o.calendarContent = "";
        }

        // landingPageType, attendanceType, loginPageType and contactModuleType keep the raw
        // integers, which are later compared with the constant groups above.
        if (customerSetting != null) {
            o.androidPopupFeature = APIHelper.getInt(customerSetting.get("androidPopupFeature")) == 1;
            o.socialSharing = APIHelper.getInt(customerSetting.get("socialSharing")) == 1;
            o.landingPageType = APIHelper.getInt(customerSetting.get("landingPageType"));
            o.attendanceType = APIHelper.getInt(customerSetting.get("attendanceType"));
            o.loginPageType = APIHelper.getInt(customerSetting.get("loginPageType"));
            o.loginPageColor = APIHelper.getString(customerSetting.get("loginPageColor"));
            o.contactModuleType = APIHelper.getInt(customerSetting.get("contactModuleType"));
            o.appMessageListDisplay = APIHelper.getInt(customerSetting.get("appMessageListDisplay")) == 1;
            o.showAboutButtonInApp = APIHelper.getInt(customerSetting.get("showAboutButtonInApp")) == 1;
        } else {
            o.androidPopupFeature = false;
            o.socialSharing = false;
            o.landingPageType = LANDING_PAGE_DEFAULT;
            o.attendanceType = ATTENDANCE_TYPE_NONE;
            o.loginPageType = LOGIN_PAGE_DEFAULT;
            o.loginPageColor = "#ffffff";
            o.contactModuleType = CONTACT_MODULE_TYPE_USER_COMMENTS;
        }

        // The JSON keys showTerms, termsText and minimumLeaveDays fill the leave-prefixed fields.
        // Without the group, leave uses the default type and time picker with no terms and no
        // minimum days.
        if (leaveSetting != null) {
            o.leaveApplicationType = APIHelper.getInt(leaveSetting.get("leaveApplicationType"));
            o.leaveTimeType = APIHelper.getInt(leaveSetting.get("leaveTimeType"));
            o.leaveTimeOptions = APIHelper.getString(leaveSetting.get("leaveTimeOptions"));
            o.leaveShowTerms = APIHelper.getInt(leaveSetting.get("showTerms")) == 1;
            o.leaveTermsText = APIHelper.getString(leaveSetting.get("termsText"));
            o.leaveMinimumLeaveDays = APIHelper.getInt(leaveSetting.get("minimumLeaveDays"));
            System.out.println(leaveSetting);
        } else {
            o.leaveApplicationType = LEAVE_TYPE_DEFAULT;
            o.leaveTimeType = TIME_TYPE_DEFAULT;
            o.leaveTimeOptions = "";
            o.leaveShowTerms = false;
            o.leaveTermsText = "";
            o.leaveMinimumLeaveDays = 0;
        }

        // All three chat permissions default to off when chatSetting is missing.
        if (chatSetting != null) {
            o.allowDirectMessages = APIHelper.getInt(chatSetting.get("allowDirectMessages")) == 1;
            o.allowGroupMessages = APIHelper.getInt(chatSetting.get("allowGroupMessages")) == 1;
            o.allowCreateGroup = APIHelper.getInt(chatSetting.get("allowCreateGroup")) == 1;
        } else {
            o.allowDirectMessages = false;
            o.allowGroupMessages = false;
            o.allowCreateGroup = false;
        }

        if (appInfo != null) {
            o.appBackground = APIHelper.getString(appInfo.get("appBackground"));
        } else {
            o.appBackground = "";
        }

        // Without attendanceSettings, all three take-by modes default to on and both show-to
        // defaults to off.
        if (attendanceSettings != null) {
            o.takeBySchedule = APIHelper.getInt(attendanceSettings.get("takeBySchedule")) == 1;
            o.takeByClass = APIHelper.getInt(attendanceSettings.get("takeByClass")) == 1;
            o.takeByGroup = APIHelper.getInt(attendanceSettings.get("takeByGroup")) == 1;
            o.showToParentsDefault = APIHelper.getInt(attendanceSettings.get("showToParentsDefault")) == 1;
            o.showToStudentsDefault = APIHelper.getInt(attendanceSettings.get("showToStudentsDefault")) == 1;
        } else {
            o.takeBySchedule = true;
            o.takeByClass = true;
            o.takeByGroup = true;
            o.showToParentsDefault = false;
            o.showToStudentsDefault = false;
        }

        // Without paymentSettings, payments are shown to both parents and students.
        if (paymentSettings != null) {
            o.paymentShowToParents = APIHelper.getInt(paymentSettings.get("showToParents")) == 1;
            o.paymentShowToStudents = APIHelper.getInt(paymentSettings.get("showToStudents")) == 1;
        } else {
            o.paymentShowToParents = true;
            o.paymentShowToStudents = true;
        }

        if (albumSettings != null) {
            o.albumShowFoldersInApp = APIHelper.getInt(albumSettings.get("showFoldersInApp")) == 1;
        } else {
            o.albumShowFoldersInApp = false;
        }

        // When present, the raw group is also passed to PortfolioSettings.updateObject. When it is
        // missing, only the four fields here are defaulted and no PortfolioSettings call is made.
        if (portfolioSettings != null) {
            o.portfolioStudentDescriptionsShowToStudentsInApp = APIHelper.getInt(portfolioSettings
                    .get("studentDescriptionsShowToStudentsInApp")) == 1;
            o.portfolioCreateActivityShowToStudentsInApp = APIHelper.getInt(portfolioSettings
                    .get("createActivityShowToStudentsInApp")) == 1;
            o.portfolioShowToStudents = APIHelper.getInt(portfolioSettings.get("portfolioShowToStudentsInApp")) == 1;
            o.portfolioShowToTeachers = APIHelper.getInt(portfolioSettings.get("portfolioShowToTeachersInApp")) == 1;
            PortfolioSettings.updateObject(portfolioSettings);
        } else {
            o.portfolioStudentDescriptionsShowToStudentsInApp = false;
            o.portfolioCreateActivityShowToStudentsInApp = true;
            o.portfolioShowToStudents = true;
            o.portfolioShowToTeachers = true;
        }

        // These groups have no fields on CustomerInfo. Each is handed to its own model's
        // updateObject only when present, and nothing is cleared for a missing group.
        if (parentingSetting != null) {
            ParentingSetting.updateObject(parentingSetting);
        }

        if (stampSettings != null) {
            StampSettings.updateObject(stampSettings);
        }

        if (speSettings != null) {
            SPESettings.updateObject(speSettings);
        }

        if (ecaSettings != null) {
            ECASettings.updateObject(ecaSettings);
        }

        if (appSetting != null) {
            AppSetting.updateObject(appSetting);
        }

        // Saved after all the settings-model updates; an ActiveAndroid save of a new object also
        // sets its row id, so the returned object can be looked up again.
        o.save();

        return o;
    }

    /**
     * Whole-entry match on the comma-separated modules string, so "course-activity" alone is not
     * the course or the activity module. Null modules means no module.
     */
    private boolean checkHasModule(String module) {
        if (modules != null) {
            // All spaces are removed, including any inside names, before splitting on commas. For
            // example " photo-album ,chat" becomes ["photo-album","chat"], so hasPhotoAlbumModule
            // and hasChatModule are true. An empty string splits to [""], which matches none of
            // the module constants.
            return Arrays.asList(modules.replace(" ", "").split(",")).contains(module);
        }
        return false;
    }

    /**
     * Each hasXModule method below is a single checkHasModule call with its matching MODULE_
     * constant, so adding a module means adding a constant and one such method.
     */
    public boolean hasSendMessageModule() {
        return checkHasModule(MODULE_SEND_MESSAGE);
    }

    public boolean hasPhotoAlbumModule() {
        return checkHasModule(MODULE_PHOTO_ALBUM);
    }

    public boolean hasCalendarModule() {
        return checkHasModule(MODULE_CALENDAR);
    }

    public boolean hasLeaveApplicationModule() {
        return checkHasModule(MODULE_LEAVE_APPLICATION);
    }

    public boolean hasTeacherLeaveModule() {
        return checkHasModule(MODULE_TEACHER_LEAVE);
    }

    public boolean hasPagesModule() {
        return checkHasModule(MODULE_PAGES);
    }

    public boolean hasSettingModule() {
        return checkHasModule(MODULE_SETTING);
    }

    public boolean hasCourseModule() {
        return checkHasModule(MODULE_COURSE);
    }

    public boolean hasPortfolioModule() {
        return checkHasModule(MODULE_PORTFOLIO);
    }

    public boolean hasAttendanceModule() {
        return checkHasModule(MODULE_ATTENDANCE);
    }

    public boolean hasBookingModule() {
        return checkHasModule(MODULE_BOOKING);
    }

    public boolean hasScheduleModule() {
        return checkHasModule(MODULE_SCHEDULE);
    }

    public boolean hasEmergencyModule() {
        return checkHasModule(MODULE_EMERGENCY);
    }

    public boolean hasChatModule() {
        return checkHasModule(MODULE_CHAT);
    }

    public boolean hasActvityModule() {
        return checkHasModule(MODULE_ACTIVITY);
    }

    public boolean hasPaymentModule() {
        return checkHasModule(MODULE_PAYMENT);
    }

    public boolean hasStampModule() {
        return checkHasModule(MODULE_STAMP);
    }

    public boolean hasParentingModule() {
        return checkHasModule(MODULE_PARENTING);
    }

    public boolean hasContactModule() {
        return checkHasModule(MODULE_CONTACT);
    }

    public boolean hasCourseActivityModule() {
        return checkHasModule(MODULE_COURSE_ACTIVITY);
    }

    public boolean hasSPEModule() {
        return checkHasModule(MODULE_SPE);
    }

    public boolean hasECAModule() {
        return checkHasModule(MODULE_ECA);
    }

    /**
     * True only for type 0; any other value, including ones with no constant here, counts as not
     * the default landing page.
     */
    public boolean isDefaultLandingPage() {
        return landingPageType == LANDING_PAGE_DEFAULT;
    }

    @Override
    public String toString() {
        return getName();
    }

}
