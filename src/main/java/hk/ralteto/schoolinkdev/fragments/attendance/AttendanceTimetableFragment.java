/*
 * Lists the default user's lessons for one date, taken from the fragment arguments, and opens a
 * marking screen for the tapped lesson. newInstance stores the date, and onActivityCreated reads
 * it and starts loadLessons. The request callback sets the shared lessons field, set to null on
 * any failure, and then calls showTimetable. showTimetable installs a fresh adapter that reads
 * that field for its count and rows.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

import okhttp3.FormBody;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AttendanceTimetableFragment extends BaseListFragment
{
	private String calendarDate;
	private AppUser user;
	/**
	 * Lessons from the last successful response; null before any load finishes and after any
	 * failed one.
	 */
	private JsonArray lessons;
	private DateTimeFormatter timeFormatter;
	private DateTimeFormatter shortTimeFormatter;

	/**
	 * Holds a row's three views in its tag so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder
	{
		TextView titleView;
		TextView subtitleView;
		ImageView arrowView;
	}

	private class TimetableAdapter extends BaseAdapter
	{
		public int getCount()
		{
			// No load has finished or the last one failed, so the list shows no rows.
			if (lessons == null)
				return 0;
			
			return lessons.size();
		}

		public Object getItem(int position)
		{
			return lessons.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// A new row is inflated and its holder stored in the tag; a recycled row reuses the
			// holder already stored there.
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_attendance_timetable, parent, false);

				holder = new ViewHolder();
				holder.titleView = (TextView)convertView.findViewById(android.R.id.text1);
				holder.subtitleView = (TextView)convertView.findViewById(android.R.id.text2);
				holder.arrowView = (ImageView)convertView.findViewById(R.id.arrow);

				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();

			UIHelpers.setArrowStyle(holder.arrowView, getContext());

			JsonElement e = (JsonElement)getItem(position);
			JsonObject lesson = e.getAsJsonObject();
			
			// Each lesson needs a period object with name, startTime and endTime plus its own
			// name; period "P1" from "08:30" to "09:10" gives the title "P1\n08:30 - 09:10".
			JsonObject period = lesson.get("period").getAsJsonObject();
			String periodName = period.get("name").getAsString();
			String starTime = period.get("startTime").getAsString();
			String endTime = period.get("endTime").getAsString();
			
			holder.titleView.setText(periodName + "\n" + starTime + " - " + endTime);
			holder.subtitleView.setText(lesson.get("name").getAsString());
			
			return convertView;
		}

	}

	public AttendanceTimetableFragment()
	{
		super();
	}

	/**
	 * The date is kept in the arguments bundle, so onActivityCreated can read it even when the
	 * fragment is recreated.
	 */
	public static AttendanceTimetableFragment newInstance(String calendarDate)
	{
		Bundle args = new Bundle();
		args.putString("calendarDate", calendarDate);

		AttendanceTimetableFragment fragment = new AttendanceTimetableFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_course_timetable, null);
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Arguments must have been set through newInstance; the date string is sent to the server
		// unchanged.
		calendarDate = getArguments().getString("calendarDate");
		timeFormatter = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
		shortTimeFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);

		user = AppUser.getDefaultUser();

		loadLessons();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.setTitle(R.string.attendance_menu_teaching_classes);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// The lesson's "get" object is passed to the marking screen; rows exist only while lessons
		// is non-null, so a tap always finds the array.
		JsonObject klass = lessons.get(position).getAsJsonObject().get("get").getAsJsonObject();
		pushFragment(AttendanceMarkingFragment.newInstance(klass));
	}

	public void loadLessons()
	{
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(user.userID));
		builder.add("date", calendarDate);

		// The user ID and date are posted as form fields, and both callbacks end in showTimetable
		// so the list reflects the outcome either way.
		APIHttpClient.post("/api/getLessonsList", builder.build(), new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int responseCode, Exception e)
			{
			
				lessons = null;
				showTimetable();
			}
			
			@Override
			public void onGetData(int responseCode, Object data)
			{
				handleLessonsResponse(responseCode, (JsonObject)data);
			}

			public void handleLessonsResponse(int responseCode, JsonObject response)
			{				
				if (responseCode == 200 && response != null)
				{
					// The body must hold a boolean success field, and when it is true, data must
					// be an array.
					if (response.get("success").getAsBoolean())
						lessons = response.get("data").getAsJsonArray();
					else
						lessons = null;
				}
				else
					lessons = null;

				showTimetable();
			}
		});
	}

	public void showTimetable()
	{
		// The adapter is set on the UI thread; a new one is built on each call so the list
		// re-reads the current lessons.
		runOnUiThread(new Runnable() {

			public void run()
			{
				setListAdapter(new TimetableAdapter());
			}
			
		});
	}
}
