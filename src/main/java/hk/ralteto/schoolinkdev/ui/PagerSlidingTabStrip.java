/*
 * Passes the constructor straight through to the library's tab strip, so layouts can use it under
 * the app's own package.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of a ViewPager, one tab per page titled from the adapter. Its first child is the
 * row of tab views, in page order.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    /**
     * The attributes come from the layout that inflates the strip.
     */
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
