/*
 * Runs the main screen. On a fresh start with a stored user, it starts the sync service, checks
 * for updates and wakes push. While in the foreground, it listens for the data and push
 * broadcasts: it fetches updated messages on a push and logs out when told to.
 * tabsEnabledForCustomer decides whether the messages and chat tabs exist and builds them once;
 * onTabSelected swaps the content between the two.
 */
package hk.ralteto.schoolinkdev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout.Tab;

import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.managers.UpdateManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

/**
 * The launcher. With a user already stored, a fresh start runs the full sync, the update check
 * and push; after a login the login screen does the same through fetchMessages and the push
 * broadcast. Tab 0 is the messages page and tab 1 the chat list.
 */
public class MainActivity extends BaseActionBarActivity {

    // SyncService tells that the server no longer knows the user or this device; a push tells of
    // a new message, which is fetched so that the lists show it.
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A push broadcast asks SyncService only for the updated messages, not for all of
            // them.
            if (intent.getAction().equals("hk.schoolink.push.action")) {
                fetchMessages(true);
            } else if (intent.hasExtra("FORCE_LOGOUT") && AppUser.getDefaultUser() != null) {
                mFrag.logout();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null state means a fresh start rather than a recreation such as a rotation, so the
        // sync, the update check and the push start happen once per launch.
        if (savedInstanceState == null && AppUser.getDefaultUser() != null) {
            startService(new Intent(this, SyncService.class));
            new UpdateManager(this).checkForUpdates();
            sendBroadcast(new Intent(this, PushBootReceiver.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("hk.schoolink.network.data.action");
        filter.addAction("hk.schoolink.push.action");
        // The receiver is registered here and unregistered in onPause, so broadcasts arrive only
        // while the activity is in the foreground. The two calls must stay paired, or
        // unregisterReceiver throws.
        registerReceiver(dataReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(dataReceiver);
    }

    /**
     * Tabs are used when messages are the landing page and the user may chat. They are built the
     * first time they are needed, which may be after a login.
     */
    public boolean tabsEnabledForCustomer() {
        CustomerInfo customer = application.getCustomer();
        AppUser user = AppUser.getDefaultUser();
        boolean enabled = customer != null && customer.isDefaultLandingPage() && customer.hasChatModule()
                && user != null && user.canChatMessage();
        // Tabs are added only when none exist yet, so calling this on every resume does not add
        // the two tabs again.
        if (enabled && tabDatas.isEmpty()) {
            addTabItem(R.string.tab_messages, R.drawable.ic_menu_message);
            addTabItem(R.string.tab_chat, R.drawable.ic_menu_chat);
            setUpTablayout();
        }
        return enabled;
    }

    /**
     * true fetches only the updated messages, false all of them.
     */
    public void fetchMessages(boolean fetchUpdated) {
        startService(new Intent(this, SyncService.class).putExtra("fetchMessages", fetchUpdated));
    }

    @Override
    public void onTabSelected(Tab tab) {
        super.onTabSelected(tab);
        // Tab 0 reuses the activity's main fragment; tab 1 gets a new ChatListFragment each time
        // it is selected.
        switchContent(tab.getPosition() == 0 ? getMainFragment() : new ChatListFragment());
    }

    @Override
    protected boolean openFromNotification(Intent intent) {
        // Returning true tells the caller the intent was handled; other notifications fall through
        // to the base class.
        if (intent.getBooleanExtra("OPEN_FROM_EMERGENCY", false)) {
            switchContent(new EmergencyMainFragment());
            enableDrawer();
            return true;
        }
        return super.openFromNotification(intent);
    }
}
