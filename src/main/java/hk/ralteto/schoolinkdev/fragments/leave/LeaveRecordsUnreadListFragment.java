/*
 * Changes only the title and the data source of the read list, so whatever in the superclass calls
 * reloadReadApplications gets the unread applications.
 */
package hk.ralteto.schoolinkdev.fragments.leave;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.LeaveApplications;

/**
 * Lists applications not yet marked read: the read list's screen over the unread applications.
 */
public class LeaveRecordsUnreadListFragment extends LeaveRecordsReadListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.leave_records_menu1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads after super.onResume, so the unread list is what shows when the screen appears.
        reloadReadApplications();
    }

    /**
     * Called on resume and by the push receiver; loads the unread applications instead.
     */
    @Override
    public void reloadReadApplications() {
        applications = LeaveApplications.getUnreadApplications();
        adapter.notifyDataSetChanged();
    }
}
