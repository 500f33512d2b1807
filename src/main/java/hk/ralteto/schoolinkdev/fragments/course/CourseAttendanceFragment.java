/*
 * Lets a teacher view and edit attendance for one scheduled course session on one calendar date,
 * shown as a grid. The session map and the date arrive as arguments, and onActivityCreated
 * resolves them, builds the title and calls loadAttendances. That call fetches JSON, parses each
 * element into a CourseAttendances and, on the UI thread, attaches a new AttendanceGridAdapter
 * over the shared list. Taps on a grid cell and the three mark-all buttons change flags in that
 * same list in place, then refresh the adapter and the counts line. The save menu item sends the
 * whole list and reloads it whether saving succeeds or fails.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class CourseAttendanceFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{

	private SemesterCalendars	semesterCalendar;
	private CourseSchedules		courseSchedules;
	private CourseScheduleMap	courseScheduleMap;
	/**
	 * Entries from the last non-empty fetch. The grid adapter, the stats line and saving all read
	 * this one list, so flag edits made through the grid are what gets saved. It stays null until
	 * a load returns at least one entry.
	 */
	private List<CourseAttendances> attendances;

	private TextView			titleView, statView, totalView;
	private LinearLayout		normalButton, lateButton, absentButton;
	private GridView attendanceGrid;
	private AttendanceGridAdapter gridAdapter;

	/**
	 * Only the calendar's date string goes into the arguments, and onActivityCreated looks the
	 * calendar up again by that date. The schedule map is stored whole as a Serializable.
	 */
	public static CourseAttendanceFragment newInstance(CourseScheduleMap courseScheduleMap, SemesterCalendars calendar)
	{
		Bundle args = new Bundle();
		args.putString("calendarDate", calendar.calendarDate);
		args.putSerializable("courseScheduleMap", courseScheduleMap);
		CourseAttendanceFragment fragment = new CourseAttendanceFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_course_attendance, container, false);

		titleView = (TextView) view.findViewById(R.id.attendanceTitle);
		statView = (TextView) view.findViewById(R.id.attendanceStat);
		totalView = (TextView) view.findViewById(R.id.totalCount);
		attendanceGrid = (GridView) view.findViewById(R.id.attendanceGrid);
		attendanceGrid.setOnItemClickListener(this);

		normalButton = (LinearLayout) view.findViewById(R.id.normalButton);
		normalButton.setOnClickListener(this);
		lateButton = (LinearLayout) view.findViewById(R.id.lateButton);
		lateButton.setOnClickListener(this);
		absentButton = (LinearLayout) view.findViewById(R.id.absentButton);
		absentButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// Both values come from the arguments, which Android keeps with the fragment, so they are
		// rebuilt the same way after recreation.
		semesterCalendar = SemesterCalendars.findCalendar(getArguments().getString("calendarDate"));
		courseScheduleMap = (CourseScheduleMap) getArguments().getSerializable("courseScheduleMap");

		// If either value is missing, no title is set and nothing is fetched, so the grid stays
		// empty and the list stays null.
		if (courseScheduleMap != null && semesterCalendar != null)
		{
			courseSchedules = CourseSchedules.findSchedule(courseScheduleMap.courseScheduleID);
			setTitle(courseScheduleMap.getCourseGroup().courseGroupName);
			// The header joins the date display, the period name and the room name with " - "
			// between them.
			titleView.setText(semesterCalendar.calendarDateDisplay() + " - " + courseSchedules.getCoursePeriod().periodName + " - " + courseScheduleMap.getCourseRooms().roomName);
			loadAttendances();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Cycles the tapped entry: normal -> late -> absent -> normal
		CourseAttendances attendance = attendances.get(position);
		// Disabled entries keep their flag, yet the adapter refresh and stats update below still
		// run. Any flag that is neither normal nor late goes back to normal.
		if (!attendance.isDisabled())
		if (attendance.isNormal())
			attendance.attendanceFlag = CourseAttendances.ATT_FLAG_LATE;
		else if (attendance.isLate())
			attendance.attendanceFlag = CourseAttendances.ATT_FLAG_ABSENT;
		else attendance.attendanceFlag = CourseAttendances.ATT_FLAG_NORMAL;

		// Flags are changed in the list the adapter was built over, so a data-set notification is
		// enough to redraw the cells.
		gridAdapter.notifyDataSetChanged();
		updateStats();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.attendance_grid, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Nothing is saved before a list has loaded.
		if (item.getItemId() == R.id.save_attendance && attendances != null)
		{
			// Both callbacks hide the progress indicator before showing their dialog.
			showProgress();
			AppManager.saveCourseAttendances(courseScheduleMap, semesterCalendar, attendances, new AppManager.CompletionCallback()
			{
				@Override
				public void onFailure()
				{
					hideProgress();
					UIHelpers.showMessageDialog(getActivity(), R.string.course_save_failed_title, R.string.course_save_failed_message, null);
					// Reloading replaces the local list with the server's copy when it returns
					// entries, so unsaved edits are dropped.
					loadAttendances();
				}

				@Override
				public void onSuccess()
				{
					hideProgress();
					UIHelpers.showMessageDialog(getActivity(), R.string.course_saved_title, R.string.course_saved_message, null);
					loadAttendances();
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		// Each button only opens a confirmation dialog, and no flag changes until the user
		// confirms.
		if (v.getId() == R.id.normalButton)
			confirmMarkAllNormal();
		else if (v.getId() == R.id.lateButton)
			confirmMarkAllLate();
		else if (v.getId() == R.id.absentButton)
			confirmMarkAllAbsent();
	}

	public void loadAttendances()
	{
		showProgress();
		AppManager.fetchCourseAttendances(courseScheduleMap, semesterCalendar, new AppManager.GetJsonCallback()
		{
			@Override
			public void onError(Exception error)
			{
				hideProgress();
			}

			@Override
			public void onResult(JsonElement result)
			{
				// A null or empty result leaves the previous list and adapter in place. Only a
				// non-empty array replaces them.
				if (result != null)
				{
					JsonArray userArray = result.getAsJsonArray();
					if (userArray.size() > 0)
					{
						// A new list replaces the field, and the adapter is rebuilt over it below.
						attendances = new ArrayList<>();
						for (int i = 0; i < userArray.size(); i++)
						{
							CourseAttendances item = APIHttpClient.parseObject(userArray.get(i).getAsJsonObject(), CourseAttendances.class);
							attendances.add(item);
						}
						// Views are touched only inside this posted runnable, which runs on the UI
						// thread.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// For example, 30 parsed entries give the total label, then ": 30
								// ", then the students label.
								totalView.setText(getString(R.string.attendance_total) + ": " + attendances.size() + " " + getString(R.string.attendance_students));
								gridAdapter = new AttendanceGridAdapter(getActivity(), LayoutInflater.from(getActivity()), attendances);
								attendanceGrid.setAdapter(gridAdapter);
								updateStats();
							}
						});
					}
				}
				// Progress is hidden right after the runnable is posted, possibly before the grid
				// is built. It is also hidden on null or empty results.
				hideProgress();
			}
		});
	}

	/**
	 * Counts each entry into at most one bucket by checking normal, then late, then absent.
	 * Entries that match none are not counted, so the three numbers can sum to less than the
	 * total. Every caller here runs only after a load has set the list.
	 */
	public void updateStats()
	{
		int normalCount = 0, lateCount = 0, absentCount = 0;
		for (int i = 0; i < attendances.size(); i++)
		{
			CourseAttendances attendance = attendances.get(i);
			if (attendance.isNormal()) normalCount++;
			else if (attendance.isLate()) lateCount++;
			else if (attendance.isAbsent()) absentCount++;
		}

		// For example, 20 normal, 3 late and 2 absent give the normal label and 20, the late label
		// and 3, then the absent label and 2, separated by spaces.
		statView.setText(String.format("%s: %d %s: %d %s: %d", getString(R.string.attendance_normal), normalCount, getString(R.string.attendance_late), lateCount, getString(R.string.attendance_absent), absentCount));
	}

	/**
	 * Does nothing before a completed load, since it uses both the list and the adapter. Disabled
	 * entries are skipped, as with single taps.
	 */
	public void setAllFlags(int status)
	{
		if (gridAdapter == null) return;
		for (int i = 0; i < attendances.size(); i++)
		{
			CourseAttendances attendance = attendances.get(i);
			if (!attendance.isDisabled())
				attendance.attendanceFlag = status;
		}
		gridAdapter.notifyDataSetChanged();
		updateStats();
	}

	/**
	 * The list changes only when the dialog runs the confirm runnable. The dialog title and
	 * message are fixed English text, not string resources.
	 */
	public void confirmMarkAllNormal()
	{
		UIHelpers.showConfirmDialog(getActivity(), "Mark all as Normal?", "It will mark all as Normal.", new Runnable()
		{
			@Override
			public void run()
			{
				setAllFlags(CourseAttendances.ATT_FLAG_NORMAL);
			}
		});
	}

	public void confirmMarkAllLate()
	{
		UIHelpers.showConfirmDialog(getActivity(), "Mark all as Late?", "It will mark all as Late.", new Runnable()
		{
			@Override
			public void run()
			{
				setAllFlags(CourseAttendances.ATT_FLAG_LATE);
			}
		});
	}

	public void confirmMarkAllAbsent()
	{
		UIHelpers.showConfirmDialog(getActivity(), "Mark all as Absent?", "It will mark all as Absent.", new Runnable()
		{
			@Override
			public void run()
			{
				setAllFlags(CourseAttendances.ATT_FLAG_ABSENT);
			}
		});
	}
}
