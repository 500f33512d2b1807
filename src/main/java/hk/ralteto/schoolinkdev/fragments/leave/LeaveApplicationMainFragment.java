package hk.ralteto.schoolinkdev.fragments.leave;

import android.graphics.Color;
import android.os.Bundle;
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
 * Entry screen with two buttons: a new application form and the history list, whose title carries
 * a count of unread applications.
 */
public class LeaveApplicationMainFragment extends BaseFragment implements
		View.OnClickListener {
	public RelativeLayout firstButton;
	public RelativeLayout secondButton;
	public BadgeView unreadBadge;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_leave_main, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Buttons are found here and wired in onActivityCreated, which runs after this.
		firstButton = (RelativeLayout) view.findViewById(R.id.leaveButton1);
		secondButton = (RelativeLayout) view.findViewById(R.id.leaveButton2);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.leave_application_title);
		firstButton.setOnClickListener(this);
		TextView firstTitleView = (TextView) firstButton.findViewById(android.R.id.text1);
		firstTitleView.setText(R.string.leave_application_menu1);

		secondButton.setOnClickListener(this);
		TextView secondTitleView = (TextView) secondButton.findViewById(android.R.id.text1);
		secondTitleView.setText(R.string.leave_application_menu2);
		// The badge is attached to the second title; updateUnreadBadge must not run before this
		// line.
		unreadBadge = new BadgeView(application, secondTitleView);
		unreadBadge.setBadgePosition(7);
		unreadBadge.setBadgeBackgroundColor(Color.RED);
		unreadBadge.setTextColor(Color.WHITE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the cached count at once, before the network reply arrives.
		updateUnreadBadge();

		// Fetch new data
		final AppUser user = AppUser.getDefaultUser();

		Map<String, String> params = new WeakHashMap<String, String>();
		params.put("userID", Integer.toString(user.userID));

		APIHttpClient.post("/api/getAppliedLeaveApplications", params,
				new APIHttpClient.FutureCallback() {

					@Override
					public void onGetData(int statusCode, Object rawData) {
						this.handleResponse(statusCode, (JsonObject) rawData);
					}

					@Override
					public void onException(int statusCode, Exception e) {
					}

					public void handleResponse(int statusCode,
							JsonObject response) {
						// The response must hold a boolean "success"; local data is replaced only
						// when it is true.
						if (response.get("success")
								.getAsBoolean()) {
							LeaveApplications.handleJsonArray(response
									.get("data")
									.getAsJsonArray());
						}

						// Update badges
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateUnreadBadge();
							}

						});
					}
				});
	}

	// Handle click event
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leaveButton1) {
			LeaveApplicationFormFragment formFragment = new LeaveApplicationFormFragment();
			pushFragment(formFragment);
		} else if (v.getId() == R.id.leaveButton2) {
			LeaveApplicationHistoryListFragment listFragment = new LeaveApplicationHistoryListFragment();
			pushFragment(listFragment);
		}
	}

	public void updateUnreadBadge() {
		int unreadCount = LeaveApplications.countUnreadApplications();

		// A count of zero hides the badge instead of showing "0".
		if (unreadCount > 0) {
			unreadBadge.setText("" + unreadCount);
			unreadBadge.show();
		} else {
			unreadBadge.hide();
		}
	}
}
