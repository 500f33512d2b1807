/*
 * Main menu screen. It shows the customer's modules in a grid and opens the matching fragment when
 * one is tapped. The item list is built from the customer and default user in loadMenu, and
 * onItemClick indexes that same list by grid position. While resumed, a push broadcast redraws the
 * grid, and a chat fetch, when the chat module is enabled, redraws it when done. Each resume also
 * sets the launcher badge to the total unread count.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AppMenuGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.UserCommentsFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveRecordsMainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageTabFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AppMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private GridView menuGrid;

    /**
     * Same list the adapter displays. onItemClick relies on grid positions matching indices here.
     */
    private List<AppMenuItems> menuItems;
    private AppUser user;
    private AppMenuGridAdapter menuAdapter;
    private Activity activity;
    private LayoutInflater layoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_appmenu, null);

        menuGrid = (GridView) view.findViewById(R.id.appMenuGrid);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        enableSlidingMenu();

        // user, activity and layoutInflater must be set before loadMenu, which needs them to build
        // the adapter and filter items.
        user = AppUser.getDefaultUser();
        activity = getActivity();
        layoutInflater = activity.getLayoutInflater();
        loadMenu();
        // Only for a logged-in session: the menu items are fetched and the background is applied.
        // Both fetch callbacks are empty, so this grid is not rebuilt from the fetch result.
        if (application.isLoggedIn()) {
            AppManager.fetchAppMenuItems(new AppManager.CompletionCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {

                }
            });

            //set the app background image
            UIHelpers.setAppBackground(application, getView());

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered in onResume and unregistered in onPause. The two must stay paired, because
        // unregistering a receiver that was never registered throws.
        getActivity().registerReceiver(pushReceiver, new IntentFilter(
                "hk.schoolink.push.action"));
        setTitle(R.string.app_name);

        // The badge combines both unread sources, for example 3 unread messages plus 2 unread
        // chats gives a badge of 5.
        int unreadMessageCount = Messages.countAllUnreadMessages() + ChatMessages.countAllUnread();

        ShortcutBadger.applyCount(application, unreadMessageCount);

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(pushReceiver);
    }

    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter only admits this action, so action is non-null here.
            if (action.equals("hk.schoolink.push.action")) {
                refreshMenu();
            }
        }
    };

    /**
     * Only redraws with the existing list; menuItems is not re-queried. It does nothing before an
     * adapter exists.
     */
    public void refreshMenu() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void loadMenu() {

        menuItems = AppMenuItems.getAllMenuItems(application.getCustomer(), user);

        // The adapter and click listener are attached only when both are set, which
        // onActivityCreated ensures before calling loadMenu.
        if (activity != null && layoutInflater != null) {
            menuAdapter = new AppMenuGridAdapter(activity,
                    layoutInflater, menuItems);
            menuGrid.setAdapter(menuAdapter);
            menuGrid.setOnItemClickListener(this);
        }

        // The fetch runs only when the customer has the chat module and the user may chat. Both
        // success and failure redraw on the UI thread so that counts shown in the grid refresh.
        if (application.getCustomer().hasChatModule() && user.canChatMessage()) {
            ChatManager.fetchChatMessages(user.userID, new AppManager.CompletionCallback() {

                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menuAdapter.notifyDataSetChanged();
                        }
                    });

                }

                @Override
                public void onFailure() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menuAdapter.notifyDataSetChanged();
                        }
                    });

                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        CustomerInfo info = application.getCustomer();

        // position indexes menuItems directly, matching the adapter built from the same list.
        AppMenuItems item = menuItems.get(position);

        switch (item.menuType) {
            case AppMenuItems.TYPE_MESSAGE_TYPE:
                Bundle bundle = new Bundle();
                // The message tab receives the item's reference id as its message type.
                bundle.putInt("MessageType", item.menuReferenceID);
                MessageTabFragment fragment = new MessageTabFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment);
                break;
            case AppMenuItems.TYPE_PAGE:
                // A page with sub-pages opens a list keyed by parentPageID; a page without them
                // opens directly by pageID. If the page is not found, the tap does nothing.
                Pages page = Pages.findPage(item.menuReferenceID);
                if (page != null) {
                    List<Pages> subPages = Pages
                            .findSubPages(page.pageID);
                    if (subPages.size() > 0) {
                        PageListFragment pageListFrag = new PageListFragment();
                        Bundle b = new Bundle();
                        b.putInt("parentPageID", page.pageID);
                        pageListFrag.setArguments(b);
                        pushFragment(pageListFrag);
                    } else {
                        PagesFragment pageFragment = new PagesFragment();
                        Bundle b = new Bundle();
                        b.putInt("pageID", page.pageID);
                        pageFragment.setArguments(b);
                        pushFragment(pageFragment);
                    }
                }
                break;
            case AppMenuItems.TYPE_PHOTO_ALBUM:

                // The customer setting chooses between a folder grid and a flat album grid.
                if (info.albumShowFoldersInApp) {
                    pushFragment(new FolderGridFragment());
                } else {
                    pushFragment(new AlbumGridFragment());
                }
                break;
            case AppMenuItems.TYPE_LEAVE_APPLICATION:

                pushFragment(new LeaveApplicationMainFragment());

                break;
            case AppMenuItems.TYPE_LEAVE_RECORDS:

                pushFragment(new LeaveRecordsMainFragment());
                break;
            case AppMenuItems.TYPE_CALENDAR:

                // Only the exact value "upload" selects the native calendar; any other value shows
                // the web calendar.
                if (info.calendarType.equals("upload")) {
                    pushFragment(new CalendarMainFragment());
                } else {
                    pushFragment(new CalendarWebFragment());
                }
                break;
            case AppMenuItems.TYPE_CHAT:

                pushFragment(new ChatListFragment());
                break;
            case AppMenuItems.TYPE_CONTACT:
                // Customers configured for user comments get the comments screen; every other
                // contact type gets contact records.
                if (info.contactModuleType == CustomerInfo.CONTACT_MODULE_TYPE_USER_COMMENTS) {

                    pushFragment(new UserCommentsFragment());

                } else {

                    pushFragment(new ContactRecordMainFragment());

                }
                break;
            case AppMenuItems.TYPE_SPE:
                pushFragment(new SPEFragment());

                break;
            case AppMenuItems.TYPE_BOOKING:
                BookingMainFragment bookingMainFragment = new BookingMainFragment();

                pushFragment(bookingMainFragment);

                break;
            case AppMenuItems.TYPE_PORTFOLIO:
                // If the user has related users, the student picker opens first. Otherwise the
                // portfolio opens directly.
                List<AppUser> students = AppUser.getRelatedUsers();
                if (students.size() > 0) {

                    ParentSelectStudentFragment parentSelectStudentFragment = new ParentSelectStudentFragment();


                    pushFragment(parentSelectStudentFragment);

                } else {

                    PortfolioMainFragment portfolioMainFragment = new PortfolioMainFragment();

                    pushFragment(portfolioMainFragment);
                }
                break;
            case AppMenuItems.TYPE_SCHEDULE:
                ScheduleMainFragment scheduleMainFragment = new ScheduleMainFragment();

                pushFragment(scheduleMainFragment);

                break;
            case AppMenuItems.TYPE_EMERGENCY:

                EmergencyMainFragment emergencyMainFragment = new EmergencyMainFragment();

                pushFragment(emergencyMainFragment);

                break;
            case AppMenuItems.TYPE_ACTIVITY:
                ActivityMainFragment activityMainFragment = new ActivityMainFragment();

                pushFragment(activityMainFragment);

                break;
            case AppMenuItems.TYPE_ACCOUNT_BALANCE:

                PaymentMainFragment paymentFragment = new PaymentMainFragment();

                // Account balance, and stamp below, use switchFragment where other items use
                // pushFragment.
                switchFragment(paymentFragment);


                break;
            case AppMenuItems.TYPE_STAMP:
                StampMainFragment stampFragment = new StampMainFragment();
                switchFragment(stampFragment);


                break;
            case AppMenuItems.TYPE_PARENTING:

                ParentingMainFragment parentingMainFragment = new ParentingMainFragment();

                pushFragment(parentingMainFragment);

                break;
            case AppMenuItems.TYPE_ECA:
                ECAFragment ecaFragment = new ECAFragment();
                pushFragment(ecaFragment);
                // A menuType not listed above falls through the switch and the tap does nothing.
                break;
        }

    }
}
