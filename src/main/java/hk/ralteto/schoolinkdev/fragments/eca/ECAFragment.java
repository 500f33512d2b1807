/*
 * Opens the ECA web page once an OAuth token arrives, building the URL from the OAuth domain, the
 * token and the default user's ID; a null token leaves the web view untouched.
 */
package hk.ralteto.schoolinkdev.fragments.eca;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ECAFragment extends BaseOAuthWebFragment {
	@Override
	public void onTokenReceived(String token) {
		if (token == null)
			return;

		AppUser defaultUser = AppUser.getDefaultUser();
		String url =
		        OAuthManager.getOAuthDomain(application)
		                + String.format("/eca/index?access_token=%s&userID=%d", token,
		                        defaultUser.userID);

		webView.loadUrl(url);
	}
}
