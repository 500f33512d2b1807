// Stand-in for EasyForm's EasyTextInputLayout (not served by any registry): a small working replacement,
// written from its callers: a design TextInputLayout that holds its own EditText when the layout gives
// it none.
package com.emmasuzuki.easyform;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

/**
 * Checks nothing here, unlike EasyForm's, which validates its text and shows errors.
 */
public class EasyTextInputLayout extends TextInputLayout {

    public EasyTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getEditText() == null) {
            addView(new TextInputEditText(getContext()));
        }
    }
}
