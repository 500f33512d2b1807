/*
 * Passes the constructor straight through to the support SwipeRefreshLayout.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support SwipeRefreshLayout under the app's name, for layouts.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    /**
     * The attributes come from the layout that inflates it.
     */
    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
