/*
 * Shows one attendance timetable page per day of the current school year, with a tab strip of
 * dates. onActivityCreated works out the year's first and last day, attaches an adapter that
 * builds a timetable fragment for the date at each position, and opens on today's page. startDate
 * and endDate must be set before the adapter is attached, because every adapter method derives its
 * date from them.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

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
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import java.util.Calendar;

import org.joda.time.DateTime;

public class AttendancePagerFragment extends BaseFragment {

    public String startDate, endDate;

    private TimetablePageAdapter pageAdapter;
    private ViewPager pager;
    private CenterablePageSlidingTabStrip tabStrip;

    /**
     * Position n maps to startDate plus n days; as a state adapter it keeps fragments only for
     * nearby pages and saves the state of the others.
     */
    private class TimetablePageAdapter extends FragmentStatePagerAdapter {

        public TimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            DateTime date = new DateTime(startDate).plusDays(position);

            // The page's date is passed as yyyy-MM-dd, so position 0 passes the start date itself.
            return AttendanceTimetableFragment.newInstance(date.toString("yyyy-MM-dd"));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            DateTime date = new DateTime(startDate).plusDays(position);
            return date.toString(DateTimeHelper.getCourseDateFormatter());
        }

        @Override
        public int getCount() {
            // The date difference plus one, so the end date has a page too.
            return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendance_pager, null);

        pager = (ViewPager) view.findViewById(R.id.pager);
        tabStrip = (CenterablePageSlidingTabStrip) view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);

        // The school year runs from 1 September to 31 August
        int startYear = month < 9 ? year - 1 : year;
        // When the month is 3 the school year began the previous September; when it is 10 it began
        // this September.
        startDate = String.format("%d-%02d-%02d", startYear, 9, 1);

        // The same rule in reverse: from September on, the year ends next August, and before
        // September it ends this August.
        int endYear = month >= 9 ? year + 1 : year;
        endDate = String.format("%d-%02d-%02d", endYear, 8, 31);

        pageAdapter = new TimetablePageAdapter(getChildFragmentManager());
        pager.setAdapter(pageAdapter);

        tabStrip.setViewPager(pager);

        DateTime today = new DateTime();
        // Today's distance in days from the start date is its page index, so the day after the
        // start date is page 1.
        int position = DateTimeHelper.getDateDiff(startDate, today.toString("yyyy-MM-dd"));
        pager.setCurrentItem(position);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_teaching_classes);
    }
}
