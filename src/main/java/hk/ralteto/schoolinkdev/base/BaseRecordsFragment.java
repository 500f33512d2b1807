/*
 * Backs record screens that switch between linked users through a spinner. Once the activity
 * exists it takes the related users, adds the default user unless its tab is hidden, and copies
 * their IDs and names into two parallel lists. The names feed the spinner, and each selection is
 * passed to the subclass as a position into those same lists through onStudentSelected.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecordsFragment extends BaseFragment {
    protected Spinner studentSpinner;
    protected List<Integer> userIds = new ArrayList<>();
    protected List<String> userNames = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        studentSpinner = (Spinner) view.findViewById(R.id.selectStudent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppUser defaultUser = AppUser.getDefaultUser();
        List<AppUser> relatedUsers = AppUser.getRelatedUsers();
        // The default user is appended after the related users, so when shown it holds the last
        // index.
        if (!defaultUser.hideUserTab()) {
            relatedUsers.add(defaultUser);
        }

        // Cleared first: this runs again when the fragment comes back from the back stack.
        userIds.clear();
        userNames.clear();
        for (AppUser u : relatedUsers) {
            userIds.add(u.userID);
            userNames.add(u.getName());
        }

        // Create an ArrayAdapter using the user names and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, userNames);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        studentSpinner.setAdapter(adapter);
        studentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                onStudentSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Starts on the first entry; selections reach the subclass through the listener above.
        studentSpinner.setSelection(0);
    }
    
    /**
     * Position indexes userIds and userNames, which line up one to one.
     */
    public abstract void onStudentSelected(int position);
}
