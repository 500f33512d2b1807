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

/**
 * A adapter to be used as a base class for list view that only needs to implement a new view holder
 * with your own elements and binding them.
 */
public abstract class CustomListArrowAdapter extends BaseAdapter {
    private Activity activity;
    private List<String> items;

    public static class CustomViewHolder {
        public ImageView arrowView;
        public TextView textView;
    }

    public CustomListArrowAdapter(Activity activity, List<String> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Gets the count of the item from constructor.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Gets the current position.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    /**
     * Gets the position again.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * A newly inflated row runs newViewHolder, then fills the base views, then runs
     * setupViewHolder once. bindViewHolder runs on every call, recycled rows included.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        CustomViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.listitem_common_arrow, viewGroup, false);

            holder = newViewHolder();
            holder.textView = convertView.findViewById(android.R.id.text1);
            holder.arrowView = convertView.findViewById(R.id.arrow);

            // Runs only for freshly inflated rows, after arrowView and textView are set, so
            // subclasses can find their extra views here once per row.
            setupViewHolder(holder);
            convertView.setTag(holder);
        } else {
            // The tag holds whatever newViewHolder returned, so subclasses may cast it back to
            // their own holder type.
            holder = (CustomViewHolder) convertView.getTag();
        }

        UIHelpers.setArrowStyle(holder.arrowView, activity);

        String item = items.get(i);
        holder.textView.setText(item);

        // Runs after the base text is set, so a subclass may overwrite it. i is the list position,
        // the same index used for items.
        bindViewHolder(holder, i);

        return convertView;
    }

    /**
     * Creates a new instance of the view holder. Should newly create the view holder and its
     * additional elements... if needed. Otherwise you can also only return new CustomViewHolder().
     */
    public abstract CustomViewHolder newViewHolder();

    /**
     * Implementations can set up its own holder elements here.
     */
    public abstract void setupViewHolder(CustomViewHolder holder);

    /**
     * Bind data to the set up holder elements.
     */
    public abstract void bindViewHolder(CustomViewHolder holder, int i);
}
