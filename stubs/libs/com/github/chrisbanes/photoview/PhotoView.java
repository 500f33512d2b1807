// Stand-in for PhotoView 2 (not served by any registry): a small working replacement, written from its
// callers, that hands on to the served PhotoView 1.2.4 (uk.co.senab.photoview) for the zooming.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
