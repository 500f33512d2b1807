/*
 * Lists the mentor groups that a user has for the active semester. The user is looked up again
 * from the "userID" argument, and the groups are fetched asynchronously. The callback fills
 * mentorGroups and groupNames side by side, so a list position maps straight to its group, then
 * sets the adapter on the UI thread. The title names the user only when that user is not the
 * default user, and tapping a row opens that group's student list.
 */
package hk.ralteto.schoolinkdev.fragments.course.mentor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.MentorGroup;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

/**
 * Lists the mentor groups of the given user for the active semester. Tapping a group opens its
 * students.
 */
public class MentorGroupSelectionFragment extends BaseCommonListFragment {

    private AppUser user;
    /**
     * Kept in the same order as groupNames, so onItemClick can turn a row position into the group
     * it shows.
     */
    private ArrayList<MentorGroup> mentorGroups;
    private ArrayList<String> groupNames;

    public static MentorGroupSelectionFragment newInstance(AppUser user) {
        Bundle args = new Bundle();
        // Only the ID goes into the arguments; onActivityCreated fetches the AppUser again with
        // findUser.
        args.putInt("userID", user.userID);

        MentorGroupSelectionFragment newFragment = new MentorGroupSelectionFragment();
        newFragment.setArguments(args);

        return newFragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        user = AppUser.findUser(getArguments().getInt("userID"));

        mentorGroups = new ArrayList<>();
        groupNames = new ArrayList<>();

        // The list has no adapter until this callback runs, so rows appear only after the fetch
        // succeeds.
        AppManager.fetchMentorGroups(user.userID, CourseSemesters.getActiveSemester().courseSemesterID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement json) {
                if (json != null) {
                    JsonObject model = json.getAsJsonObject();
                    JsonArray mentorGroupArr = model.get("mentorGroups").getAsJsonArray();
                    for (int i = 0; i < mentorGroupArr.size(); i++) {
                        MentorGroup group = APIHttpClient.parseObject(mentorGroupArr.get(i).getAsJsonObject(), MentorGroup.class);
                        mentorGroups.add(group);
                        groupNames.add(group.mentorGroupName);
                    }
                    // The adapter is set through runOnUiThread so that the list is bound on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(new CommonListArrowAdapter(getActivity(), groupNames));
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Viewing your own groups shows the plain title; otherwise the viewed user's name is
        // appended after " - ".
        if (AppUser.getDefaultUser().equals(user)) {
            setTitle(getString(R.string.course_mentor));
        } else {
            setTitle(getString(R.string.course_mentor) + " - " + user.getName());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        pushFragment(MentorGroupStudentSelectionFragment.newInstance(mentorGroups.get(position)));
    }

}
