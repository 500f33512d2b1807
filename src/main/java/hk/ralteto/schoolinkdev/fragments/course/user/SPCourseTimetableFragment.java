/*
 * Shows one day's timetable for one user: a row per period of that date's timetable day, with its
 * time span, course, room and attendance mark, plus the day's check-in and check-out times in a
 * bar above. newInstance stores the date and user ID as arguments. loadTimetable resolves the
 * calendar entry, timetable and periods, and builds periodIds in step with periods. It then starts
 * two fetches, attendance per course schedule and check-in records, whose results fill two
 * string-keyed caches before the adapter is rebuilt on the UI thread for getView to read. The
 * caches are never cleared, so entries from earlier loads stay until overwritten.
 */
package hk.ralteto.schoolinkdev.fragments.course.user;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CheckInRecords;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SPCourseTimetableFragment extends BaseFragment {

    /**
     * calendarDate is looked up with SemesterCalendars.findCalendar and is also the date that
     * check-in records are matched against; userID selects whose schedules and records are
     * fetched.
     */
    public static SPCourseTimetableFragment newInstance(String calendarDate, int userID) {
        Bundle args = new Bundle();
        args.putString("calendarDate", calendarDate);
        args.putInt("userID", userID);
        SPCourseTimetableFragment f = new SPCourseTimetableFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Null when the date has no calendar entry; the adapter then shows no rows and no fetch
     * starts.
     */
    private SemesterCalendars calendar;
    private Timetables timetable;
    /**
     * Null when there is no calendar entry or no timetable for the date; otherwise it holds the
     * day's periods in list order.
     */
    private List<TimetablePeriods> periods;
    private DateTimeFormatter timeFormatter;
    private DateTimeFormatter shortTimeFormatter;

    private ListView listView;

    private TextView checkInTimeView;
    private TextView checkOutTimeView;
    private LinearLayout timeBar;

    // the course schedule ID of each period by list position, null where the period has none
    private ArrayList<Integer> periodIds;

    private View rootView;

    /**
     * attendanceCache maps "map_" plus a courseScheduleID to the raw JSON object from
     * fetchCourseSchedules; checkInCache maps "key_" plus a record's checkInDate to that record.
     */
    private HashMap<String, JsonObject> attendanceCache;
    private HashMap<String, CheckInRecords> checkInCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_course_attendance_timetable, null);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        checkInTimeView = (TextView) rootView.findViewById(R.id.tv_timeToSchoolData);
        checkOutTimeView = (TextView) rootView.findViewById(R.id.tv_timeToLeaveData);
        timeBar = (LinearLayout) rootView.findViewById(R.id.ll_viewbar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String calendarDate = getArguments().getString("calendarDate");
        calendar = SemesterCalendars.findCalendar(calendarDate);
        // Period times are parsed with seconds and shown without them, so "08:30:00" is displayed
        // as "08:30".
        timeFormatter = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        shortTimeFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);
        periodIds = new ArrayList<>();

        attendanceCache = new HashMap<>();
        checkInCache = new HashMap<>();

        listView.setClickable(false);

        loadTimetable();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display loadTimetable runs twice, once from onActivityCreated and again here,
        // so both fetches are repeated on every resume.
        listView.setAdapter(new CourseTimetableAdapter());
        loadTimetable();
    }

    public void loadTimetable() {
        // Cleared first so that periodIds stays index-aligned with periods; getView looks it up by
        // list position.
        periodIds.clear();
        if (calendar != null) {
            timetable = Timetables.findTimetables(calendar.calendarDate);
            if (timetable != null) {
                TimetableDays timetableDays = TimetableDays.findTimetableDays(Integer.parseInt(calendar.timetableID), Integer.parseInt(calendar.dayID));
                periods = TimetablePeriods.findPeriods(timetableDays.dayID);
                // periodIds gets one entry, in period order, for each period; null when the period
                // has no course schedule on this day.
                for (int i=0; i<periods.size(); i++) {
                    CourseSchedules courseSchedules = CourseSchedules.findSchedule(timetable, periods.get(i), timetableDays.dayID);
                    periodIds.add(courseSchedules != null ? Integer.valueOf(courseSchedules.courseScheduleID) : null);
                }
            } else {
                periods = null;
            }
        } else {
            periods = null;
        }
        // Set right away so rows appear with "-" placeholders before either response arrives.
        listView.setAdapter(new CourseTimetableAdapter());

        // Copies the list and drops every null so only real schedule IDs are sent; for example
        // [12, null, 15] becomes [12, 15]. With no IDs left, neither fetch runs and the check-in
        // bar keeps its current text.
        List<Integer> foundIds = new ArrayList<>(periodIds);
        foundIds.removeAll(Collections.singleton(null));
        if (foundIds.size() > 0) {
            int userID = getArguments().getInt("userID");
            AppManager.fetchCourseSchedules(userID, foundIds, Integer.parseInt(calendar.calendarID), new AppManager.GetJsonCallback() {
                @Override
                public void onResult(JsonElement jsonElement) {
                    // A null or empty response leaves the cache and list untouched, and onError
                    // ignores failures.
                    if (jsonElement != null && jsonElement.getAsJsonArray().size() > 0) {
                        JsonArray attendanceArray = jsonElement.getAsJsonArray();
                        for (int i=0; i<attendanceArray.size(); i++) {
                            JsonObject attendanceObj = attendanceArray.get(i).getAsJsonObject();
                            // The key format must match the one getView builds from periodIds, or
                            // the row will never find its data.
                            String key = "map_" + attendanceObj.get("courseScheduleID").getAsInt();
                            attendanceCache.put(key, attendanceObj);
                        }
                        // Posted to the UI thread because the list view may only be changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setAdapter(new CourseTimetableAdapter());
                            }
                        });
                    }
                }
                @Override
                public void onError(Exception e) {
                }
            });

            // Records are keyed by checkInDate, and getView looks them up with the calendarDate
            // argument. A record is only found when both strings have the same form.
            AppManager.fetchCheckInRecords(userID, calendar.convert2JavaCalendar(), new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }

                @Override
                public void onResult(JsonElement jsonElement) {
                    if (jsonElement != null) {
                        JsonArray array = jsonElement.getAsJsonArray();
                        if (array.size() > 0) {
                            for (int i = 0; i < array.size(); i++) {
                                CheckInRecords record = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), CheckInRecords.class);
                                checkInCache.put("key_" + record.checkInDate, record);
                            }
                        }
                    }

                    // Unlike the attendance callback, this one refreshes the list even when the
                    // response is null.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(new CourseTimetableAdapter());
                        }
                    });
                }
            });
        }
    }

    static class ViewHolder {
        TextView periodText;
        TextView courseText;
        ImageView attendanceMark;
        TextView roomText;
    }

    private class CourseTimetableAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no calendar entry for the date the list is empty, whatever periods holds.
            if (calendar == null) return 0;
            if (periods != null) {
                return periods.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            // Only called from getView, which runs only when getCount is non-zero, and that
            // happens only when periods is non-null.
            return periods.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_course_attendance_timeable, viewGroup, false);
                holder = new ViewHolder();
                holder.periodText = (TextView) view.findViewById(android.R.id.text1);
                holder.courseText = (TextView) view.findViewById(android.R.id.text2);
                holder.attendanceMark = (ImageView) view.findViewById(R.id.attendance_mark);
                holder.roomText = (TextView) view.findViewById(R.id.roomName);
                timeBar.setVisibility(View.VISIBLE);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            TimetablePeriods period = (TimetablePeriods) getItem(i);
            // A period without a schedule gives the key "map_null", which no cached entry uses, so
            // its row shows "-".
            String key = "map_" + periodIds.get(i);

            DateTime startTime = timeFormatter.parseDateTime(period.startTime);
            DateTime endTime = timeFormatter.parseDateTime(period.endTime);
            holder.periodText.setText(period.periodName + "\n" + startTime.toString(shortTimeFormatter) + " - " + endTime.toString(shortTimeFormatter));
            // Only "normal" periods get an attendance mark, course and room; every other type is
            // greyed out and left blank.
            if (period.periodType.equals("normal")) {
                holder.attendanceMark.setVisibility(View.VISIBLE);
                timeBar.setVisibility(View.VISIBLE);
                holder.periodText.setTextColor(Color.BLACK);
                if (attendanceCache.containsKey(key)) {
                    JsonObject attendanceObj = attendanceCache.get(key);
                    // Attendance code 0 shows a tick, codes 1 and 2 a cross, and a missing field
                    // or any other value shows no_record.
                    if (attendanceObj.has("attendance") && attendanceObj.get("attendance").getAsInt() == 0) {
                        holder.attendanceMark.setImageResource(R.drawable.tick);
                    } else if (attendanceObj.has("attendance") && attendanceObj.get("attendance").getAsInt() >= 1 && attendanceObj.get("attendance").getAsInt() <= 2) {
                        holder.attendanceMark.setImageResource(R.drawable.cross);
                    } else {
                        holder.attendanceMark.setImageResource(R.drawable.no_record);
                    }
                    String courseUnitCode = attendanceObj.get("courseUnit").getAsJsonObject().get("courseUnitCode").getAsString();
                    String courseUnitName = attendanceObj.get("courseUnit").getAsJsonObject().get("courseUnitName").getAsString();
                    String roomName = attendanceObj.get("room").getAsJsonObject().get("roomName").getAsString();
                    holder.courseText.setText(courseUnitCode + " - " + courseUnitName);
                    holder.roomText.setText(roomName);
                } else {
                    holder.courseText.setText("-");
                    holder.roomText.setText("");
                }

                // Each normal row writes the same check-in and check-out values into the shared
                // bar, so the result does not depend on how many rows are drawn.
                String calendarDate = getArguments().getString("calendarDate");
                String checkInKey = "key_" + calendarDate;
                if (checkInCache.containsKey(checkInKey)) {
                    CheckInRecords record = checkInCache.get(checkInKey);
                    // Drops the last three characters, for example "08:15:30" becomes "08:15"; a
                    // null time shows "-".
                    checkInTimeView.setText(record.checkInTime == null ? "-" : record.checkInTime.substring(0, record.checkInTime.length() - 3));
                    checkOutTimeView.setText(record.checkOutTime == null ? "-" : record.checkOutTime.substring(0, record.checkOutTime.length() - 3));
                } else {
                    checkInTimeView.setText("-");
                    checkOutTimeView.setText("-");
                }
            } else {
                holder.periodText.setTextColor(Color.GRAY);
                holder.courseText.setText("");
                holder.roomText.setText("");
                // Resource 0 clears the image, so a recycled row from a normal period doesn't keep
                // its old mark.
                holder.attendanceMark.setImageResource(0);
            }
            return view;
        }
    }
}
