/*
 * Shows the periods of one semester calendar day as a list, with normal periods tappable and all
 * other periods greyed out. onActivityCreated resolves the calendar from the "calendarDate"
 * argument and calls reloadTimetable. reloadTimetable rebuilds periods and the position-aligned
 * scheduleIds, sets an adapter at once, then fetches schedule JSON for the IDs it found. When
 * results arrive it sets a fresh adapter on the UI thread. The adapter and onListItemClick both
 * read scheduleJsonByKey with "map_" plus the ID at the same position, so periods and scheduleIds
 * must keep the same length and order.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Timetable Listview Fragment
 */
public class CourseTimetableFragment extends BaseListFragment {

    /**
     * Calendar entry for the shown day; null when findCalendar matches nothing, which makes
     * getCount return 0 and skips the fetch.
     */
    private SemesterCalendars calendar;

    private Timetables timetable;
    /**
     * Parses the stored "HH:mm:ss" period times; shortTimeFormatter prints them back as "HH:mm",
     * so "08:15:00" shows as "08:15".
     */
    private DateTimeFormatter timeFormatter;
    private DateTimeFormatter shortTimeFormatter;

    /**
     * Course schedule IDs of the day's periods by list position, used to build "map_" keys; a
     * period with no schedule holds null, so its key matches nothing. The IDs found are sent in one
     * fetch.
     */
    private ArrayList<Integer> scheduleIds;
    // schedule JSON keyed by "map_" + courseScheduleID
    private HashMap<String, JsonObject> scheduleJsonByKey;
    /**
     * Periods of the day, or null when there is no calendar or timetable; index i lines up with
     * scheduleIds index i.
     */
    private List<TimetablePeriods> periods;

    /**
     * The date is stored under "calendarDate", the key onActivityCreated reads back.
     */
    public static CourseTimetableFragment newInstance(String calendarDate) {
        Bundle args = new Bundle();
        args.putString("calendarDate", calendarDate);

        CourseTimetableFragment newFragment = new CourseTimetableFragment();
        newFragment.setArguments(args);

        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_timetable, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String calDate = getArguments().getString("calendarDate");
        calendar = SemesterCalendars.findCalendar(calDate);

        timeFormatter = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        shortTimeFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);

        // These must exist before reloadTimetable, which clears and fills scheduleIds and reads
        // scheduleJsonByKey.
        scheduleIds = new ArrayList<>();
        scheduleJsonByKey = new HashMap<>();

        reloadTimetable();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // No bounds check is needed because the list only has rows when periods is non-null.
        if (AppUser.getDefaultUser().canMarkAttendance()
                && periods.get(position).periodType.equals("normal")) {

            // A period with no schedule gives "map_null", which is never put in the map, so
            // tapping it does nothing.
            String key = "map_" + scheduleIds.get(position);

            // A tap made before the fetch returns also does nothing, because the key is not yet in
            // the map.
            if (scheduleJsonByKey.containsKey(key)) {
                JsonObject courseSchedule = scheduleJsonByKey.get(key);
                // markAllowed from the fetched JSON decides between opening attendance taking and
                // showing the time-limit dialog.
                if (courseSchedule.get("markAllowed").getAsBoolean()) {
                    pushFragment(CourseAttendanceFragment.newInstance(APIHttpClient.parseObject(courseSchedule, CourseScheduleMap.class), calendar));
                    setTitle(R.string.menu_course);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Error");
                    builder.setMessage("Attendance time limit exceed. Selected Period attendance taking had been disabled");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            }
        }
    }

    public void reloadTimetable() {
        // Only the IDs are cleared; entries in scheduleJsonByKey from earlier loads stay and are
        // overwritten by key when fetched again.
        scheduleIds.clear();

        if (calendar != null) {
            timetable = Timetables.findTimetables(calendar.calendarDate);
            if (timetable != null) {
                // timetableID and dayID are strings on the calendar and go through
                // Integer.parseInt, so a non-numeric value throws NumberFormatException.
                TimetableDays days = TimetableDays.findTimetableDays(
                        Integer.parseInt(calendar.timetableID),
                        Integer.parseInt(calendar.dayID));

                periods = TimetablePeriods.findPeriods(days.dayID);
                for (int i = 0; i < periods.size(); i++) {
                    CourseSchedules schedule = CourseSchedules.findSchedule(timetable, periods.get(i), days.dayID);
                    // Periods with no matching schedule keep their position with a null ID.
                    scheduleIds.add(schedule != null ? Integer.valueOf(schedule.courseScheduleID) : null);
                }
            } else {
                periods = null;
            }

        } else {
            periods = null;
        }

        // The list is shown straight away, with "-" subtitles on normal periods, before any
        // schedule JSON has arrived.
        setListAdapter(new CourseTimetableAdapter());

        // Schedule IDs are copied and the nulls dropped, so [12, null, 15] becomes [12, 15], and
        // only real IDs are fetched.
        List<Integer> foundIds = new ArrayList<>(scheduleIds);
        foundIds.removeAll(Collections.singleton(null));
        if (foundIds.size() > 0) {
            AppUser defaultUser = AppUser.getDefaultUser();
            // Without a default user nothing is fetched, and the rows keep their "-" subtitles.
            if (defaultUser == null) {
                return;
            }

            AppManager.fetchCourseSchedules(defaultUser.userID, foundIds,
                    Integer.parseInt(calendar.calendarID),
                    new AppManager.GetJsonCallback() {

                        @Override
                        public void onResult(JsonElement json) {
                            // A null or empty result leaves the current adapter and subtitles
                            // unchanged.
                            if (json != null && json.getAsJsonArray().size() > 0) {
                                JsonArray data = json.getAsJsonArray();
                                for (int i = 0; i < data.size(); i++) {
                                    JsonObject jsonObject = data.get(i).getAsJsonObject();
                                    // The key is built the same way as in getView and
                                    // onListItemClick, so each fetched object lands on every
                                    // position with that ID.
                                    String key = "map_" + jsonObject.get("courseScheduleID").getAsInt();

                                    scheduleJsonByKey.put(key, jsonObject);
                                }

                                // A new adapter is set through runOnUiThread so the list rebinds
                                // on the UI thread with the fetched data.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        setListAdapter(new CourseTimetableAdapter());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
        }
    }

    private class CourseTimetableAdapter extends BaseAdapter {
        public CourseTimetableAdapter() {
        }

        @Override
        public int getCount() {
            // A null calendar also means periods was set to null; this check alone already returns
            // 0.
            if (calendar == null) return 0;

            return (periods != null) ? periods.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return periods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the ID, since periods carry no ID used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when none is given, and its views are
            // cached in a ViewHolder tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_course_timetable, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitle = (TextView) convertView.findViewById(android.R.id.text2);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UIHelpers.setArrowStyle(holder.arrow, getContext());

            TimetablePeriods period = (TimetablePeriods) getItem(position);
            String key = "map_" + scheduleIds.get(position);
            // parseDateTime throws if a stored time does not match "HH:mm:ss".
            DateTime startTime = timeFormatter.parseDateTime(period.startTime);
            DateTime endTime = timeFormatter.parseDateTime(period.endTime);

            holder.title.setText(period.periodName + "\n" + startTime.toString(shortTimeFormatter) + " - " + endTime.toString(shortTimeFormatter));

            // Both branches set the arrow, text color and background, because a recycled row may
            // come from the other kind of period.
            if (period.periodType.equals("normal")) {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.title.setTextColor(0xff000000);
                convertView.setBackgroundResource(R.drawable.listitem_background);
                if (scheduleJsonByKey.containsKey(key)) {
                    JsonObject scheduleJObject = scheduleJsonByKey.get(key);
                    // The subtitle shows the course group name and the room name on two lines,
                    // read from nested JSON objects.
                    String course = scheduleJObject.get("courseGroup").getAsJsonObject().get("courseGroupName").getAsString();
                    String room = scheduleJObject.get("room").getAsJsonObject().get("roomName").getAsString();
                    holder.subtitle.setText(course + "\n" + room);
                } else {
                    holder.subtitle.setText("-");
                }
            } else {
                holder.arrow.setVisibility(View.GONE);
                holder.title.setTextColor(0xff888888);
                holder.subtitle.setText("");
                convertView.setBackgroundColor(0xffebebeb);
            }

            return convertView;
        }
    }

    /**
     * Holds the views found in a row so that recycled rows skip the findViewById calls.
     */
    static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView arrow;
    }
}
