/*
 * Displays one page, looked up by the "pageID" argument, in the inherited web view with built-in
 * zoom controls, choosing between loading a URL and rendering stored HTML.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PagesFragment extends BaseWebFragment {

    private Pages page;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        page = Pages.findPage(getArguments().getInt("pageID"));
        setTitle(page.getPageTitle());
        webView.getSettings().setBuiltInZoomControls(true);
        // Only the exact type "link" loads from the page's URL; every other type falls to the
        // stored-content branch.
        loadFromLink = page.type.equals("link");

        if (loadFromLink) {
            String link = page.getPageLink();

            webView.loadUrl(link);
        } else {
            // Stored HTML is wrapped with padding by UIHelpers and given the API base URL from an
            // empty path, so relative links and images in it resolve against the API host.
            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(page.getPageContent()), "text/html", "UTF-8", "");
        }
    }

}
