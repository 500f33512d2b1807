/*
 * Lets the signed-in user choose whose account balance to view: the default user, when it can make
 * payments, followed by every related user. userNames and relatedUsers are built in the same order
 * so onItemClick can map a row back to a user. If there is at most one name, no list is shown and
 * the screen switches straight to PaymentBalanceFragment.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

public class PaymentMainFragment extends BaseCommonListFragment {

    /**
     * Row labels; index 0 is the default user only when canMakePayment() is true, otherwise every
     * row is a related user.
     */
    private ArrayList<String> userNames;
    private List<AppUser> relatedUsers;
    private AppUser currentUser;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        currentUser = AppUser.getDefaultUser();

            userNames = new ArrayList<>();

            if (currentUser.canMakePayment()) {
                userNames.add(currentUser.getName());
            }

            // get user related
            relatedUsers = AppUser.getRelatedUsers();
            for (AppUser u : relatedUsers) {
                userNames.add(u.getName());
            }

            // With zero or one name there is nothing to choose. This screen is replaced by the
            // balance of the one listed user (a switch, not a push).
            if (userNames.size() > 1) {
                listView.setAdapter(new CommonListArrowAdapter(getActivity(), userNames));
            } else {
                // nothing to choose from, go into the listed user's account balance
                Bundle bd = new Bundle();
                // If the default user can pay it is the only name, so its ID is used; if it cannot
                // and one related user exists, that user's ID is used; with no names at all the
                // default user's ID is still passed.
                bd.putInt("userID", currentUser.canMakePayment() || relatedUsers.isEmpty() ? currentUser.userID : relatedUsers.get(0).userID);

                Fragment fragment = new PaymentBalanceFragment();
                fragment.setArguments(bd);

                switchFragment(fragment);
            }

    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_account_balance);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The offset of one skips the default user's row: with canMakePayment true and two related
        // users, row 2 maps to relatedUsers.get(1).
        if (currentUser.canMakePayment()) {
            if (i == 0) {
                pushBalanceFragment(currentUser);
            } else {
                pushBalanceFragment(relatedUsers.get(i - 1));
            }
        } else {
            pushBalanceFragment(relatedUsers.get(i));
        }
    }

    /**
     * Used for list taps; unlike the single-user path in onActivityCreated, this pushes the
     * balance screen rather than switching to it.
     */
    public void pushBalanceFragment(AppUser u) {
        Bundle bd = new Bundle();
        bd.putInt("userID", u.userID);

        Fragment fragment = new PaymentBalanceFragment();
        fragment.setArguments(bd);

        pushFragment(fragment);
    }

}
