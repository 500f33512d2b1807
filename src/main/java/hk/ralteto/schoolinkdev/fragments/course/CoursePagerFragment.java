/*
 * Pages through the active semester one day at a time. Each page holds a timetable fragment for
 * its date, and its tab shows the date in the course format. The semester's start and end dates,
 * read in onActivityCreated, drive both the adapter's count and each page's date, so they are set
 * before the adapter is attached. With no active semester nothing is attached and the pager stays
 * empty.
 */
package hk.ralteto.schoolinkdev.fragments.course;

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
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import org.joda.time.DateTime;

public class CoursePagerFragment extends BaseFragment
{
	private CourseTimetablePageAdapter		pageAdapter;
	private ViewPager						pager;
	private CenterablePageSlidingTabStrip	tabStrip;
	public CourseSemesters					semester;
	public String							startDate, endDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_course_pager, null);

		pager = (ViewPager) view.findViewById(R.id.pager);
		tabStrip = (CenterablePageSlidingTabStrip) view.findViewById(R.id.tabs);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		semester = CourseSemesters.getActiveSemester();
		if (semester != null)
		{
			startDate = semester.startDate;
			endDate = semester.endDate;

			pageAdapter = new CourseTimetablePageAdapter(getChildFragmentManager());
			pager.setAdapter(pageAdapter);
			// The tab strip is bound after the pager has its adapter, so it can read the page
			// count and titles.
			tabStrip.setViewPager(pager);
			// Open on today's page
			pager.setCurrentItem(DateTimeHelper.getDateDiff(startDate, new DateTime().toString("yyyy-MM-dd")));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setTitle(R.string.menu_course);
	}

	// One page per day of the active semester
	private class CourseTimetablePageAdapter extends FragmentStatePagerAdapter
	{
		public CourseTimetablePageAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// The page position is the day offset from the start date: position 0 is the start
			// date, and position 3 is three days later.
			return CourseTimetableFragment.newInstance(new DateTime(startDate).plusDays(position).toString("yyyy-MM-dd"));
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// The tab title uses the same offset as getItem, so each tab matches its page's date.
			return new DateTime(startDate).plusDays(position).toString(DateTimeHelper.getCourseDateFormatter());
		}

		@Override
		public int getCount()
		{
			// Adding one gives the end date its own page, so a difference of 6 days gives 7 pages.
			return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
		}
	}
}
