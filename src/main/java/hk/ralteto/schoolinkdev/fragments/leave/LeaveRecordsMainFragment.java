package hk.ralteto.schoolinkdev.fragments.leave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.LeaveApplications;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows unread and read counts on two buttons and opens the matching list. Reuses the layout and
 * button ids of LeaveApplicationMainFragment.
 */
public class LeaveRecordsMainFragment extends BaseFragment implements View.OnClickListener {
    public BadgeView unreadBadge, readBadge;

    public RelativeLayout unreadButton;
    public RelativeLayout readButton;

    /**
     * A push broadcast recounts the badges from local storage without a network call.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.schoolink.push.action")) {
                updateBadges();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leave_main, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unreadButton = (RelativeLayout) view.findViewById(R.id.leaveButton1);
        readButton = (RelativeLayout) view.findViewById(R.id.leaveButton2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.leave_records_title);

        unreadButton.setOnClickListener(this);
        TextView unreadTitleView = (TextView) unreadButton.findViewById(android.R.id.text1);
        unreadTitleView.setText(R.string.leave_records_menu1);
        unreadBadge = new BadgeView(application, unreadTitleView);
        unreadBadge.setBadgeBackgroundColor(Color.RED);
        unreadBadge.setTextColor(Color.WHITE);

        readButton.setOnClickListener(this);
        TextView readTitleView = (TextView) readButton.findViewById(android.R.id.text1);
        readTitleView.setText(R.string.leave_records_menu2);
        readBadge = new BadgeView(application, readTitleView);
        readBadge.setBadgeBackgroundColor(Color.parseColor("#228B22"));
        readBadge.setTextColor(Color.WHITE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause so each register has one matching
        // unregister; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(pushReceiver, new IntentFilter("hk.schoolink.push.action"));

        // Draws cached counts at once, before the fetch completes.
        updateBadges();

        // Fetch all data
        final AppUser user = AppUser.getDefaultUser();

        Map<String, String> params = new WeakHashMap<String, String>();
        params.put("userID", Integer.toString(user.userID));

        APIHttpClient.post("/api/getAllLeaveApplications", params, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object rawData) {
                this.handleResponse(statusCode, (JsonObject) rawData);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // On a network error the badges are still redrawn from stored data.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBadges();
                    }

                });
            }

            public void handleResponse(int statusCode, JsonObject response) {
                // The response must contain a boolean "success"; stored data is replaced only when
                // it is true.
                if (response.get("success").getAsBoolean()) {
                    LeaveApplications.handleJsonArray(response.get("data").getAsJsonArray());
                }

                // Update badges
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBadges();
                    }

                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(pushReceiver);
    }

    public void updateBadges() {
        int unreadCount = LeaveApplications.countUnreadApplications();

        // Zero hides a badge instead of showing "0"; gravity is reapplied each time the badge is
        // shown.
        if (unreadCount > 0) {
            unreadBadge.setText("" + unreadCount);
            unreadBadge.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            unreadBadge.show();
        } else {
            unreadBadge.hide();
        }

        int readCount = LeaveApplications.countReadApplications();

        if (readCount > 0) {
            readBadge.setText("" + readCount);
            readBadge.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            readBadge.show();
        } else {
            readBadge.hide();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leaveButton1) {
            // leaveButton1 is the unread button here, leaveButton2 the read one.
            LeaveRecordsUnreadListFragment listFragment = new LeaveRecordsUnreadListFragment();
            pushFragment(listFragment);
        } else if (v.getId() == R.id.leaveButton2) {
            LeaveRecordsReadListFragment listFragment = new LeaveRecordsReadListFragment();
            pushFragment(listFragment);
        }
    }
}
