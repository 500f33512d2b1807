/*
 * Builds the navigation drawer's entries for the current customer and user, and serves them to the
 * menu fragment by position. Each entry is held across three parallel lists (label, numeric value
 * code, icon) that must stay the same length and index-aligned, so every add or remove touches all
 * three. A caller typically clears the menu and then runs the check methods; each one reads the
 * customer from the application and the default user, and appends its entries only when the module
 * is enabled and the user may use it. Facebook is fetched once from the server and spliced in
 * later on the UI thread, which then asks the fragment to redraw.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.eca.ECASettings;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class MenuHelper {
    protected SchooLinkApplication application;
    protected MenuListFragment menuListFragment;
    /**
     * Set on the first checkFacebook call and never reset, so the link request is made at most
     * once for the life of this helper, even when that request fails.
     */
    protected boolean checkedFacebook = false;
    /**
     * Stays null until the server returns status 200 with a non-empty link; later checkFacebook
     * calls use it to decide whether to re-add the entry without a new request.
     */
    protected String facebookLink = null;
    /**
     * Each label is either an Integer string resource ID or a String taken from settings or page
     * titles, so readers must handle both types.
     */
    protected ArrayList<Object> menuList;
    /**
     * Each icon is an Integer drawable ID, a String from a page's appIconImage, or the Integer -1
     * set by the two-argument addMenuItem.
     */
    protected ArrayList<Object> iconList;
    /**
     * Value codes identify which screen an entry opens; pages use 65536 upward so they cannot
     * clash with the fixed codes below it.
     */
    protected ArrayList<Integer> valueList;

    /**
     * Stays null until checkPages runs with the pages module enabled; a page entry's value minus
     * 65536 is its position in this list.
     */
    protected List<Pages> pages;

    /**
     * Only the lists are created here; pages and facebookLink start empty or null.
     */
    public MenuHelper(SchooLinkApplication application, MenuListFragment menuListFragment){
        this.application = application;
        this.menuListFragment = menuListFragment;

        menuList = new ArrayList<Object>();
        iconList = new ArrayList<Object>();
        valueList = new ArrayList<Integer>();
    }

    public int getSize(){
        return menuList.size();
    }

    public Object getMenu(int index){
        return menuList.get(index);
    }

    public int getValue(int index){
        return valueList.get(index);
    }

    public Object getIcon(int index){
        return iconList.get(index);
    }

    public String getFacebookLink(){
        return facebookLink;
    }

    public List<Pages> getPages() { return this.pages; }

    public void clearMenu(){
        menuList.clear();
        valueList.clear();
        iconList.clear();
    }

    /**
     * Stores the Integer -1 as the icon, keeping the three lists aligned for entries added without
     * an icon.
     */
    public void addMenuItem(Object menu, int value){
        addMenuItem(menu, value, -1);
    }

    public void addMenuItem(Object menu, int value, Object icon){
        menuList.add(menu);
        valueList.add(value);
        iconList.add(icon);
    }

    /**
     * Inserting at the same index in all three lists keeps them aligned; an index above the
     * current size throws IndexOutOfBoundsException.
     */
    public void addMenuItemToIndex(int index, Object menu, int value, Object icon) {
        menuList.add(index, menu);
        valueList.add(index, value);
        iconList.add(index, icon);
    }

    /**
     * Searches the value codes, not the labels, by equals, so it finds a match only for an Integer
     * equal to a stored code and returns -1 otherwise.
     */
    public int findMenuIndex(Object menu) {
        return valueList.indexOf(menu);
    }

    /**
     * The int argument picks List.remove(int), so each list drops the element at that position
     * rather than an element equal to the number.
     */
    public void removeItemAtIndex(int index) {
        menuList.remove(index);
        valueList.remove(index);
        iconList.remove(index);
    }

    /**
     * Unlike most checks, Home is added only when the customer is not on the default landing page,
     * which is exactly the case where every landing-page-gated check adds nothing.
     */
    public void checkHomePage(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        if (!customer.isDefaultLandingPage()) {
            addMenuItem(R.string.menu_home, 8, R.drawable.ic_menu_home);
        }
    }

    public void checkSendMessage(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        // This gate and the null-customer return recur in most checks below: with no customer, or
        // a non-default landing page, they add no entries.
        if (!customer.isDefaultLandingPage()) { return; }

        if (customer.hasSendMessageModule()){
            addMenuItem(R.string.menu_messages, 1,
                    R.drawable.ic_menu_message);
            // The send item is added after Messages, so it needs both the module and a default
            // user whose canSendMessage holds.
            AppUser user = AppUser.getDefaultUser();
            if (user != null && user.canSendMessage()){
                addMenuItem(R.string.menu_send_messages, 2,
                        R.drawable.ic_menu_message);
            }
        }
    }

    /**
     * Adds at most one attendance entry; which one depends on the customer's attendanceType, and
     * any other type adds nothing.
     */
    public void checkAttendance(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        if (!customer.isDefaultLandingPage()) { return; }

        if (customer.hasAttendanceModule()){
            if (customer.attendanceType == CustomerInfo.ATTENDANCE_TYPE_CHECK_IN || customer.attendanceType == CustomerInfo.ATTENDANCE_TYPE_UPLOAD_ONLY){
                addMenuItem(R.string.menu_attendance_record, 257,
                        R.drawable.ic_menu_attendance);
            }else if (customer.attendanceType == CustomerInfo.ATTENDANCE_TYPE_MOBILE || customer.attendanceType == CustomerInfo.ATTENDANCE_TYPE_CHECK_IN_OUT_WITH_MOBILE){
                // The mobile types need a default user, the audience flag for that user's type,
                // and an attendance permission on the user or on a related user.
                AppUser user = AppUser.getDefaultUser();

                if (user == null) { return; }

                // User type is matched by a lowercased substring of its name, so any type name
                // containing "parent" or "student" is gated by the matching flag.
                if (user.getUserType().name.toLowerCase().contains("parent") && !customer.showToParentsDefault) {
                    return;
                }

                if (user.getUserType().name.toLowerCase().contains("student") && !customer.showToStudentsDefault) {
                    return;
                }

                boolean related = false;
                // Adding stops at the first related user that can take attendance; an empty
                // related list leaves related false.
                List<AppUser> users = AppUser.getRelatedUsers();
                for(int j = 0; j < users.size(); j++) {
                    if (users.get(j).canTakeAttendance()){
                        related = true;
                        break;
                    }
                }

                // For example, a user who can neither mark nor take attendance still gets the
                // entry when one related user can take it.
                if (!user.canMarkAttendance() && !user.canTakeAttendance() && !related){
                    return;
                }

                addMenuItem(R.string.menu_attendance, 258,
                        R.drawable.ic_menu_attendance);
            }
        }
    }

    /**
     * Same gating shape as mobile attendance, using the payment audience flags and canMakePayment
     * on the user or any related user.
     */
    public void checkPayment(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        if (!customer.isDefaultLandingPage()) { return; }

        if (customer.hasPaymentModule()){
            AppUser user = AppUser.getDefaultUser();

            if (user == null) { return; }

            if (user.getUserType().name.toLowerCase().contains("parent") && !customer.paymentShowToParents) {
                return;
            }

            if (user.getUserType().name.toLowerCase().contains("student") && !customer.paymentShowToStudents) {
                return;
            }

            boolean related = false;
            List<AppUser> users = AppUser.getRelatedUsers();
            for(int j = 0; j < users.size(); j++) {
                if (users.get(j).canMakePayment()){
                    related = true;
                    break;
                }
            }

            if (!user.canMakePayment() && !related){
                return;
            }

            addMenuItem(R.string.menu_account_balance, 23,
                    R.drawable.ic_menu_account_balance);
        }
    }

    public void checkPhotoAlbum(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        if (!customer.isDefaultLandingPage()) { return; }

        if (customer.hasPhotoAlbumModule()){
            addMenuItem(R.string.menu_photo_album, 3,
                    R.drawable.ic_menu_album);
        }
    }

    public void checkCalendar(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        if (!customer.isDefaultLandingPage()) { return; }

        if (customer.hasCalendarModule()){
            addMenuItem(R.string.menu_calendar, 4,
                    R.drawable.ic_menu_calendar);
        }
    }

    /**
     * Adds up to two entries in order, application then records, each on its own user permission.
     */
    public void checkLeave(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        if (!customer.isDefaultLandingPage()) { return; }

        if (customer.hasLeaveApplicationModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null) { return; }
            if (user.canApplyLeave()){
                addMenuItem(R.string.menu_leave_application, 17, R.drawable.ic_menu_attendance);
            }
            if (user.canViewLeaveRecords()){
                addMenuItem(R.string.menu_leave_records, 18, R.drawable.ic_menu_attendance);
            }
        }
    }

    /**
     * Needs both the module and canApplyTeacherLeave on the default user.
     */
    public void checkTeacherLeave(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        if (!customer.isDefaultLandingPage()) { return; }

        if (customer.hasTeacherLeaveModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user == null) { return; }

            if (!user.canApplyTeacherLeave()) { return; }

            addMenuItem(R.string.menu_staff_leave, 34, R.drawable.ic_menu_attendance);

        }
    }

    /**
     * Passes when the user can mark attendance, can take a course, or has a related user that can
     * take one.
     */
    public void checkCourse(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasCourseModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null) { return; }

            boolean related = false;
            List<AppUser> users = AppUser.getRelatedUsers();
            for(int j = 0; j < users.size(); j++) {
                if (users.get(j).canTakeCourse()){
                    related = true;
                    break;
                }
            }

            if (!user.canMarkAttendance() && !user.canTakeCourse() && !related){
                return;
            }

            addMenuItem(R.string.menu_course, 9, R.drawable.ic_menu_attendance);
        }
    }

    public void checkBooking(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        if (!customer.isDefaultLandingPage()) { return; }

        if (customer.hasBookingModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null || !user.canBookResources()) { return; }

            addMenuItem(R.string.menu_booking, 16, R.drawable.ic_menu_booking);
        }
    }

    /**
     * Each user-type test is applied in turn; a type name matching several words must pass each
     * matching flag.
     */
    public void checkPortfolio(){
        CustomerInfo customer = application.getCustomer();

        if (customer == null) { return; }

        if (!customer.isDefaultLandingPage()) { return; }

        if (customer.hasPortfolioModule()){
            AppUser user = AppUser.getDefaultUser();

            if (user == null) { return; }

            // The parent branch reads portfolioShowToStudents, so parents are gated by the same
            // flag as students.
            if (user.getUserType().name.toLowerCase().contains("parent") && !customer.portfolioShowToStudents) {
                return;
            }

            if (user.getUserType().name.toLowerCase().contains("student") && !customer.portfolioShowToStudents) {
                return;
            }

            if (user.getUserType().name.toLowerCase().contains("teacher") && !customer.portfolioShowToTeachers) {
                return;
            }

            if (!user.canViewPortfolio()){
                return;
            }

            // The label comes from the customer's portfolio settings when they exist, otherwise
            // from the fixed string resource; the value code is 19 either way.
            PortfolioSettings setting = PortfolioSettings.findByCustomer(application.getCustomer().customerID);

            if (setting != null) {
                addMenuItem(setting.getMenuName(), 19, R.drawable.ic_menu_booking);
            } else {
                addMenuItem(R.string.menu_portfolio, 19, R.drawable.ic_menu_booking);
            }
        }
    }

    public void checkEmergency(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasEmergencyModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null || !user.canSendEmergency()) { return; }
            addMenuItem(R.string.menu_emergency, 21, R.drawable.ic_menu_emergency);
        }
    }

    /**
     * With the module and permission in place, nothing is added unless ECA settings exist, since
     * the label comes only from them.
     */
    public void checkECA(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasECAModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null || !user.canManageECA()) { return; }
            ECASettings setting = ECASettings.ecaSettings();
            if (setting != null){
                addMenuItem(setting.getName(), 33, R.drawable.ic_menu_eca);
            }
        }
    }

    /**
     * Adds the entry only when the user can mark evaluations and SPE settings exist to supply the
     * label.
     */
    public void checkSPE(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasSPEModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null) { return; }
            System.out.println(user.canMarkEvaluation());
            if (user.canMarkEvaluation()) {
                SPESettings setting = SPESettings.speSettings();
                if (setting != null){
                    addMenuItem(setting.getName(), 32, R.drawable.ic_menu_spe);
                }
            }
        }
    }

    public void checkSchedule(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasScheduleModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null || !user.canTeachCourse()) { return; }
            addMenuItem(R.string.menu_schedule, 20, R.drawable.ic_menu_schedule);
        }
    }

    public void checkActivity(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasActvityModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null || !user.canEnrollActivity()) { return; }
            addMenuItem(R.string.menu_activity, 22, R.drawable.ic_menu_activity);
        }
    }

    /**
     * Passes on the user's own take or mark permission, or a related user that can take stamps,
     * and then still needs stamp settings for the label.
     */
    public void checkStamp(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasStampModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null) { return; }

            boolean related = false;
            List<AppUser> users = AppUser.getRelatedUsers();
            for(int j = 0; j < users.size(); j++) {
                if (users.get(j).canTakeStamp()){
                    related = true;
                    break;
                }
            }

            if (!user.canTakeStamp() && !user.canMarkStamp() && !related){
                return;
            }

            StampSettings setting = StampSettings.findByCustomer(application.getCustomer().customerID);
            if (setting != null) {
                addMenuItem(setting.getMenuName(), 24, R.drawable.ic_menu_stamp);
            }
        }
    }

    /**
     * Needs the permission, existing settings for the label, and, for users whose type name
     * contains "parent", the settings' showToParents flag.
     */
    public void checkParenting(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasParentingModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user == null || !user.canJoinParenting()) { return; }
            ParentingSetting setting = ParentingSetting.findByCustomer(application.getCustomer().customerID);
            if (user.getUserType().name.toLowerCase().contains("parent") && setting != null && !setting.showToParents) {
                return;
            }
            // Reached by non-parents too, so missing settings add nothing for every user type.
            if (setting == null) { return; }
            addMenuItem(setting.getName(), 25, R.drawable.ic_menu_stamp);
        }
    }

    /**
     * The records type needs a default user with either create or view permission; the comments
     * type adds the entry with no user check.
     */
    public void checkContact(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasContactModule()){
            AppUser user = AppUser.getDefaultUser();
            if (user != null && customer.contactModuleType == CustomerInfo.CONTACT_MODULE_TYPE_CONTACT_RECORDS) {
                if (user.canCreateContactRecord()) {
                    addMenuItem(R.string.menu_contact, 259,
                            R.drawable.ic_menu_chat);
                } else if (user.canViewContactRecord()) {
                    addMenuItem(R.string.menu_contact, 259,
                            R.drawable.ic_menu_chat);
                }
            } else if (customer.contactModuleType == CustomerInfo.CONTACT_MODULE_TYPE_USER_COMMENTS) {
                addMenuItem(R.string.menu_contact, 259,
                        R.drawable.ic_menu_chat);
            }
        }
    }

    /**
     * The first call starts an asynchronous request and adds nothing itself; later calls re-add
     * the entry from the cached link, because a rebuilt menu would otherwise lose it.
     */
    public void checkFacebook(){
        if (!checkedFacebook){
            checkedFacebook = true;

            APIHttpClient.FutureCallback callback = new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int statusCode, Object object) {
                    onFacebookLinkFetched(statusCode, (String) object);
                }

                @Override
                public void onException(int statusCode, Exception error) {
                    // Only a 404 is logged; other errors are dropped and, with checkedFacebook
                    // already set, are not retried.
                    if (statusCode == 404) { Log.d("SchooLinkLog", "No Facebook Record Found."); }
                }

                public void onFacebookLinkFetched(final int statusCode, final String link) {
                    // The callback may arrive off the UI thread, so the list change and redraw are
                    // posted to the fragment's UI thread.
                    menuListFragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty link or non-200 status leaves facebookLink null, so later
                            // calls add no Facebook entry either.
                            if (statusCode == 200) {
                                if (!link.isEmpty()) {
                                    addFacebook();
                                    facebookLink = link;

                                    menuListFragment.refreshMenu();
                                }
                            }
                        }
                    });
                }
            };

            APIHttpClient.getString("/api/getFacebookLink", callback);
        } else if (facebookLink != null) {
            addFacebook();
            menuListFragment.refreshMenu();
        }
    }

    /**
     * Splices the Facebook entry into all three lists at the same position.
     */
    private void addFacebook() {
        if (application.getCustomer() != null && application.getCustomer().hasSettingModule()){
            // insert before the settings item, and before logout when it is shown
            int index = 1;
            // The offset counts from the end, so the placement is right only when settings, then
            // logout when allowed, are the last entries added.
            AppUser user = AppUser.getDefaultUser();
            if (user != null && user.canLogout()){
                index = 2;
            }
            // For example, with five entries ending in settings and logout, size 5 minus 2 inserts
            // at 3, ahead of both; with fewer entries than the offset the add throws
            // IndexOutOfBoundsException.
            menuList.add(menuList.size() - index, R.string.menu_facebook);
            valueList.add(valueList.size() - index, 7);
            iconList.add(iconList.size() - index, R.drawable.ic_menu_facebook);
        } else {
            // Without the settings module there is no tail to keep, so the entry is simply
            // appended.
            menuList.add(R.string.menu_facebook);
            valueList.add(7);
            iconList.add(R.drawable.ic_menu_facebook);
        }
    }

    /**
     * Not gated by the landing page, so it can appear alongside Home.
     */
    public void checkAbout(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (customer.showAboutButtonInApp) {
            addMenuItem(R.string.menu_about_us, 6, R.drawable.ic_menu_about);
        }
    }

    /**
     * Replaces the stored pages list, then adds one entry per page in list order.
     */
    public void checkPages(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.isDefaultLandingPage()) { return; }
        if (customer.hasPagesModule()){
            this.pages = Pages.findAllPages(false);
            for(int i = 0; i < this.pages.size(); i++) {
                Pages page = this.pages.get(i);
                if (page.appIconImage != null && !page.appIconImage.isEmpty()){
                    // For example, the third page (i = 2) gets value 65538 and uses its own icon
                    // string when one is set, else the default page drawable.
                    addMenuItem(page.getPageTitle(), 65536 + i, page.appIconImage);
                } else {
                    addMenuItem(page.getPageTitle(), 65536 + i, R.drawable.ic_menu_page);
                }
            }
        }
    }

    /**
     * Adds settings whenever the module is enabled, regardless of landing page; addFacebook relies
     * on it sitting at the end.
     */
    public void checkSetting(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (customer.hasSettingModule()){
            addMenuItem(R.string.menu_settings, 5, R.drawable.ic_menu_setting);
        }
    }

    /**
     * Uses the same canLogout test as addFacebook, so the two agree on whether logout occupies the
     * last position.
     */
    public void checkLogout(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        AppUser user = AppUser.getDefaultUser();
        if (user == null || !user.canLogout()) { return; }
        addMenuItem(R.string.menu_logout, 8192, R.drawable.ic_menu_logout);
    }

    /**
     * Drives the fragment's separate button rather than a list entry: shown with a click handler
     * only when there is no settings module and the logo flag is on.
     */
    public void checkRalteToButton(){
        CustomerInfo customer = application.getCustomer();
        if (customer == null) { return; }
        if (!customer.hasSettingModule() && customer.showRalteToLogo){
            menuListFragment.menuButton.setVisibility(View.VISIBLE);
            menuListFragment.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example"));
                    menuListFragment.startActivity(intent);
                }
            });
        } else {
            // A customer with settings, or without the logo flag, gets the button hidden; with no
            // customer the method returns first and leaves the visibility unchanged.
            menuListFragment.menuButton.setVisibility(View.GONE);
        }
    }
}
