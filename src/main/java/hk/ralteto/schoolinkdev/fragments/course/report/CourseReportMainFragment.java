/*
 * Lists the attendance of a user's course groups as a grid of pie charts and opens a paged detail
 * view for the tapped one. Each resume fetches the report through AppManager. Every course group
 * is parsed into a CourseAttendanceReport and a matching PieChartItem, and the grid adapter is
 * rebuilt on the UI thread. The reports and chartItems lists are filled in the same order, so a
 * grid position indexes straight into reports when a cell is clicked.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.ChartItem;
import hk.ralteto.schoolinkdev.ui.PieChartItem;

import java.util.ArrayList;
import java.util.List;

public class CourseReportMainFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private GridView gridView;
    private AppUser appUser;
    /**
     * Kept index-aligned with chartItems; both lists are cleared together at the start of each
     * load.
     */
    private ArrayList<CourseAttendanceReport> reports;
    /**
     * Two slice colours, the arrow colour and a tint of it. They are set in onActivityCreated
     * before any load runs, and createPieData depends on them.
     */
    private int[] colors;

    private ArrayList<ChartItem> chartItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_report_main, container, false);

        gridView = (GridView)v.findViewById(R.id.attendanceReportGrid);
        gridView.setOnItemClickListener(this);
        reports = new ArrayList<>();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, the report is shown for the default user.
        if (args != null) {
            appUser = (AppUser) args.getSerializable("appUser");
        } else {
            appUser = AppUser.getDefaultUser();
        }

        colors= new int[]{UIHelpers.getArrowColor(getContext()), UIHelpers.getTintColor(UIHelpers.getArrowColor(getContext()), 4)};
    }

    @Override
    public void onResume() {
        super.onResume();
        // Comparing user IDs decides whether the title needs the viewed user's name appended.
        if(AppUser.getDefaultUser().userID == appUser.userID) {
            setTitle(R.string.course_attendance);
        }else {
            setTitle(getString(R.string.course_attendance) + " - " + appUser.getName());
        }
        // Reloading on every resume refetches the report after returning from the detail pager.
        loadCourseReports();
    }

    public void loadCourseReports() {
        showProgress();
        reports.clear();
        chartItems.clear();
        // An adapter over the now-empty list clears the old charts from the grid while the request
        // is in flight.
        gridView.setAdapter(new ChartDataAdapter(getActivity(), chartItems));
        AppManager.fetchAttendanceReport(appUser.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement result) {
                // A null or empty result adds nothing to either list; the progress is hidden in every case.
                if (result != null && result.getAsJsonObject().size() > 0) {
                    Log.d("getCourseReport", result.toString());
                    JsonArray courseGroups = result.getAsJsonObject().get("courseGroups").getAsJsonArray();
                    for (int i = 0; i < courseGroups.size(); i++) {
                        JsonObject jsonObject = courseGroups.get(i).getAsJsonObject();
                        // The same JSON object feeds both the parsed report and the chart. The
                        // chart's figures are read directly from punctualCount, lateCount and
                        // currentLessonCount.
                        CourseAttendanceReport report = APIHttpClient.parseObject(jsonObject, CourseAttendanceReport.class);
                        reports.add(report);
                        chartItems.add(new PieChartItem(createPieData(
                                jsonObject.get("punctualCount").getAsInt(),
                                jsonObject.get("lateCount").getAsInt(),
                                jsonObject.get("currentLessonCount").getAsInt()
                                ), getActivity(), jsonObject));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setAdapter(new ChartDataAdapter(getActivity(), chartItems));
                            hideProgress();
                        }
                    });
                } else {
                    hideProgress();
                }
            }

            @Override
            public void onError(Exception error) {
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }
        });
    }

    /**
     * Builds a two-slice pie of punctual lessons against the remaining lessons, so 3 punctual out
     * of 5 gives slices of 3 and 2. A total of 0 is raised to 1, so a group with no lessons yet
     * shows slices of 0 and 1 rather than two empty slices.
     */
    private PieData createPieData(int count, int lateCount, int totalCount) {
        ArrayList<PieEntry> entries = new ArrayList<>();

        if(totalCount == 0) {
            totalCount = 1;
        }

        entries.add(new PieEntry(count, ""));
        entries.add(new PieEntry(totalCount - count, ""));

        PieDataSet d = new PieDataSet(entries, "");

        d.setSliceSpace(0f);
        // Colours apply in entry order: the punctual slice takes the first colour and the
        // remainder takes the tint.
        d.setColors(colors);

        return new PieData(d);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the whole reports list and the tapped position, so the pager opens on that course
        // and can page through the rest.
        pushFragment(CourseUnitDetailPagerFragment.newInstance(appUser.userID, position, reports));
    }

    private class ChartDataAdapter extends ArrayAdapter<ChartItem> {

        public ChartDataAdapter(Context context, List<ChartItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ChartItem item = getItem(position);
            // Each ChartItem builds or recycles its own view; this adapter only forces a white
            // background.
            View chartView = item.getView(position, convertView, getContext());
            chartView.setBackgroundColor(Color.WHITE);

            return chartView;
        }

        @Override
        public int getItemViewType(int position) {
            // return the views type
            return getItem(position).getItemType();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

    }
}
