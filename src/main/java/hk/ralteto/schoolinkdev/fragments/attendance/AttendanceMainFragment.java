/*
 * Builds the attendance menu and sends each tap to the matching screen. Users who can mark
 * attendance get entries chosen by the customer's settings, then an activity entry if the
 * away-options request says they may view it. Related users' names are added after the menu
 * entries in every case. populateList must run after all menu entries are in place, because it
 * adds the users and attaches the adapter. If the list ends up empty, this fragment is replaced by
 * the current user's own records.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.util.ArrayList;
import java.util.List;

public class AttendanceMainFragment extends BaseCommonListFragment {

    /**
     * Row labels in display order, menu entries first and then related users' names; onItemClick
     * finds the tapped entry by comparing these labels with string resources.
     */
    private ArrayList<String> menuItems;

    private AppUser currentUser;
    /**
     * Set by populateList and read by onItemClick, so taps only make sense once the list has been
     * populated.
     */
    private List<AppUser> relatedUsers;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        currentUser = AppUser.getDefaultUser();

        menuItems = new ArrayList<String>();

        if (currentUser.canMarkAttendance()) {
            // The progress indicator stays up until the away-options callback hides it.
            showProgress();

            CustomerInfo customerInfo = application.getCustomer();

            if (customerInfo.takeBySchedule) {
                System.out.println(customerInfo.takeBySchedule);
                menuItems.add(getString(R.string.attendance_menu_teaching_classes));
            }

            if (customerInfo.takeByClass) {
                menuItems.add(getString(R.string.attendance_menu_all_classes));
            }

            if (customerInfo.takeByGroup) {
                menuItems.add(getString(R.string.attendance_menu_all_groups));
            }

            // Users who can mark attendance always get the records entry, whatever the customer
            // settings.
            menuItems.add(getString(R.string.attendance_menu_check_records));
            // The list is filled only from this request's callback, so a possible activity entry
            // lands before the user names.
            checkActivityAccess();
        } else {
            populateList();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_attendance);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // For users who cannot mark attendance the list holds only related users, so the position
        // is the user's index as it is.
        if (currentUser.canMarkAttendance()) {

            String itemText = menuItems.get(position);

            if (itemText.equals(getString(R.string.attendance_menu_teaching_classes))) {

                pushFragment(new AttendancePagerFragment());
            } else if (itemText.equals(getString(R.string.attendance_menu_all_classes))) {

                pushFragment(new AttendanceClassesFragment());
            } else if (itemText.equals(getString(R.string.attendance_menu_all_groups))) {

                pushFragment(new AttendanceGroupsFragment());
            } else if (itemText.equals(getString(R.string.attendance_menu_check_records))) {

                pushFragment(new AttendanceRecordsFragment());
            } else if (itemText.equals(getString(R.string.attendance_menu_activity))) {

                pushFragment(new AttendanceActivityFragment());
            } else {

                // Related users are listed after the menu entries
                int studentPosition = position - (menuItems.size() - relatedUsers.size());
                // With four menu entries and three related users the list has seven rows; row 5
                // gives 5 - (7 - 3) = 1, the second related user.
                AppUser student = relatedUsers.get(studentPosition);
                openStudentRecords(student);
            }

        } else {
            openStudentRecords(relatedUsers.get(position));
        }

    }

    /**
     * Opens one student's records, passing the ID in the arguments under "studentUserID".
     */
    public void openStudentRecords(AppUser student) {
        Bundle data = new Bundle();
        data.putInt("studentUserID", student.userID);

        Fragment fragment = new StudentRecordsFragment();
        fragment.setArguments(data);
        pushFragment(fragment);
    }

    public void checkActivityAccess() {
        // Both callbacks hide the progress and then populate on the UI thread, so the list appears
        // even if the request fails.
        AppManager.fetchAwayOptions(currentUser.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                hideProgress();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateList();
                    }
                });
            }

            @Override
            public void onResult(JsonElement result) {
                System.out.println(result);
                hideProgress();

                if (result != null) {
                    JsonObject response = result.getAsJsonObject();

                    // Only a "canView" of true adds the activity entry; a null result skips the
                    // check entirely.
                    boolean canView = response.get("canView").getAsBoolean();

                    if (canView) {
                        menuItems.add(getString(R.string.attendance_menu_activity));
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateList();
                    }
                });
            }
        });
    }

    public void populateList() {
        relatedUsers = AppUser.getRelatedUsers();

        for (AppUser u : relatedUsers) {
            menuItems.add(u.getName());
        }

        // The list can be empty only for a user who cannot mark attendance and has no related
        // users, since markers always get the records entry; that user goes straight to their own
        // records.
        if (menuItems.size() > 0) {
            listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
        } else {
            Bundle data = new Bundle();
            data.putInt("studentUserID", currentUser.userID);

            Fragment fragment = new StudentRecordsFragment();
            fragment.setArguments(data);
            switchFragment(fragment);
        }
    }

}
