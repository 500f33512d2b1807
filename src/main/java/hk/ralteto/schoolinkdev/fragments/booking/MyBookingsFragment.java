/*
 * Once an OAuth token arrives, opens the user's bookings web page, with the token and the default
 * user's ID in the query string. The title is set on each resume, canUpdateTitle returns false for
 * the base class, and orientation is left unlocked.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.util.Log;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class MyBookingsFragment extends BaseOAuthWebFragment {

    @Override
    public void onResume() {
	super.onResume();
	setTitle(R.string.booking_menu_my_bookings);
    }

    @Override
    public void onTokenReceived(String token) {
	// With a null token nothing is loaded.
	if (token != null) {
	    AppUser u = AppUser.getDefaultUser();
	    String link = OAuthManager.getOAuthDomain(application)
		    + String.format("/booking/myBookings?access_token=%s&userID=%d",
			    token, u.userID);
	    // keep the access token out of the log
	    Log.v("SchooLinkLog", link.replace(token, "***"));
	    webView.loadUrl(link);
	}
    }
    
    /**
     * Returns false so that this fragment does not allow title updates, which leaves the fixed
     * title from onResume in place.
     */
    @Override
    public boolean canUpdateTitle() {
	return false;
    }
    
    @Override
    public boolean isOrientationLocked() {
	return false;
    }
}
