/*
 * Builds the drawer menu and turns a tap into a new root screen. On each resume, MenuHelper's list
 * is cleared and refilled by one check per module, and then the adapter redraws. A tap maps the
 * row's value to a fragment: pages carry values from 65536 upward, and the logout row asks for
 * confirmation first. logout removes the device registration, the local tables and some stored
 * preferences, then returns to the startup screen with the drawer locked.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.UserCommentsFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.parent.ParentSelectStudentListFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveRecordsMainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.SendMessageSelectFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.helpers.MenuHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.LeaveApplications;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.NotificationService;

/**
 * The drawer. The items come from MenuHelper, rebuilt on every resume (the activity also calls
 * onResume when the drawer opens); a tap opens the item's screen as the new root.
 */
public class MenuListFragment extends BaseListFragment {
    /**
     * Row position of the last tapped item; reset to 0 on logout.
     */
    public int currentTab = 0;
    public View menuButton;

    private MenuHelper menuHelper;
    private MenuAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_list, container, false);
        menuButton = view.findViewById(R.id.menuButton);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // menuHelper and adapter are created here, once the activity exists. Until then, onResume
        // returns early and getCount reports no rows.
        menuHelper = new MenuHelper(application, this);
        adapter = new MenuAdapter();
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the school is loaded there is nothing to show; the drawer is built again when it opens.
        if (menuHelper == null || application.getCustomer() == null)
            return;
        // The menu is cleared first, so each resume rebuilds it instead of adding the same rows
        // again. The checks below run in the order the rows are meant to appear.
        menuHelper.clearMenu();
        menuHelper.checkHomePage();
        menuHelper.checkSendMessage();
        menuHelper.checkAttendance();
        menuHelper.checkPayment();
        menuHelper.checkPhotoAlbum();
        menuHelper.checkCalendar();
        menuHelper.checkLeave();
        menuHelper.checkTeacherLeave();
        menuHelper.checkCourse();
        menuHelper.checkBooking();
        menuHelper.checkPortfolio();
        menuHelper.checkEmergency();
        menuHelper.checkECA();
        menuHelper.checkSPE();
        menuHelper.checkSchedule();
        menuHelper.checkActivity();
        menuHelper.checkStamp();
        menuHelper.checkParenting();
        menuHelper.checkContact();
        menuHelper.checkAbout();
        menuHelper.checkPages();
        // Settings and logout come last, and Facebook after them, because it is inserted before
        // those two.
        menuHelper.checkSetting();
        menuHelper.checkLogout();
        menuHelper.checkFacebook();
        menuHelper.checkRalteToButton();
        // Tells the adapter the list changed, so the rebuilt rows are drawn.
        refreshMenu();
    }

    public void refreshMenu() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Recorded before the value is read, even for taps that open no fragment, such as logout
        // or an external page.
        currentTab = position;
        // The row's value, not its position, picks the screen, so the switch below does not depend
        // on which rows are present.
        int value = menuHelper.getValue(position);
        CustomerInfo customer = application.getCustomer();
        Bundle args = new Bundle();
        Fragment fragment = null;

        // Values from 65536 upward index the page list: value 65538 takes
        // menuHelper.getPages().get(2).
        if (value >= 65536) {
            // Pages: a page with sub-pages opens its list, one not shown in the app opens the
            // browser.
            Pages page = menuHelper.getPages().get(value - 65536);
            // Sub-pages win over the openInApp flag: a page with children always opens
            // PageListFragment with parentPageID, even if openInApp is false.
            if (Pages.findSubPages(page.pageID).size() > 0) {
                args.putInt("parentPageID", page.pageID);
                fragment = new PageListFragment();
            } else if (!page.openInApp) {
                // Opens the page link in another app. fragment stays null, so nothing is switched
                // here.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink())));
            } else {
                args.putInt("pageID", page.pageID);
                fragment = new PagesFragment();
            }
        } else switch (value) {
            case 8: fragment = new AppMenuFragment(); break;
            // Reuses the activity's main fragment instead of creating a new one.
            case 1: fragment = ((BaseActionBarActivity) getActivity()).getMainFragment(); break;
            case 2: fragment = new SendMessageSelectFragment(); break;
            case 257: fragment = new CheckInRecordsFragment(); break;
            case 258: fragment = new AttendanceMainFragment(); break;
            case 23: fragment = new PaymentMainFragment(); break;
            case 3: fragment = customer.albumShowFoldersInApp ? new FolderGridFragment() : new AlbumGridFragment(); break;
            // Only a calendarType equal to "upload" gives the built-in calendar. Any other value,
            // null included, opens the web calendar, because equals is called on the literal.
            case 4: fragment = "upload".equals(customer.calendarType) ? new CalendarMainFragment() : new CalendarWebFragment(); break;
            case 17: fragment = new LeaveApplicationMainFragment(); break;
            case 18: fragment = new LeaveRecordsMainFragment(); break;
            case 34: fragment = new TeacherLeaveMainFragment(); break;
            // A user who has related users first picks a student; otherwise the course screen
            // opens directly.
            case 9: fragment = AppUser.getRelatedUsers().size() > 0 ? new ParentSelectStudentListFragment() : new CourseMainFragment(); break;
            case 16: fragment = new BookingMainFragment(); break;
            case 19: fragment = AppUser.getRelatedUsers().size() > 0 ? new ParentSelectStudentFragment() : new PortfolioMainFragment(); break;
            case 21: fragment = new EmergencyMainFragment(); break;
            case 33: fragment = new ECAFragment(); break;
            case 32: fragment = new SPEFragment(); break;
            case 20: fragment = new ScheduleMainFragment(); break;
            case 22: fragment = new ActivityMainFragment(); break;
            case 24: fragment = new StampMainFragment(); break;
            case 25: fragment = new ParentingMainFragment(); break;
            // The contact module type picks either the comments screen or the contact records
            // screen.
            case 259: fragment = customer.contactModuleType == CustomerInfo.CONTACT_MODULE_TYPE_USER_COMMENTS ? new UserCommentsFragment() : new ContactRecordMainFragment(); break;
            case 7:
                // The Facebook link reaches FacebookFragment as the FB_URL argument.
                args.putString("FB_URL", menuHelper.getFacebookLink());
                fragment = new FacebookFragment();
                break;
            case 6: fragment = new AboutSchoolFragment(); break;
            case 5: fragment = new SettingsFragment(); break;
            case 8192:
                // Logout runs only after the user confirms. fragment stays null, so nothing is
                // switched here; logout itself switches to the startup screen.
                UIHelpers.showConfirmDialog(getActivity(), R.string.menu_logout, R.string.logout_confirm_message, new Runnable() {
                    @Override
                    public void run() {
                        logout();
                    }
                });
                break;
        }

        if (fragment != null) {
            // Arguments are set only when a branch put some, so fragments that need none,
            // including the reused main fragment, are left as they are.
            if (!args.isEmpty())
                fragment.setArguments(args);
            switchFragment(fragment);
        }
    }

    /**
     * Unregisters the device, stops push, removes the users and their data from the device and
     * starts again at the startup screen, which opens the login page. The school stays stored.
     */
    public void logout() {
        // Passes no callback, so nothing here reacts to the server's answer to the unregister
        // call.
        AppManager.unregisterUserDevice(SystemHelper.getUdid(getActivity()), null);
        // NotificationService is stopped before the local data is deleted.
        getActivity().stopService(new Intent(getActivity(), NotificationService.class));

        // Deletes every row of each listed table: users, messages and their marks, chat data,
        // leave applications and contact records.
        for (Class table : new Class[] {AppUser.class, Messages.class, MessageMarked.class, ChatGroups.class,
                ChatMessages.class, ChatUsers.class, LocalChatMessages.class, LeaveApplications.class, ContactRecords.class}) {
            new Delete().from(table).execute();
        }
        // Removes the stored udid, message password and selected user; other preferences, such as
        // the notification settings, stay.
        PreferenceHelper.getSharedPreferences(getActivity()).edit()
                .remove("udid").remove("messagePassword").remove("selected-user-id").apply();

        BaseActionBarActivity activity = (BaseActionBarActivity) getActivity();
        // The tabs are cleared and currentTab is reset, so the next login starts from the first
        // row and tabsEnabledForCustomer can build the tabs again.
        activity.clearTabs();
        currentTab = 0;
        switchFragment(new StartupFragment());
        // The drawer is locked last, after the startup screen is in place.
        activity.disableDrawer();
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports zero rows until onActivityCreated creates menuHelper, so the list can be
            // drawn before the helper exists.
            return menuHelper == null ? 0 : menuHelper.getSize();
        }

        @Override
        public Object getItem(int position) {
            return menuHelper.getMenu(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's menu value, the same number onListItemClick switches on.
            return menuHelper.getValue(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when the list has none to reuse.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_menu, parent, false);
            TextView title = (TextView) convertView.findViewById(R.id.menuItemTitle);
            ImageView icon = (ImageView) convertView.findViewById(R.id.menuItemIcon);

            // Labels and icons are resource ids or, for pages and named modules, strings.
            Object label = menuHelper.getMenu(position);
            if (label instanceof Integer)
                title.setText((Integer) label);
            else
                title.setText((String) label);

            Object image = menuHelper.getIcon(position);
            // A String icon is a server path; it is made into an absolute URL and loaded by
            // ImageLoader. Anything else is taken as a drawable resource id.
            if (image instanceof String) {
                ImageLoader.getInstance().displayImage(APIHttpClient.getAbsoluteUrl((String) image), icon);
            } else {
                icon.setImageResource((Integer) image);
            }
            return convertView;
        }
    }
}
