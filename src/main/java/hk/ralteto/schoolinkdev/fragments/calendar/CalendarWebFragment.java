/*
 * Shows the customer's calendar content as HTML in the inherited web view.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class CalendarWebFragment extends BaseWebFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.calendar_title);

        // The API root serves as the base URL so that relative links and images in the content
        // resolve against the server.
        webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""),
                UIHelpers.getHTML(application.getCustomer().calendarContent),
                "text/html", "UTF-8", "");
    }
}
