/*
 * Shows one page, chosen by the "pageID" argument, in the inherited web view. If the page's type
 * is "link" it loads the page's link; otherwise it renders the stored content as HTML.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class BookingPagesFragment extends BaseWebFragment {

    private BookingPages page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	Bundle bundle = getArguments();
	page = BookingPages.findPage(bundle.getInt("pageID"));
	setTitle(page.getPageTitle());
	webView.getSettings().setBuiltInZoomControls(true);
	// The inherited loadFromLink flag records which way the page was loaded.
	loadFromLink = page.type.equals("link");

	if (loadFromLink) {
	    String link = page.getPageLink();
	    webView.loadUrl(link);
	} else {
	    // The API root is the base URL, so relative links and images in the stored content resolve
	    // against the server.
	    webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""),
		    UIHelpers.getHTMLWithPadding(page.getPageContent()),
		    "text/html", "UTF-8", "");
	}
    }
}
