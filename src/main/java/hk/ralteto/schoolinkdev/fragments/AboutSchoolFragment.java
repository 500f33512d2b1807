/*
 * Shows the school's "about" content from "/api/getAppInfo" in the inherited web view. A response
 * starting with "http" is loaded as a page with loadFromLink enabled. Any other response is
 * treated as HTML, padded, and loaded against the API base URL. Both callbacks switch to the UI
 * thread before touching the WebView.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class AboutSchoolFragment extends BaseWebFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.about_our_school);

        APIHttpClient.getString("/api/getAppInfo", new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int resultCode, Object data) {

                String text = (String)data;
                showContent(resultCode, text);
            }

            @Override
            public void onException(int resultCode, final Exception e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // On any exception the view shows a fixed plain message instead of the
                        // fetched content.
                        webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), "No Internet Connection", "text/html", "UTF-8", "");

                    }

                });
            }
            public void showContent(int resultCode, final String content){
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {


                        if (content.startsWith("http")) {

                            loadFromLink = true;
                            webView.loadUrl(content);

                        } else {

                            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(content), "text/html", "UTF-8", "");
                        }
                    }

                });
            }
        });
    }

}
