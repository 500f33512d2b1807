/*
 * Shows a small rounded badge over another view by moving that view into a new FrameLayout. The
 * constructor styles the badge, a white bold 12sp label on a red drawable with an 8dp corner
 * radius, and then rewires the view tree. After that, position, margin, colour and visibility can
 * be changed. setGravity drives both the text alignment and the badge's place in the frame.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A badge (a count or a short word) drawn over a target view. The target is wrapped in a
 * FrameLayout that takes its place and layout params in its parent, the target fills that frame,
 * and the badge sits in it: at the top
 * right, or where setBadgePosition or setGravity puts it. The badge starts hidden.
 */
public class BadgeView extends TextView {

    /**
     * The badge keeps this drawable, so setBadgeBackgroundColor can recolour it without replacing
     * the background.
     */
    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        // The radius and the horizontal padding are set in dp and converted with this density, so
        // 5dp becomes 10px on a density of 2.
        float density = getResources().getDisplayMetrics().density;
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.DEFAULT_BOLD);
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        // The badge starts hidden until show is called, whatever text has been set.
        setVisibility(View.GONE);

        // The target must already have a ViewGroup parent, because the cast and the child index
        // both depend on it.
        ViewGroup parent = (ViewGroup) target.getParent();
        // The index is read before the removal, so the frame can take the target's exact slot in
        // its parent.
        int index = parent.indexOfChild(target);
        FrameLayout container = new FrameLayout(context);
        // The target has to leave its parent first, since a view can have only one parent when it
        // is added to the frame.
        parent.removeView(target);
        // The frame takes over the target's own layout params, so it keeps the target's size and
        // placement rules.
        parent.addView(container, index, target.getLayoutParams());
        // The target is added first so that it fills the frame and is drawn beneath the badge.
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The badge is added last, so it is drawn on top, at the top right until its gravity is
        // changed.
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    /**
     * The positions the app uses: 5 centres the badge on the target, 7 puts it at the right,
     * centred vertically.
     */
    public void setBadgePosition(int position) {
        // Any value other than 5, including 7, gives the right-hand, vertically centred placement.
        setGravity(position == 5 ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    }

    /**
     * Places the badge in its target's frame (and centres its text).
     */
    @Override
    public void setGravity(int gravity) {
        // The same gravity aligns the text inside the badge.
        super.setGravity(gravity);
        // TextView's own constructor may call this before the badge is in its frame.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            // The gravity is copied into the frame params, and setLayoutParams asks for a new
            // layout so the badge moves.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.gravity = gravity;
            setLayoutParams(params);
        }
    }

    /**
     * Moves the badge in from the frame's sides by horizontal and from its top and bottom by
     * vertical; a centred badge is not moved.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        // The cast holds once the constructor has put the badge in its frame.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.setMargins(horizontal, vertical, horizontal, vertical);
        setLayoutParams(params);
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
    }

    /**
     * Visibility is all that show and hide change; the text and position are kept.
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
