/*
 * Lists objects of any type in the listitem_common_arrow row layout, and leaves it to subclasses
 * to turn each object into its row text through getLabel. Rows are recycled through a ViewHolder
 * kept in each view's tag. Every bind tints the arrow and sets the label.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;

import java.util.List;

/**
 * It uses the abstract {@link #getLabel(Object)} method to get the label and uses the list view
 * item with default styling and arrow.
 */
public abstract class ObjectListArrowAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Held as a wildcard list, so the adapter only reads it and hands each element to getLabel as
     * a plain Object.
     */
    private List<?> items;

    static class ViewHolder {
        ImageView arrowView;

        TextView textView;
    }

    public ObjectListArrowAdapter(Activity activity, List<?> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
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

        // Tints the arrow by multiplying its pixels with the arrow_color resource, and does so on
        // each bind.
        holder.arrowView.setColorFilter(ContextCompat.getColor(activity, R.color.arrow_color), PorterDuff.Mode.MULTIPLY);

        Object item = items.get(i);
        holder.textView.setText(getLabel(item));

        return convertView;
    }

    /**
     * Called once per bind with the element at that position; its return value becomes the row
     * text.
     */
    public abstract String getLabel(Object object);

}
