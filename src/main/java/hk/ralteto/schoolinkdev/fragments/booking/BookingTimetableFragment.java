/*
 * Once an OAuth token arrives, opens the booking timetable web page, with the token and the
 * default user's ID in the query string, and leaves orientation unlocked.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.util.Log;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class BookingTimetableFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
	// With a null token nothing is loaded and the web view stays as it was.
	if (token != null) {
	    String link = OAuthManager.getOAuthDomain(application)
		    + String.format("/booking/timetable?access_token=%s&userID=%d",
			    token, AppUser.getDefaultUser().userID);
	    // keep the access token out of the log
	    Log.v("SchooLinkLog", link.replace(token, "***"));
	    webView.loadUrl(link);
	}
    }

    @Override
    public boolean isOrientationLocked() {
	return false;
    }
}
