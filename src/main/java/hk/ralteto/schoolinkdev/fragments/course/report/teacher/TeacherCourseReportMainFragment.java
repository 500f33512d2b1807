/*
 * Loads the current user's teacher attendance reports and lists one row per course group, showing
 * its name, its unit and its current attendance percentage in a badge. Tapping a row opens the
 * lesson overview for that report. onActivityCreated creates the reports list and starts
 * loadReports, which clears the list, shows progress and asks AppManager for the reports by user
 * id. The callback appends each parsed entry of the "courseGroups" array to that shared list, then
 * sets a new adapter over the same list on the UI thread and hides progress. Both the row adapter
 * and the click handler index into this list, so its order defines the row positions.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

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
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;

public class TeacherCourseReportMainFragment extends BaseListFragment {

    private ArrayList<CourseAttendanceReportTeacher> reports;
    private LinearLayout emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_timetable, null);
        emptyView = (LinearLayout) view.findViewById(android.R.id.empty);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reports = new ArrayList<>();
        loadReports();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.course_attendance);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows exist only once an adapter over reports has been set, so the clicked position
        // always indexes this list.
        if (null != reports) {
            pushFragment(TeacherCourseReportLessonOverViewFragment.newInstance(reports.get(position)));
        }
    }

    private void loadReports() {
        emptyView.setVisibility(View.INVISIBLE);
        // Clearing before the fetch drops entries from an earlier load, because the callback
        // appends new results to this same list rather than replacing it.
        reports.clear();
        showProgress();
        AppManager.fetchAttendanceReportTeacher(AppUser.getDefaultUser().userID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement result) {
                // A null result yields no entries, but the adapter is still set below, so the list
                // shows zero rows and the progress indicator is hidden.
                JsonObject obj = result == null ? null : result.getAsJsonObject();
                if (null != obj) {
                    JsonArray array = obj.get("courseGroups").getAsJsonArray();
                    if (array.size() > 0) {
                        // Each element of courseGroups becomes one report and is appended in the
                        // order the server returned it.
                        for (int i = 0; i < array.size(); i++) {
                            CourseAttendanceReportTeacher report = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), CourseAttendanceReportTeacher.class);
                            reports.add(report);
                        }
                    }
                }

                // Creating the adapter and hiding progress both touch views, so they run on the UI
                // thread. A fresh adapter is set on each load instead of notifying the old one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setListAdapter(new TeacherCourseReportAdapter());
                        hideProgress();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // The list keeps its previous adapter; the progress indicator is hidden and the error shown.
                e.printStackTrace();
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }
        });
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each row position to reports.get(position), reading the shared list on every call
     * instead of keeping its own copy.
     */
    private class TeacherCourseReportAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Object getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // The badge is created and styled only when a row is first inflated. Recycled rows
            // take it from the holder and only get new text.
            if (null == convertView) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_attendance_report_teacher_main, parent, false);
                holder = new ViewHolder();

                holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitleText = (TextView) convertView.findViewById(android.R.id.text2);

                holder.percentageBadge = new BadgeView(getActivity(), convertView.findViewById(R.id.percentage));
                holder.percentageBadge.setBadgeBackgroundColor(0xffe48a64);
                holder.percentageBadge.setTextSize(15.5f);
                holder.percentageBadge.show();

                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UIHelpers.setArrowStyle(holder.arrowView, getContext());
            CourseAttendanceReportTeacher report = reports.get(position);

            holder.titleText.setText(report.courseGroupName);
            holder.subtitleText.setText(report.courseUnitName);

            // The badge shows two decimals plus a percent sign: for example, a currentPercentage
            // of 75.0 is shown as "75.00%".
            holder.percentageBadge.setText(String.format("%.2f", report.currentPercentage) + "%");
            return convertView;
        }
    }

    /**
     * Caches a row's child views in the view's tag so that getView skips the view lookups for
     * recycled rows.
     */
    static class ViewHolder {
        TextView titleText;
        TextView subtitleText;
        BadgeView percentageBadge;
        ImageView arrowView;
    }
}
