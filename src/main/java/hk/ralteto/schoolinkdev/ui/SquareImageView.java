/*
 * Keeps the view square by measuring it as usual and then forcing the height to equal the width.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView kept square: its height follows its measured width.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure runs first so that the width reflects the parent's limits and the
        // view's own layout params.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored here, so a fixed height in the layout has no effect.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
