/*
 * Web screen that first obtains an OAuth access token through OAuthManager, with itself as the
 * listener, and shows progress while pages load. The token request runs only on a fresh creation,
 * not when state is restored. While isOrientationLocked returns true, the screen is held in
 * portrait from onActivityCreated until onDestroy. Page titles replace the screen title unless
 * they start like a URL or canUpdateTitle returns false.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.managers.OAuthManager;

public abstract class BaseOAuthWebFragment extends BaseWebFragment implements OAuthManager.OAuthListener {
    /**
     * Set by the first onPageFinished and never cleared, so later page starts do not show
     * progress.
     */
    public boolean pageFinished = false;
    /**
     * Re-applied as the screen title on every onResume.
     */
    public String title;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // see if it is restoring from background
        if (savedInstanceState == null) {
            // Zoom controls are turned off before the first page loads.
            webView.getSettings().setBuiltInZoomControls(false);
            showProgress();
            // request the user access token
            OAuthManager.requestAccessToken(getActivity(), this);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // lock orientation to portrait
        if (isOrientationLocked())
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // update title
        setTitle(title);
    }

    @Override
    public void onDestroy() {
        // Unlocking sets the user-chosen orientation rather than restoring whatever was requested
        // before.
        super.onDestroy();
        // unlock orientation
        if (isOrientationLocked())
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        if (!pageFinished)
            showProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // set it at finished
        pageFinished = true;
        // The back button is shown only when the WebView has history. Nothing here hides it again.
        if (webView.canGoBack()) {
            // add back button if there is back page to go to
            showBackButton();
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String pageTitle) {
        if (pageTitle.startsWith("http://") || pageTitle.startsWith("https://")) {
            // do nothing
        } else {
            // update menu title
            if (canUpdateTitle() && !pageTitle.isEmpty())
                setTitle(pageTitle);
        }
    }

    /**
     * Subclasses return false to keep their own title. The default allows page titles.
     */
    public boolean canUpdateTitle() {
        return true;
    }

    /**
     * The default true applies the portrait lock. Subclasses return false to allow rotation.
     */
    public boolean isOrientationLocked() {
        return true;
    }
}
