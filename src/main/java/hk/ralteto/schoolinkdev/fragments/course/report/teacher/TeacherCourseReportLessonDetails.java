/*
 * Shows one lesson of a teacher's course attendance report: the course group and unit, the lesson
 * date with its attendance percentage, and a grid of per-student attendance records. newInstance
 * packs the report and the lesson's index into the arguments. onCreateView reads them back, picks
 * the lesson and builds the schedule map and calendar objects from the lesson's ids.
 * onActivityCreated then fills the header text and calls loadAttendances, which needs those
 * objects to be set already. The fetched JSON array is parsed into CourseAttendances inside the
 * callback, and the grid adapter is created on the UI thread.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacherData;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class TeacherCourseReportLessonDetails extends BaseFragment {
    private TextView unitText;
    private TextView dateText;
    private TextView percentageText;
    private GridView attendanceGrid;

    private List<CourseAttendances> attendances;
    private AttendanceGridAdapter gridAdapter;

    private CourseScheduleMap scheduleMap;
    private SemesterCalendars calendars;
    private CourseAttendanceReportTeacherData lesson;

    private CourseAttendanceReportTeacher report;

    /**
     * The position is an index into report.lessons, as read back in onCreateView, and the whole
     * report is serialized into the arguments so the fragment can be rebuilt from its bundle
     * alone.
     */
    public static Fragment newInstance(CourseAttendanceReportTeacher cart, int position) {

        Bundle arguments = new Bundle();
        arguments.putSerializable("cart", cart);
        arguments.putInt("position", position);
        TeacherCourseReportLessonDetails fragment = new TeacherCourseReportLessonDetails();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_course_teacher_report_lesson_details, null);

        unitText = (TextView) view.findViewById(R.id.unit);
        dateText = (TextView) view.findViewById(R.id.date);
        percentageText = (TextView) view.findViewById(R.id.percentage);

        // Requires the arguments set by newInstance, and the stored position must name an existing
        // lesson, otherwise the list lookup throws.
        report = (CourseAttendanceReportTeacher) getArguments().getSerializable("cart");
        lesson = report.lessons.get(getArguments().getInt("position"));

        // These objects carry only the ids that are passed to fetchCourseAttendances.
        scheduleMap = new CourseScheduleMap();
        // mapID is held as a string and parsed here, so a non-numeric value throws
        // NumberFormatException while the view is being created.
        scheduleMap.mapID = Integer.parseInt(lesson.mapID);

        calendars = new SemesterCalendars();
        calendars.calendarID = lesson.calendarID;

        attendanceGrid = (GridView) view.findViewById(R.id.attendanceGrid);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        unitText.setText(report.courseGroupName + "\n" + report.courseUnitName);
        // The date is followed by the lesson percentage with two decimals: for example, a
        // lessonPercentage of 87.5 is shown as "87.50%".
        dateText.setText(lesson.date + " " + String.format("%.2f", lesson.lessonPercentage) + "%");
        loadAttendances();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Results arrive only through the callback. The attendance list and grid are replaced only
     * when the server returns a non-empty array, so a null or empty result leaves any earlier grid
     * as it was.
     */
    public void loadAttendances() {
        AppManager.fetchCourseAttendances(scheduleMap, calendars, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement result) {
                if (result != null) {
                    JsonArray array = result.getAsJsonArray();
                    if (array.size() > 0) {
                        attendances = new ArrayList<>();
                        for (int i = 0; i < array.size(); i++) {
                            JsonObject obj = array.get(i).getAsJsonObject();
                            CourseAttendances attObj = APIHttpClient.parseObject(obj, CourseAttendances.class);
                            attendances.add(attObj);
                        }

                        // View changes must run on the UI thread, so the adapter is built inside
                        // runOnUiThread, and it reads the attendances field at the moment the
                        // runnable executes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridAdapter = new AttendanceGridAdapter(getActivity(), LayoutInflater.from(getActivity()), attendances);
                                attendanceGrid.setAdapter(gridAdapter);
                            }
                        });

                    }
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }
}
