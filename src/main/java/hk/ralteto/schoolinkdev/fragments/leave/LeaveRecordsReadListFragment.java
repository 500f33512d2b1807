package hk.ralteto.schoolinkdev.fragments.leave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.List;

/**
 * Lists applications already marked read and refreshes itself when a push broadcast arrives.
 */
public class LeaveRecordsReadListFragment extends BaseListFragment {
    public List<LeaveApplications> applications;
    public RecordsAdapter adapter;

    /**
     * Receivers registered this way are called on the main thread, after onResume has set the
     * adapter, so reloadReadApplications never sees it null.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.schoolink.push.action")) {
                reloadReadApplications();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_leave_applications, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.leave_records_menu2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause; both must stay balanced.
        getActivity().registerReceiver(pushReceiver, new IntentFilter("hk.schoolink.push.action"));

        // Reloaded on every resume so an application marked read on the detail screen appears here
        // on return.
        applications = LeaveApplications.getReadApplications();

        if (adapter == null) {
            adapter = new RecordsAdapter();
            setListAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(pushReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        LeaveApplications application = applications.get(position);

        LeaveRecordsDetailFragment detailFragment = new LeaveRecordsDetailFragment();
        Bundle bundle = new Bundle();
        // Key must match the "leaveApplicationID" read by LeaveRecordsDetailFragment.
        bundle.putInt("leaveApplicationID", application.applicationID);
        detailFragment.setArguments(bundle);

        pushFragment(detailFragment);
    }

    public class RecordsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return applications.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the model; onListItemClick indexes applications itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_leave_application, container, false);

                holder = new ViewHolder();
                holder.leaveUserNameView = (TextView) convertView.findViewById(R.id.leaveUserName);
                holder.startDateView = (TextView) convertView.findViewById(R.id.startDate);
                holder.endDateView = (TextView) convertView.findViewById(R.id.endDate);
                holder.lastUpdateView = (TextView) convertView.findViewById(R.id.lastUpdateTime);
                holder.badgeArea = convertView.findViewById(R.id.badgeArea);
                // Every row is inflated here, so hiding the badge area once keeps it hidden on
                // recycled rows too.
                holder.badgeArea.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LeaveApplications application = applications.get(position);

            // Name alone when the group is empty, otherwise "Name (Group)".
            holder.leaveUserNameView.setText(application.leaveUserName + (application.leaveUserGroup.isEmpty() ? "" : " (" + application.leaveUserGroup + ")"));
            holder.startDateView.setText(getString(R.string.leave_list_start_date) + " " + application.startDate + " " + application.startTime);
            // Only endTime is tested: an empty endTime shows "N/A" even when endDate is set.
            holder.endDateView.setText(getString(R.string.leave_list_end_date) + " " + (application.endTime.isEmpty() ? "N/A" : (application.endDate + " " + application.endTime)));
            holder.lastUpdateView.setText(getString(R.string.leave_list_last_update) + " " + application.lastUpdateTime);

            return convertView;
        }

    }

    static class ViewHolder {
        TextView leaveUserNameView;
        TextView startDateView;
        TextView endDateView;
        TextView lastUpdateView;
        View badgeArea;
    }

    /**
     * Replaces the list the adapter reads, then asks it to redraw.
     */
    public void reloadReadApplications() {
        applications = LeaveApplications.getReadApplications();
        adapter.notifyDataSetChanged();
    }
}
