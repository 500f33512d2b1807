/*
 * Lists the usernames of the students in one mentor group, which is passed serialized under
 * "mentorGroup". studentNames follows the order of group.students, so a tapped position picks the
 * matching student. Tapping a student opens CourseMainFragment for that student, using an AppUser
 * built from the student's fields.
 */
package hk.ralteto.schoolinkdev.fragments.course.mentor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.MentorGroup;

import java.util.ArrayList;

public class MentorGroupStudentSelectionFragment extends BaseCommonListFragment {
    private MentorGroup group;
    private ArrayList<String> studentNames;

    public static MentorGroupStudentSelectionFragment newInstance(MentorGroup group) {
        Bundle args = new Bundle();
        args.putSerializable("mentorGroup", group);

        MentorGroupStudentSelectionFragment newFragment = new MentorGroupStudentSelectionFragment();
        newFragment.setArguments(args);

        return newFragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The group comes back from the arguments written by newInstance.
        group = (MentorGroup) this.getArguments().getSerializable("mentorGroup");
        studentNames = new ArrayList<>();

        for (int i = 0; i < group.students.size(); i++) {
            MentorGroup.MentorUsers user = group.students.get(i);
            studentNames.add(user.username);
        }

        // The adapter is set straight away, since the student data is already in the group and
        // nothing is fetched.
        listView.setAdapter(new CommonListArrowAdapter(getActivity(), studentNames));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CourseMainFragment courseMainFragment = new CourseMainFragment();
        Bundle bundle = new Bundle();
        MentorGroup.MentorUsers user = group.students.get(position);
        // The AppUser is built from the student's fields rather than looked up, so only these six
        // fields are set and the rest keep their defaults.
        AppUser appUser = new AppUser();
        appUser.userID = user.userID;
        appUser.userTypeID = user.userTypeID;
        appUser.nameEng = user.nameEng;
        appUser.nameChi = user.nameChi;
        appUser.nameSChi = user.nameSChi;
        appUser.preferredLanguage = user.preferredLanguage;
        // CourseMainFragment receives the student under the "appUser" key.
        bundle.putSerializable("appUser", appUser);
        courseMainFragment.setArguments(bundle);
        pushFragment(courseMainFragment);
    }
}
