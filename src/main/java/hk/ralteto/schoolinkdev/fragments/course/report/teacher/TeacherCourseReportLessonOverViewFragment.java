/*
 * Lists the lessons of one teacher course attendance report and opens a lesson's details when its
 * row is tapped. newInstance stores the report in the arguments, and onActivityCreated reads it
 * back before attaching the inner adapter. That adapter reads report.lessons on every call. The
 * header then shows the course name and the current and total attendance rates. The row position
 * passed to onItemClick is handed to TeacherCourseReportLessonDetails as the lesson index, so the
 * list order and the order of report.lessons must match.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacherData;

public class TeacherCourseReportLessonOverViewFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    ListView listView;

    TextView courseNameText;
    TextView rateText;

    CourseAttendanceReportTeacher report;

    public static TeacherCourseReportLessonOverViewFragment newInstance(CourseAttendanceReportTeacher cart) {

        TeacherCourseReportLessonOverViewFragment fragment = new TeacherCourseReportLessonOverViewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("cart", cart);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_course_report_teacher_lesson_overview, null);
        listView = (ListView) view.findViewById(android.R.id.list);
        courseNameText = (TextView) view.findViewById(android.R.id.text1);
        rateText = (TextView) view.findViewById(android.R.id.text2);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // report must be assigned before setAdapter, because the list may ask the adapter for
        // getCount, which reads report.lessons, as soon as it is attached.
        report = (CourseAttendanceReportTeacher) getArguments().getSerializable("cart");

        listView.setOnItemClickListener(this);
        listView.setAdapter(new TeacherReportDatesDetailAdapter());

        courseNameText.setText(report.courseGroupName + "\n" + report.courseUnitName);
        rateText.setText(
                formatRate(getString(R.string.current_attendance_rate), report.currentPercentage) + "\n"
                + formatRate(getString(R.string.total_attendance), report.totalPercentage)
        );

    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.course_attendance);
    }

    private String formatRate(String tag, double rate) {
        // %5s pads the tag on the left to at least five characters, and %% prints a literal
        // percent sign. For example, the tag "Rate" with 92.5 gives " Rate :  92.50 %".
        return String.format("%5s :  %.2f %%", tag, rate);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position equals the lesson index, because the adapter maps each row directly to
        // report.lessons.get(position).
        pushFragment(TeacherCourseReportLessonDetails.newInstance(report, position));
    }

    /**
     * Row views are reused through ViewHolder tags, so findViewById runs only when a row is first
     * inflated.
     */
    private class TeacherReportDatesDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return report.lessons.size();
        }

        @Override
        public Object getItem(int position) {
            return report.lessons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_course_teacher_report_lesson_overview, parent, false);
                holder = new ViewHolder();
                holder.indexText = (TextView) convertView.findViewById(R.id.index);
                holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitleText = (TextView) convertView.findViewById(android.R.id.text2);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CourseAttendanceReportTeacherData lesson = report.lessons.get(position);
            // The index is shown one-based, and the percentage is rounded to a whole number: for
            // example, 66.5 is shown as "67%".
            holder.indexText.setText(Integer.toString(position + 1));
            holder.titleText.setText(lesson.date.toString() + " " + lesson.periodName);
            holder.subtitleText.setText(Integer.toString((int) Math.round(lesson.lessonPercentage)) + "%");
            UIHelpers.setArrowStyle(holder.arrowView, getContext());
            return convertView;
        }
    }

    static class ViewHolder {
        TextView indexText;
        TextView titleText;
        TextView subtitleText;
        ImageView arrowView;
    }
}
