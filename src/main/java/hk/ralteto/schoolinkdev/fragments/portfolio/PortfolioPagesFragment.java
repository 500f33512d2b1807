/*
 * Shows one portfolio page, found by the "pageID" argument, in the inherited web view. Pages of
 * type "link" are loaded straight from their URL. Any other page has its content wrapped with
 * padding HTML and loaded as inline HTML.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PortfolioPagesFragment extends BaseWebFragment {
    
    private PortfolioPages page;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        page = PortfolioPages.findPage(getArguments().getInt("pageID"));
        
        setTitle(page.getPageTitle());
        
        webView.getSettings().setBuiltInZoomControls(true);
        
        // Set true only when the page type is exactly "link"; any other type, including an unknown
        // one, takes the inline HTML branch.
        loadFromLink = page.type.equals("link");
        
        if(loadFromLink) {
            String url = page.getPageLink();
            webView.loadUrl(url);
        }
        else {
            String html = UIHelpers.getHTMLWithPadding(page.getPageContent());
            // The API root from getAbsoluteUrl("") is the base URL, so relative paths in the page
            // content resolve against the server.
            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), html, "text/html", "UTF-8", "");
        }
    }
    
}
