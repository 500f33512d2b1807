/*
 * Shows a list of strings as rows of the listitem_common_arrow layout, each with its text in text1
 * and an arrow image styled by UIHelpers.setArrowStyle. getView inflates a row only when no
 * recycled view is passed in, and keeps the two child views in a ViewHolder stored as the row's
 * tag, so recycled rows skip the view lookups.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.util.List;

public class CommonListArrowAdapter extends BaseAdapter {
    private Activity activity;
    private List<String> items;

    static class ViewHolder {
        ImageView arrowView;

        TextView textView;
    }

    public CommonListArrowAdapter(Activity activity, List<String> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the string; callers wanting the text must index
        // the list they passed in.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.listitem_common_arrow, viewGroup, false);

            holder = new ViewHolder();
            holder.textView = convertView.findViewById(android.R.id.text1);
            holder.arrowView = convertView.findViewById(R.id.arrow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs on every bind, so fresh and recycled rows get the same arrow styling.
        UIHelpers.setArrowStyle(holder.arrowView, activity);

        String item = items.get(i);
        holder.textView.setText(item);

        return convertView;
    }
}
