/*
 * Intercepts touches like a ViewPager but catches the IllegalArgumentException from a stale
 * pointer index, logging it and declining the touch.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * A ViewPager over zoomable photos. A pinch that ends while the pager intercepts can leave the
 * pager with a pointer index it no longer has, which throws IllegalArgumentException; such a touch
 * is dropped instead.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Normal touches take this path unchanged.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.v("SchooLinkLog", "HackyViewPager: " + e.getMessage());
            // Returning false leaves the touch with the child view, so a zoomed photo keeps the
            // gesture instead of the pager taking it.
            return false;
        }
    }
}
