/*
 * Builds a menu for contact records with a create entry, added only when the user may create
 * records, and a history entry that is always present. On each resume it first shows the unread
 * count from records already stored, then fetches the user's records from the server. A successful
 * reply goes to ContactRecords, and the count is refreshed on the UI thread. The count lives in a
 * field that the adapter reads while binding rows. updateUnreadCount therefore needs the adapter
 * from onActivityCreated, which runs before onResume. Clicks push the form or the list fragment,
 * chosen by the entry's text.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CustomListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ContactRecordMainFragment extends BaseCommonListFragment {
    private RecordsAdapter adapter;
    /**
     * Titles in display order, where the index is the list position; both clicks and badge binding
     * identify an entry by comparing its text with the string resources, not by a fixed position.
     */
    private ArrayList<String> menuTitles;
    /**
     * Last value from ContactRecords.countUnreadRecords; zero or less means no badge is drawn.
     */
    private int unreadCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppUser appUser = AppUser.getDefaultUser();
        this.menuTitles = new ArrayList<>();
        // Without permission the history entry moves from position 1 to position 0, which is why
        // nothing below assumes a fixed index.
        if (appUser.canCreateContactRecord()) {
            this.menuTitles.add(getString(R.string.contact_records_create_title));
        }
        this.menuTitles.add(getString(R.string.contact_records_history_title));

        adapter = new RecordsAdapter(this.getActivity(), menuTitles);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(R.string.menu_contact);
        // Shows the locally known count right away, before the network reply below can change it.
        this.updateUnreadCount();
        
        final AppUser appUser = AppUser.getDefaultUser();
        Map<String, String> params = new WeakHashMap<>();
        params.put("userID", Integer.toString(appUser.userID));
        APIHttpClient.post("/api/contactGetRecords", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object result) {
                handleResponse(statusCode, (JsonObject) result);
            }

            @Override
            public void onException(int statusCode, Exception e) {
            }

            public void handleResponse(int statusCode, JsonObject responseData) {
                // Only a true success flag updates the stored records, but the recount below runs
                // in either case.
                boolean success = responseData.get("success").getAsBoolean();
                if (success) {
                    JsonArray jsonArray = responseData.get("data").getAsJsonArray();
                    ContactRecords.handleJsonArray(jsonArray);
                }

                // The recount calls notifyDataSetChanged on the adapter, so it is posted to the UI
                // thread rather than run in the network callback.
                ContactRecordMainFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactRecordMainFragment.this.updateUnreadCount();
                    }
                });
            }
        });
    }

    public void updateUnreadCount() {
        // Recounts from what ContactRecords holds and redraws the rows, so bindViewHolder reads
        // the new number.
        this.unreadCount = ContactRecords.countUnreadRecords();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String itemText = this.menuTitles.get(position);
        // Matching by text works because the titles come from the same string resources used when
        // building menuTitles.
        if (itemText.equals(getString(R.string.contact_records_create_title))) {
            pushFragment(new ContactRecordsFormFragment());
        } else if (itemText.equals(getString(R.string.contact_records_history_title))) {
            pushFragment(new ContactRecordsListFragment());
        }
    }

    private class RecordsAdapter extends CustomListArrowAdapter {
        public RecordsAdapter(Activity context, List<String> items) {
            super(context, items);
        }

        @Override
        public CustomViewHolder newViewHolder() {
            return new Holder();
        }

        @Override
        public void setupViewHolder(CustomViewHolder viewHolder) {
            Holder holder = (Holder) viewHolder;

            // Each holder gets one badge, anchored to its row's text view.
            holder.badge = new BadgeView(application, holder.textView);
        }

        @Override
        public void bindViewHolder(CustomViewHolder viewHolder, int position) {
            Holder holder = (Holder) viewHolder;
            String itemText = ContactRecordMainFragment.this.menuTitles.get(position);
            // Example: with 3 unread, the history row shows "3" at the right, vertically centred;
            // with 0, or on the create row, the else branch hides it so a badge shown in an
            // earlier bind does not stay visible.
            if (itemText.equals(ContactRecordMainFragment.this.getString(R.string.contact_records_history_title)) && ContactRecordMainFragment.this.unreadCount > 0) {
                holder.badge.setText("" + ContactRecordMainFragment.this.unreadCount);
                holder.badge.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                holder.badge.show();
            } else {
                holder.badge.hide();
            }
        }
    }

    /**
     * Adds the badge to the base holder so setupViewHolder can create it once and bindViewHolder
     * can reuse it.
     */
    static class Holder extends CustomListArrowAdapter.CustomViewHolder {
        BadgeView badge;
    }
}
