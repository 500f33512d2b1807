/*
 * Shows a swipeable pager with one page for each calendar day of the active semester, for the user
 * passed under "appUser" or, without arguments, the default user. onCreateView only finds the
 * pager and tab strip. onActivityCreated resolves the user and semester, attaches the adapter and
 * jumps to today's page. All of that happens only when an active semester exists. The adapter
 * turns a page position into a date by adding that many days to the semester start, and builds the
 * page and tab title from that date.
 */
package hk.ralteto.schoolinkdev.fragments.course.user;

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
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import org.joda.time.DateTime;

public class SPCoursePagerFragment extends BaseFragment {

    private ViewPager pager;
    private CenterablePageSlidingTabStrip tabs;
    private CourseTimetablePageAdapter pageAdapter;

    public AppUser user;
    public CourseSemesters semester;
    /**
     * Copied from the active semester in onActivityCreated; the adapter's page count and its
     * position-to-date mapping both read these two fields.
     */
    public String startDate;
    public String endDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_attendance_pager, null);
        pager = (ViewPager) v.findViewById(R.id.pager);
        tabs = (CenterablePageSlidingTabStrip) v.findViewById(R.id.tabs);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            user = (AppUser) getArguments().getSerializable("appUser");
        } else {
            user = AppUser.getDefaultUser();
        }
        semester = CourseSemesters.getActiveSemester();
        if (semester != null) {
            startDate = semester.startDate;
            endDate = semester.endDate;

            pageAdapter = new CourseTimetablePageAdapter(getChildFragmentManager());
            pager.setAdapter(pageAdapter);
            tabs.setViewPager(pager);

            // Uses the same date-difference measure as getCount, so the index is today's page
            // position. ViewPager clamps an index outside 0..count-1, so before or after the
            // semester the pager opens on the first or last day.
            int index = DateTimeHelper.getDateDiff(startDate, new DateTime().toString("yyyy-MM-dd"));
            pager.setCurrentItem(index);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Viewing your own timetable gives the plain title; viewing another user's appends that
        // user's name.
        if (AppUser.getDefaultUser().userID == user.userID) {
            setTitle(R.string.course_timetable);
        } else {
            setTitle(getString(R.string.course_timetable) + " - " + user.getName());
        }
    }

    private class CourseTimetablePageAdapter extends FragmentStatePagerAdapter {
        public CourseTimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position p is the semester start plus p days; position 0 is the start date itself.
            DateTime date = new DateTime(startDate);
            return SPCourseTimetableFragment.newInstance(date.plusDays(position).toString("yyyy-MM-dd"), user.userID);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            DateTime date = new DateTime(startDate);
            SemesterCalendars calendar = SemesterCalendars.findCalendar(date.plusDays(position).toString("yyyy-MM-dd"));
            TimetableDays timetableDay = null;
            if (calendar != null) {
                timetableDay = TimetableDays.findTimetableDays(Integer.parseInt(calendar.timetableID), Integer.parseInt(calendar.dayID));
            }
            // A date with no semester calendar entry is labelled "Holiday"; otherwise the tab
            // shows the timetable day's name after the formatted date.
            String dayName = calendar == null ? "Holiday" : timetableDay.dayName;
            return date.plusDays(position).toString(DateTimeHelper.getCourseDateFormatter()) + " " + dayName;
        }
        @Override
        public int getCount() {
            // The count includes both ends, so a semester whose start and end dates are equal
            // still gets one page.
            return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
        }
    }

}
