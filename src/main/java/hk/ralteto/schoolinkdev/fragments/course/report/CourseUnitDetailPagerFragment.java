/*
 * Pages through a user's course attendance reports, one CourseReportListItemFragment per report,
 * starting at the tapped course. newInstance packs the user ID, the start index and the report
 * list into the arguments. onCreateView resolves the user and the list, and onActivityCreated
 * attaches the adapter and then moves to the start index.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;

import java.util.ArrayList;

public class CourseUnitDetailPagerFragment extends BaseFragment {

    private CourseUnitDetailPageAdapter pageAdapter;
    AppUser appUser;
    ViewPager pager;
    ArrayList<CourseAttendanceReport> reports;

    public static CourseUnitDetailPagerFragment newInstance(int userID, int position, ArrayList<CourseAttendanceReport> array) {
        Bundle args = new Bundle();
        args.putInt("userID", userID);
        args.putInt("startPosition", position);
        args.putSerializable("jsonObject", array);
        CourseUnitDetailPagerFragment f = new CourseUnitDetailPagerFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_course_report_pager, null);
        pager = (ViewPager) contentView.findViewById(R.id.pager);
        pager.setClickable(false);

        // A negative ID selects the default user; otherwise the user is looked up by ID. onResume
        // falls back to the plain title whenever appUser is null.
        appUser = getArguments().getInt("userID") < 0 ? AppUser.getDefaultUser() : AppUser.findUser(getArguments().getInt("userID"));
        reports = (ArrayList<CourseAttendanceReport>)getArguments().getSerializable("jsonObject");
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the child fragment manager so the pages belong to this fragment rather than to the
        // activity.
        pageAdapter = new CourseUnitDetailPageAdapter(getChildFragmentManager());
        pager.setAdapter(pageAdapter);

        // Set after the adapter is attached, because the pager needs its page count before it can
        // move to the start index.
        pager.setCurrentItem(getArguments().getInt("startPosition"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (appUser != null) {
            if (AppUser.getDefaultUser().userID == appUser.userID) {
                setTitle(R.string.course_attendance);
            } else {
                setTitle(getString(R.string.course_attendance) + " - " + appUser.getName());
            }
        } else {
            setTitle(R.string.course_attendance);
        }
    }

    private class CourseUnitDetailPageAdapter extends FragmentStatePagerAdapter {
        public CourseUnitDetailPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own report, its index and the total count, and uses the index and
            // count to decide which arrows to show. The state adapter creates pages on demand as
            // the user swipes.
            return CourseReportListItemFragment.newInstance(reports.get(position), position, reports.size());
        }

        @Override
        public int getCount() {
            return reports.size();
        }
    }
}
