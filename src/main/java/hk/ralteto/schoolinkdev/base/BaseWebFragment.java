/*
 * Hosts a video-capable WebView inside a fragment and wires it so that subclasses only need to
 * load content and override a few hooks. onCreateView inflates the layout and the loading view,
 * onViewCreated installs the chrome client (full-screen video, titles, file upload) and the
 * download listener and restores saved history, and onActivityCreated installs the navigation
 * client and the WebView settings. A page's file-chooser request is parked in one of two callback
 * fields, the inherited image picker is opened, and onGetImage hands the picked file back to that
 * parked callback. loadFromLink decides whether links the user follows stay inside the view or go
 * to another app.
 */
package hk.ralteto.schoolinkdev.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebChromeClient;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebView;

import java.io.File;

public class BaseWebFragment extends BaseImagePickerFragment {

    /**
     * Assigned in onViewCreated, so it is null before that; subclasses load their content into it
     * from onActivityCreated onward.
     */
    public VideoEnabledWebView webView;
    /**
     * While false, shouldOverrideUrlLoading sends every followed link to an external ACTION_VIEW
     * handler. Subclasses set it to true before loading a URL so that ordinary links stay in the
     * view.
     */
    public boolean loadFromLink = false;
    public VideoEnabledWebChromeClient webChromeClient;
    /**
     * Pending callback from the single-Uri openFileChooser overloads. It is held from the chooser
     * request until onGetImage delivers a file, and is then cleared.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser, which takes an array of Uris. onGetImage checks it
     * before uploadMessage.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    protected View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        // Inflated with no parent because the chrome client needs the view object itself, not a
        // layout id.
        loadingView = inflater.inflate(R.layout.view_loading_video, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = (VideoEnabledWebView) view.findViewById(R.id.webView);

        View nonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = (ViewGroup) view.findViewById(R.id.videoLayout);
        // Make sure you pass a reference to the loadingView that you inflated and not just the id of the view

        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }

            // Each openFileChooser overload stores the single-Uri callback and opens the image
            // picker. The accept type and capture hints are ignored, so the page always gets the
            // image picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                uploadMessage = uploadMsg;
                pickImage();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                pickImage();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                pickImage();

            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;

                pickImage();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // Passes the page title to the fragment-level hook so subclasses can react without
                // replacing the chrome client.
                BaseWebFragment.this.onReceivedTitle(view, title);
            }
        };
        webChromeClient.setToggledFullscreenCallback(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void onToggledFullscreen(boolean fullscreen) {
                // The video container is given a black background only while in full screen. The
                // cast below requires the host activity to be an AppCompatActivity.
                if (fullscreen) {
                    // Enter full-screen video
                    videoLayout.setBackgroundResource(android.R.color.black);
                } else {
                    // Exit full-screen video
                    videoLayout.setBackgroundResource(android.R.color.transparent);
                }
                UIHelpers.toggleFullscreen(fullscreen, (AppCompatActivity) getActivity());
            }
        });
        webView.setWebChromeClient(webChromeClient);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Every download is handed off as a plain ACTION_VIEW of its URL. The user agent,
                // disposition, MIME type and length are not used.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        if (savedInstanceState != null) {
            // Restores the history that onSaveInstanceState wrote with saveState, so back
            // navigation survives recreation.
            webView.restoreState(savedInstanceState);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skips wiring when the fragment is no longer attached, since the client below calls back
        // into fragment methods.
        if (!isAdded()) {

            return;

        }

        webView.setWebViewClient(new CommonWebViewClient(this) {

            @Override
            public void onPageFinished(WebView view, String url) {

                hideProgress();

                // The back button is shown only when the WebView has history to return to.
                if (view.canGoBack()) {

                    showBackButton();

                }
                BaseWebFragment.this.onPageFinished(view, url);

            }

            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon){

                BaseWebFragment.this.onPageStarted(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // CommonWebViewClient gets the first chance to handle the URL. Only when it
                // declines does the fragment's own rule decide. Returning true stops the WebView
                // from loading the URL itself.
                if (!super.shouldOverrideUrlLoading(view, url)) {

                    return BaseWebFragment.this.shouldOverrideUrlLoading(view, url);
                }


                return true;
            }
        });
        // JavaScript is on for loaded pages. Wide viewport plus overview mode make pages zoom out
        // to fit the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause forward to the WebView so that it resumes and pauses along with the
        // fragment.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Routing rule applied after CommonWebViewClient. When loadFromLink is false, any URL,
     * including tel: and mailto:, is opened externally. Otherwise tel: opens the dialer, mailto:
     * is parsed into a mail intent, document links open externally, and anything else returns
     * false so the WebView loads it.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (!loadFromLink) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        }

        if (url.startsWith("tel:")) {
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(i);
            return true;
        } else if (url.startsWith("mailto:")) {

            MailTo mto = MailTo.parse(url);

            Intent i = CommonWebViewClient.createMailIntent(mto.getTo(), mto.getSubject(), mto.getBody(), mto.getCc());
            startActivity(i);

            return true;

        } else if (url.toLowerCase().matches("^.*\\.(pdf|doc(x?)|ppt(x?)|xls(x?))$")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);

            return true;
        }

        return false;

    }

    /**
     * Shows progress on every page start. The matching hideProgress runs in the client's
     * onPageFinished before that hook calls onPageFinished here.
     */
    public void onPageStarted(WebView view, String url) {

        showProgress();

    }

    public void onPageFinished(WebView view, String url) {


    }

    public void onReceivedTitle(WebView view, String title) {

    }

    @Override
    public void onGetImage(String imageFileName) {

        if (uploadMessage == null && uploadMessageAboveL == null) {
            return;
        }
        Log.v("SchooLinkLog", "Selected File: " + imageFileName);
        if (uploadMessageAboveL != null) {
            Uri[] uris = {Uri.fromFile(new File(imageFileName))};
            uploadMessageAboveL.onReceiveValue(uris);

            uploadMessageAboveL = null;
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(Uri.fromFile(new File(imageFileName)));
            uploadMessage = null;
        }

    }
}
