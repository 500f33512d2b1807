/*
 * Lists every contact record held by ContactRecords. Each row shows the related user, content
 * shortened to 20 characters, the last update time and a badge: a green notified label when read,
 * a red submitted label otherwise. Records are read again on each resume and whenever the push
 * broadcast arrives. The receiver is registered in onResume and removed in onPause, so it only
 * fires while the fragment is resumed. The adapter reads the fragment's records field directly, so
 * the list is refreshed by replacing that field and calling notifyDataSetChanged. Tapping a row
 * opens the detail fragment with the record's ID under "recordID".
 */
package hk.ralteto.schoolinkdev.fragments.contact;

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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

public class ContactRecordsListFragment extends BaseListFragment {
    public List<ContactRecords> records;
    public RecordsAdapter adapter;

    /**
     * Reloads only for the push action; the filter given at registration already limits delivery
     * to that action.
     */
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("hk.schoolink.push.action")) {
                ContactRecordsListFragment.this.reloadRecords();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_list, null);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTitle(R.string.contact_records_history_title);
    }

    public void onResume() {
        super.onResume();

        // Registered on every resume and removed in onPause, which keeps each register matched by
        // one unregister.
        this.getActivity().registerReceiver(this.changeReceiver, new IntentFilter("hk.schoolink.push.action"));

        this.records = ContactRecords.getAllRecords();
        // The adapter is created on the first resume only; later resumes keep it and just notify,
        // because it reads the newly replaced records field.
        if (this.adapter == null) {
            this.adapter = new RecordsAdapter();
            this.setListAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    public void onPause() {
        super.onPause();

        this.getActivity().unregisterReceiver(this.changeReceiver);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes the same records list that the adapter draws from.
        ContactRecords record = this.records.get(position);
        ContactRecordsDetailFragment fragment = new ContactRecordsDetailFragment();
        Bundle b = new Bundle();
        // The key must match the one ContactRecordsDetailFragment reads from its arguments.
        b.putInt("recordID", record.recordID);
        fragment.setArguments(b);
        this.pushFragment(fragment);
    }

    public void reloadRecords() {
        this.records = ContactRecords.getAllRecords();
        // The adapter is non-null here because the receiver is registered only in onResume, after
        // the adapter has been created.
        this.adapter.notifyDataSetChanged();
    }

    public class RecordsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ContactRecordsListFragment.this.records.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the record; callers that need the record read
            // records.get(position).
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when no view is passed in; the holder is stored in the tag so
            // a passed-in view skips the lookups.
            if (view == null) {
                view = ContactRecordsListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_contact_records, parent, false);
                holder = new ViewHolder();
                holder.relatedUserNameView = (TextView) view.findViewById(R.id.relatedUserName);
                holder.contentView = (TextView) view.findViewById(R.id.content);
                holder.lastUpdateView = (TextView) view.findViewById(R.id.lastUpdateTime);

                holder.badgeArea = view.findViewById(R.id.badgeArea);
                // One badge per row view, anchored to the badge area and reused whenever that view
                // is bound again.
                holder.badge = new BadgeView(ContactRecordsListFragment.this.application, holder.badgeArea);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ContactRecords record = ContactRecordsListFragment.this.records.get(position);
            String contentStr = record.content;
            // Example: 25 characters become the first 20 plus "...", 23 in all; exactly 20
            // characters stay unchanged.
            if (contentStr.length() > 20) {
                contentStr = contentStr.substring(0, 20) + "...";
            }
            holder.relatedUserNameView.setText(record.relatedUser);
            holder.contentView.setText(contentStr);
            holder.lastUpdateView.setText(ContactRecordsListFragment.this.getString(R.string.general_last_update) + " " + record.lastUpdateTime);

            // Both branches set colour, text and visibility, so a reused row never keeps the other
            // state's badge.
            if (record.isRead()) {
                holder.badge.setBadgePosition(7);
                holder.badge.setBadgeBackgroundColor(Color.parseColor("#228B22"));
                holder.badge.setTextColor(Color.WHITE);
                holder.badge.setText(ContactRecordsListFragment.this.getString(R.string.contact_records_notified));
                holder.badge.show();
            } else {
                holder.badge.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                holder.badge.setBadgeBackgroundColor(Color.RED);
                holder.badge.setTextColor(Color.WHITE);
                holder.badge.setText(ContactRecordsListFragment.this.getString(R.string.contact_records_submitted));
                holder.badge.show();
            }

            return view;
        }
    }

    static class ViewHolder {
        TextView relatedUserNameView;
        TextView contentView;
        TextView lastUpdateView;
        BadgeView badge;
        View badgeArea;
    }
}
