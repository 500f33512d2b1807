/*
 * Fades each image in the first time its URI finishes loading. URIs are recorded in a static list
 * shared by every listener instance, so later loads of the same URI show without animation.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
    final static List<String> loadedImageUrls = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A null bitmap skips both the fade and the recording, so a later successful load of that
        // URI still fades in.
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            boolean firstDisplay = !loadedImageUrls.contains(imageUri);
            if (firstDisplay) {
                FadeInBitmapDisplayer.animate(imageView, 500);
                loadedImageUrls.add(imageUri);
            }
        }
    }
}
