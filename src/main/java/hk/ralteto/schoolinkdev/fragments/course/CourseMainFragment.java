/*
 * Builds the course section's entry menu for one user and opens the screen each row leads to. The
 * user comes from the arguments, either looked up by ID or passed as a serialized object, or is
 * the default user when there are no arguments. After activity creation it fetches the active
 * semester and then all courses. The second fetch runs whether the first succeeds or fails, and
 * only then is the list filled on the UI thread. The rows and their targets depend on whether the
 * user can mark attendance and whether the customer has the course-activity module.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCoursePagerFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.util.ArrayList;

public class CourseMainFragment extends BaseCommonListFragment
{
	private AppUser			user;
	private ArrayList<String>	menuItems;

	/**
	 * These are the fixed positions of the first three rows. The activities row is matched by its
	 * label instead.
	 */
	private final int timetableIndex = 0, reportIndex = 1, mentorIndex = 2;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getArguments() != null)
		{
			// When both keys are present, userID is used rather than appUser.
			if (getArguments().containsKey("userID"))
				user = AppUser.findUser(getArguments().getInt("userID"));
			else if (getArguments().containsKey("appUser")) user = (AppUser) getArguments().getSerializable("appUser");
		}
		else user = AppUser.getDefaultUser();

		menuItems = new ArrayList<>();

		showProgress(false);
		fetchAccessInfo();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The plain title is used when the viewed user is the default user. Otherwise " - " and
		// the user's name are appended.
		if (AppUser.getDefaultUser().userID == user.userID) setTitle(R.string.menu_course);
		else setTitle(getString(R.string.menu_course) + " - " + user.getName());

	}

	private void fetchAccessInfo()
	{
		AppManager.fetchActiveSemester(new AppManager.CompletionCallback()
		{
			@Override
			public void onFailure()
			{
				// The menu is still built when the semester fetch fails.
				fetchMenuState();
			}

			@Override
			public void onSuccess()
			{
				fetchMenuState();
			}
		});
	}

	private void fetchMenuState()
	{
		AppManager.fetchAllCourses(new AppManager.CompletionCallback()
		{
			@Override
			public void onFailure()
			{
				hideProgress();
				buildMenu();
			}

			@Override
			public void onSuccess()
			{
				hideProgress();
				buildMenu();
			}
		});
	}

	/**
	 * Users who cannot mark attendance get two rows. Other users also get the mentor row and, when
	 * the customer has the module, the activities row, for up to four.
	 */
	private void buildMenu()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Skipped when the fragment is no longer attached, since getString and the adapter
				// both need the activity.
				if (getActivity() != null)
				{
					CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(application);
					menuItems.add(getString(R.string.course_timetable));
					// This second row sits at reportIndex, so tapping it opens a report screen.
					menuItems.add(getString(R.string.course_attendance));
					if (user.canMarkAttendance())
					{
						menuItems.add(getString(R.string.course_mentor));
						if (customerInfo.hasCourseActivityModule()) menuItems.add(getString(R.string.course_activities));
					}
					listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Each row opens the staff screen when the user can mark attendance. Otherwise it opens
		// the per-user screen, with the user passed under the key appUser.
		if (position == timetableIndex)
		{
			if (user.canMarkAttendance())
			{
				CoursePagerFragment pagerFragment = new CoursePagerFragment();
				pushFragment(pagerFragment);
			}
			else
			{
				SPCoursePagerFragment pagerFragment = new SPCoursePagerFragment();
				Bundle args = new Bundle();
				args.putSerializable("appUser", user);
				pagerFragment.setArguments(args);
				pushFragment(pagerFragment);
			}
		}
		else if (position == reportIndex)
		{
			if (user.canMarkAttendance())
			{
				TeacherCourseReportMainFragment pagerFragment = new TeacherCourseReportMainFragment();
				pushFragment(pagerFragment);
			}
			else
			{
				CourseReportMainFragment pagerFragment = new CourseReportMainFragment();
				Bundle args = new Bundle();
				args.putSerializable("appUser", user);
				pagerFragment.setArguments(args);
				pushFragment(pagerFragment);
			}

		}
		else if (position == mentorIndex)
		{
			if (user.canMarkAttendance())
			{
				// Mentor groups open for the default user, not for the user whose menu is shown.
				MentorGroupSelectionFragment pagerFragment = MentorGroupSelectionFragment.newInstance(AppUser.getDefaultUser());
				pushFragment(pagerFragment);
			}
		}
		else if (menuItems.get(position).equals(getString(R.string.course_activities)))
		{
			pushFragment(new CourseActivityAttendanceFragment());
		}


	}
}
