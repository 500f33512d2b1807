package hk.ralteto.schoolinkdev.fragments.leave;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.LeaveApplications;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

/**
 * Shows every leave application stored locally, newest data reloaded on each resume; tapping a row
 * opens LeaveApplicationDetailFragment.
 */
public class LeaveApplicationHistoryListFragment extends BaseListFragment {
	public List<LeaveApplications> leaveApplications;
	public RecordsAdapter recordsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.list_leave_application_history, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.leave_application_menu2);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so changes made on a pushed screen show on return. The adapter
		// reads this field at call time, so swapping the list and notifying is enough.
		leaveApplications = LeaveApplications.getAllApplications();
		// The adapter is created and attached only once; later resumes just refresh it.
		if (recordsAdapter == null) {
			recordsAdapter = new RecordsAdapter();
			setListAdapter(recordsAdapter);
		} else {
			recordsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position indexes the same list the adapter draws, so both must hold the same reference.
		LeaveApplications leaveApplication = leaveApplications.get(position);
		
		LeaveApplicationDetailFragment detailFragment = new LeaveApplicationDetailFragment();
		Bundle bundle = new Bundle();
		// Key must match what LeaveApplicationDetailFragment reads from its arguments.
		bundle.putInt("applicationID", leaveApplication.applicationID);
		detailFragment.setArguments(bundle);

		pushFragment(detailFragment);
	}

	public class RecordsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return leaveApplications.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the model; callers index leaveApplications themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.listitem_leave_application, parent, false);

				holder = new ViewHolder();
				holder.leaveUserNameView = (TextView) convertView
						.findViewById(R.id.leaveUserName);
				holder.startDateView = (TextView) convertView
						.findViewById(R.id.startDate);
				holder.endDateView = (TextView) convertView
						.findViewById(R.id.endDate);
				holder.lastUpdateView = (TextView) convertView
						.findViewById(R.id.lastUpdateTime);
				holder.badgeArea = convertView.findViewById(R.id.badgeArea);
				// One BadgeView per inflated row; recycled rows reuse it through the holder.
				holder.badge = new BadgeView(application, holder.badgeArea);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LeaveApplications leaveApplication = leaveApplications.get(position);
			// Name alone when the group is empty, otherwise "Name (Group)". Both fields must be
			// non-null.
			holder.leaveUserNameView.setText(leaveApplication.leaveUserName
					+ (leaveApplication.leaveUserGroup.isEmpty() ? "" : " ("
							+ leaveApplication.leaveUserGroup + ")"));
			holder.startDateView.setText(getString(R.string.leave_list_start_date)
                    + " "
					+ leaveApplication.startDate
					+ " "
					+ leaveApplication.startTime);
			
			// Only endTime is tested: an empty endTime shows "N/A" even if endDate is set.
			holder.endDateView.setText(getString(R.string.leave_list_end_date)
                    + " " + (leaveApplication.endTime.isEmpty() ? "N/A" : (leaveApplication.endDate + " " + leaveApplication.endTime)));
			holder.lastUpdateView.setText(getString(R.string.leave_list_last_update) + " " + leaveApplication.lastUpdateTime);

			// Both branches set every badge property because a recycled row still carries the
			// previous row's badge.
			if (!leaveApplication.isRead()) {
				holder.badge.setBadgePosition(7);
				holder.badge.setBadgeBackgroundColor(Color.RED);
				holder.badge.setTextColor(Color.WHITE);
				holder.badge.setText(R.string.leave_application_submitted);
				holder.badge.show();
			} else {
				holder.badge.setBadgePosition(7);
				holder.badge.setBadgeBackgroundColor(Color.parseColor("#228B22"));
				holder.badge.setTextColor(Color.WHITE);
				holder.badge.setText(R.string.leave_application_approved);
				holder.badge.show();
			}

			return convertView;
		}

	}

	static class ViewHolder {
		TextView leaveUserNameView;
		TextView startDateView;
		TextView endDateView;
		TextView lastUpdateView;
		BadgeView badge;
		View badgeArea;
	}
}
