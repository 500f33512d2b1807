/*
 * Feeds a grid of student attendance cells, each with a profile picture, a name, a recorded time
 * and an icon for the attendance state. getView recycles cells through a ViewHolder kept in the
 * view's tag and rebinds every field from the CourseAttendances entry at that position. Profile
 * pictures load through the shared ImageLoader from CloudFrontHelper URLs, with a default picture
 * shown while loading or when none is set. A cell whose entry is disabled is also disabled as a
 * view, and every cell is re-enabled at the start of each bind.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.util.List;

public class AttendanceGridAdapter extends BaseAdapter
{
    private List<CourseAttendances>     attendances;
    private Activity                    activity;
    private LayoutInflater              layoutInflater;
    private DisplayImageOptions         displayOptions;
    private ImageLoadingListener        imageLoadingListener        = new AnimateFirstDisplayListener();
    private ImageLoader                 imageLoader                 = ImageLoader.getInstance();

    public AttendanceGridAdapter(Activity activity, LayoutInflater layoutInflater, List<CourseAttendances> attendances)
    {
        this.activity           = activity;
        this.layoutInflater     = layoutInflater;
        this.attendances        = attendances;

        // The default picture covers both the loading phase and an empty URI. Both caches are on,
        // so a picture fetched once is reused as cells scroll.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_profile)
                .showImageForEmptyUri(R.drawable.default_profile)
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
                .build();
    }

    public int getCount()
    {
        return this.attendances.size();
    }

    public Object getItem(int i)
    {
        return this.attendances.get(i);
    }

    public long getItemId(int i)
    {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if(convertView == null)
        {
            convertView = this.layoutInflater.inflate(R.layout.ui_attendance_grid_item, parent, false);

            holder                  = new ViewHolder();
            holder.profileImage     = (SquareImageView) convertView.findViewById(R.id.profileImageView);
            holder.stateImage       = (SquareImageView) convertView.findViewById(R.id.stateImageView);
            holder.nameView         = (TextView) convertView.findViewById(R.id.nameTitle);
            holder.recordTimeView   = (TextView) convertView.findViewById(R.id.recordTimeTitle);

            convertView.setTag(holder);
        }
        else holder = (ViewHolder)convertView.getTag();

        CourseAttendances attendance = this.attendances.get(position);

        // set student name
        holder.nameView.setText(attendance.getName());

        // set student attendance time
        if(attendance.recordTime != null && !attendance.recordTime.equals("00-00-00 00:00:00"))
        {
            // A null recordTime or the all-zero timestamp text counts as not recorded and shows
            // "---". Otherwise the localized label is joined to getRecordTime() by one space.
            String localizedString = activity.getString(R.string.course_time_label);
            holder.recordTimeView.setText(localizedString + " " + attendance.getRecordTime());
        }
        else
        {
            holder.recordTimeView.setText("---");
        }

        // set student profile image
        if(attendance.userPic != null && !attendance.userPic.isEmpty())
        {
            // Only a non-empty userPic is fetched; otherwise the default picture is set directly,
            // which also replaces a picture left in a recycled cell.
            this.imageLoader.displayImage(CloudFrontHelper.getCloudFrontUrl(activity, attendance.userPic), holder.profileImage, displayOptions);
        }
        else holder.profileImage.setImageResource(R.drawable.default_profile);

        // set student attendance state
        convertView.setEnabled(true);

        // The cell was just re-enabled because a recycled view may still carry the disabled state
        // of an earlier entry. The checks run in this order and the first true one picks the icon,
        // so an entry reporting several states shows the earliest one.
        if(attendance.isNormal())
        {
            holder.stateImage.setImageResource(R.drawable.tick);
        }
        else if(attendance.isLate())
        {
            holder.stateImage.setImageResource(R.drawable.tick_late);
        }
        else if(attendance.isAbsent())
        {
            holder.stateImage.setImageResource(R.drawable.cross);
        }
        else if(attendance.isDisabled())
        {
            holder.stateImage.setImageResource(R.drawable.cross_disabled);
            // Only the disabled state switches the cell itself off.
            convertView.setEnabled(false);
        }

        return convertView;
    }

    static class ViewHolder
    {
        SquareImageView     profileImage;
        SquareImageView     stateImage;
        TextView            nameView;
        TextView            recordTimeView;
    }
}
