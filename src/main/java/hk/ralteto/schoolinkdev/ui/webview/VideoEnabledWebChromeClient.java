/*
 * Swaps the page layout for a full-screen video view when the WebView asks to show one, and swaps
 * it back when the WebView hides it or Back is pressed. onShowCustomView stores the view and the
 * platform's callback. onHideCustomView and handleBackPress treat a non-null videoView as the sign
 * that video is showing, so a show must come before a hide. The optional fullscreen listener hears
 * true once the video layout is visible and false once the page layout is back.
 */
package hk.ralteto.schoolinkdev.ui.webview;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in videoLayout instead of nonVideoLayout, with loadingView while
 * it loads, and tells the callback when full screen starts and ends.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void onToggledFullscreen(boolean fullscreen);
    }

    private View nonVideoLayout;
    private ViewGroup videoLayout;
    private View loadingView;
    /**
     * Non-null exactly while a custom view is shown; onHideCustomView clears it, and
     * handleBackPress tests it.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setToggledFullscreenCallback(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        nonVideoLayout.setVisibility(View.INVISIBLE);
        // MATCH_PARENT on both axes makes the video fill videoLayout.
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.onToggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        // A hide with no earlier show, or a second hide, returns here, so the platform callback is
        // told once per shown view.
        if (videoView == null)
            return;
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(View.INVISIBLE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        videoView = null;
        // Tells WebView the custom view is gone, after the layouts have been swapped back.
        videoViewCallback.onCustomViewHidden();
        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.onToggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Back leaves full-screen video first; returns true when it did.
     */
    public boolean handleBackPress() {
        if (videoView == null)
            return false;
        // Goes through the same path as a hide started by WebView, so both the platform callback
        // and the fullscreen listener are told.
        onHideCustomView();
        return true;
    }

    /**
     * File chooser entry of older WebViews (not in the SDK's public API); subclasses handle it.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
    }
}
