/*
 * Loads the activity events page into the inherited web view once an OAuth token arrives. The
 * token and the default user's ID are passed as query parameters.
 */
package hk.ralteto.schoolinkdev.fragments.activities;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ActivityMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // A null token leaves the web view as it is.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthDomain(application) + String.format("/activity/events?access_token=%s&userID=%d", token, user.userID);
            webView.loadUrl(url);
        }
    }

}
