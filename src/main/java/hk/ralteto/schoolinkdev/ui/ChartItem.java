/*
 * Serves as the base for the items of a chart list. Each item reports its view type and builds, or
 * reuses, its own row view.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.view.View;

/**
 * One chart of a list or grid of charts.
 */
public abstract class ChartItem {

    /**
     * The adapter's view type of this item.
     */
    public abstract int getItemType();

    /**
     * convertView may be null, or a view of the same type that was built earlier; the returned
     * view is the one shown at position.
     */
    public abstract View getView(int position, View convertView, Context c);
}
