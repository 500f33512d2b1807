/*
 * Keeps the selected tab in the middle of the strip by adjusting the scroll offset that the base
 * strip uses. After every layout, it measures the first tab and sets the offset to half of the
 * space the strip has beside that tab.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerSlidingTabStrip that scrolls the selected tab to its middle: the scroll offset is half
 * the width the strip has beside one tab (the tabs, days, are of one width).
 */
public class CenterablePageSlidingTabStrip extends PagerSlidingTabStrip {

    public CenterablePageSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reads the first tab in the row of tabs that forms the strip's first child; the result is
        // null when there are no pages.
        View tab = ((ViewGroup) getChildAt(0)).getChildAt(0);
        // For example, a 1080px strip with 360px tabs gives an offset of 360. The offset is set
        // only when it differs, so a layout that changes nothing leaves it alone.
        if (tab != null && getScrollOffset() != (getWidth() - tab.getWidth()) / 2) {
            setScrollOffset((getWidth() - tab.getWidth()) / 2);
        }
    }
}
