/*
 * Shows one course unit's attendance report as a single pager page. The page has the unit code and
 * name as its title, four summary figures, and a list with one row per recorded lesson. The
 * report, the page index and the page count come from the arguments Bundle built by newInstance.
 * They are read in onActivityCreated, after onCreateView has found the views, and they decide
 * which side arrows appear. The inner adapter reads the same report field to build each lesson
 * row.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportData;

public class CourseReportListItemFragment extends BaseFragment {

    private TextView title;
    private ListView listView;
    /**
     * Set in onActivityCreated and read by the adapter. getCount returns 0 while the report or its
     * lesson list is null.
     */
    private CourseAttendanceReport report;
    private int maxPosition;
    private int position;

    private ImageView arrowLeft;
    private ImageView arrowRight;

    private TextView totalAttendanceHours;
    private TextView totalCourseHours;
    private TextView averagePercentage;
    private TextView totalPercentage;

    /**
     * The keys here must match those read in onActivityCreated. max is the total number of pages,
     * so valid positions run from 0 to max - 1.
     */
    public static CourseReportListItemFragment newInstance(CourseAttendanceReport report, int position, int max) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("max", max);
        args.putSerializable("jsonObject", report);
        CourseReportListItemFragment fragment = new CourseReportListItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pagerview_course_report_dataview, container, false);
        title = (TextView)v.findViewById(R.id.title);
        listView = (ListView)v.findViewById(R.id.listView);

        arrowLeft = (ImageView)v.findViewById(R.id.arrow_left);
        arrowRight = (ImageView)v.findViewById(R.id.arrow_right);

        totalAttendanceHours = (TextView)v.findViewById(R.id.totalAttendanceHours);
        totalCourseHours = (TextView)v.findViewById(R.id.totalCourseHours);
        averagePercentage = (TextView)v.findViewById(R.id.averagePercentage);
        totalPercentage = (TextView)v.findViewById(R.id.totalPercentage);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        report = (CourseAttendanceReport)getArguments().getSerializable("jsonObject");
        position = getArguments().getInt("position");
        maxPosition = getArguments().getInt("max");

        title.setText(report.courseUnitCode + "\n" + report.courseUnitName);

        // Attendance hours shows the punctual count and course hours shows the current lesson
        // count, each as a whole number. The two percentages use two decimals plus a percent sign,
        // so 87.5 becomes 87.50%.
        totalAttendanceHours.setText(Integer.toString(report.punctualCount));
        totalCourseHours.setText(Integer.toString(report.currentLessonCount));
        averagePercentage.setText(String.format("%.2f", report.currentPercentage) + "%");
        totalPercentage.setText(String.format("%.2f", report.totalPercentage) + "%");

        // With max 3, page 0 shows only the right arrow, page 1 shows both and page 2 shows only
        // the left arrow. A single page (max 1) shows neither arrow.
        if(position >= 0 && position != maxPosition - 1) {
            arrowRight.setVisibility(View.VISIBLE);
        }
        if(position <= maxPosition && position != 0) {
            arrowLeft.setVisibility(View.VISIBLE);
        }
        listView.setAdapter(new CourseUnitAttendanceReportAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class CourseUnitAttendanceReportAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if(report != null && report.courseAttendances != null) {
                return report.courseAttendances.size();
            }else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return report.courseAttendances.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Rows are recycled. A new row is inflated, with its child views cached in a
            // ViewHolder tag, only when convertView is null; otherwise the cached holder is
            // reused. Every field below is therefore set on each call, so no value carries over
            // from an earlier row.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_course_unit_report, parent, false);
                vh = new ViewHolder();
                vh.date = (TextView)convertView.findViewById(R.id.date);
                vh.periodName = (TextView)convertView.findViewById(R.id.periodName);
                vh.mark = (ImageView)convertView.findViewById(R.id.mark);
                vh.hourCount = (TextView)convertView.findViewById(R.id.hourCount);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }
            CourseAttendanceReportData item = report.courseAttendances.get(position);
            vh.date.setText(item.date);
            vh.periodName.setText(item.periodName);
            int hourCnt = 0;
            // A flag of 0 gives a tick and an hour count of 1. A flag of 1 or 2 gives a cross.
            // Null or any other value gives the no-record image. Only the tick case counts an
            // hour.
            Integer attendanceFlag = item.attendanceFlag;
            if(attendanceFlag != null && attendanceFlag == 0) {
                vh.mark.setImageResource(R.drawable.tick);
                hourCnt = 1;
            }else if(attendanceFlag != null && attendanceFlag >= 1 && attendanceFlag <= 2) {
                vh.mark.setImageResource(R.drawable.cross);
            }else{
                vh.mark.setImageResource(R.drawable.no_record);
            }
            vh.hourCount.setText(Integer.toString(hourCnt));
            return convertView;
        }

        class ViewHolder {
            TextView date;
            TextView periodName;
            ImageView mark;
            TextView hourCount;
        }
    }
}
