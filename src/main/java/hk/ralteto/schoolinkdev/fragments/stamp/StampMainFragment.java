/*
 * Entry screen for stamps, whose menu depends on the default user. A user who can mark stamps sees
 * three action rows, each label passed through the customer's StampSettings, which open the
 * search, create and exchange web screens. Otherwise the rows are the default user's name, if that
 * user can take stamps, followed by each related user's name, and each row opens that user's stamp
 * records. With at most one such row, no list is shown and the screen switches straight to
 * StampRecordsFragment. Each screen opened gets the chosen user's ID as its "userID" argument.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;

import java.util.ArrayList;
import java.util.List;

public class StampMainFragment extends BaseCommonListFragment {
    /**
     * Per-customer settings loaded in onActivityCreated; they give the menu title and relabel
     * every menu entry, so they must be set before onResume and onItemClick read them.
     */
    StampSettings settings;
    private AppUser defaultUser;
    private ArrayList<String> menuItems;
    /**
     * Assigned only in the branch for users who cannot mark stamps.
     */
    private List<AppUser> relatedUsers;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The customer ID comes from the application's current customer.
        settings = StampSettings.findByCustomer(application.getCustomer().customerID);
        defaultUser = AppUser.getDefaultUser();
        menuItems = new ArrayList<String>();
        // Marking rights are checked first, so a user who can both mark and take stamps gets the
        // action menu.
        if (defaultUser.canMarkStamp()) {
            menuItems.add(settings.getMenuItemName(this.getString(R.string.stamp_menu_view_student_stamp_records)));
            menuItems.add(settings.getMenuItemName(this.getString(R.string.stamp_menu_create_student_stamps)));
            menuItems.add(settings.getMenuItemName(this.getString(R.string.stamp_menu_exchange_rewards)));
            this.listView.setAdapter(new CommonListArrowAdapter(this.getActivity(), menuItems));
        } else {
            if (defaultUser.canTakeStamp()) {
                menuItems.add(defaultUser.getName());
            }
            relatedUsers = AppUser.getRelatedUsers();
            for (AppUser user : relatedUsers) {
                menuItems.add(user.getName());
            }
            // Example: one related user and no stamp-taking default gives one row. No list is
            // shown then; this screen is replaced by that one user's stamp records.
            if (menuItems.size() > 1) {
                this.listView.setAdapter(new CommonListArrowAdapter(this.getActivity(), menuItems));
            } else {
                Bundle args = new Bundle();
                // With no related users the one row, or an empty list, falls back to the default
                // user's ID; e.g. a stamp-taking default user with no related users goes straight
                // to their own records.
                args.putInt("userID", relatedUsers.isEmpty() ? defaultUser.userID : relatedUsers.get(0).userID);
                Fragment fragment = new StampRecordsFragment();
                fragment.setArguments(args);
                // Uses switchFragment, where the open methods below use pushFragment.
                switchFragment(fragment);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(settings.getMenuName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.defaultUser.canMarkStamp()) {
            String clickItem = menuItems.get(position);
            // Rows are matched by label text, rebuilt the same way as in onActivityCreated, so the
            // check does not depend on row order.
            if (clickItem.equals(settings.getMenuItemName(this.getString(R.string.stamp_menu_view_student_stamp_records)))) {
                openSearchStudents(defaultUser);
            } else if (clickItem.equals(settings.getMenuItemName(this.getString(R.string.stamp_menu_create_student_stamps)))) {
                openCreateStamps(defaultUser);
            } else if (clickItem.equals(settings.getMenuItemName(this.getString(R.string.stamp_menu_exchange_rewards)))) {
                openExchangeStamps(defaultUser);
            }
            else {
                int index = position - (clickItem.length() - relatedUsers.size());
                openStampRecords(relatedUsers.get(index));
            }

        } else if (this.defaultUser.canTakeStamp()) {
            // the default user is listed first, followed by the related users
            if (position == 0) {
                openStampRecords(defaultUser);
            } else {
                int index = position - 1;
                openStampRecords(relatedUsers.get(index));
            }
        } else {
            // Here the list holds only related users, so positions map one to one; e.g. position 2
            // opens relatedUsers.get(2).
            openStampRecords(relatedUsers.get(position));
        }
    }

    public void openSearchStudents(AppUser user) {
        Bundle args = new Bundle();
        args.putInt("userID", user.userID);
        StampSearchStudentsFragment stampSearchStudentsFragment = new StampSearchStudentsFragment();
        stampSearchStudentsFragment.setArguments(args);
        // The screen title is set on the new fragment before the push, using the same relabelled
        // text as the menu row.
        stampSearchStudentsFragment.title = settings.getMenuItemName(this.getString(R.string.stamp_menu_view_student_stamp_records));
        this.pushFragment(stampSearchStudentsFragment);
    }

    public void openCreateStamps(AppUser user) {
        Bundle args = new Bundle();
        args.putInt("userID", user.userID);
        StampCreateStampsFragment stampCreateStampsFragment = new StampCreateStampsFragment();
        stampCreateStampsFragment.setArguments(args);
        stampCreateStampsFragment.title = settings.getMenuItemName(this.getString(R.string.stamp_menu_create_student_stamps));
        this.pushFragment(stampCreateStampsFragment);
    }

    public void openExchangeStamps(AppUser user) {
        Bundle args = new Bundle();
        args.putInt("userID", user.userID);
        StampExchangeStampsFragment fragment = new StampExchangeStampsFragment();
        fragment.setArguments(args);
        fragment.title = settings.getMenuItemName(this.getString(R.string.stamp_menu_exchange_rewards));
        this.pushFragment(fragment);
    }

    public void openStampRecords(AppUser user) {
        Bundle args = new Bundle();
        args.putInt("userID", user.userID);
        StampRecordsFragment stampRecordsFragment = new StampRecordsFragment();
        stampRecordsFragment.setArguments(args);
        // Records take their title through title2, which StampRecordsFragment shows in onResume.
        stampRecordsFragment.title2 = settings.getMenuItemName(this.getString(R.string.stamp_menu_stamp_records));
        this.pushFragment(stampRecordsFragment);
    }
}
