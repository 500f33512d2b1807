/*
 * Shows the emergency acknowledged-records web page for the default user. It sets a fixed title on
 * resume and returns false from canUpdateTitle. When onTokenReceived gets a non-null token, it
 * appends the token and the integer user ID to the OAuth domain and loads that URL.
 */
package hk.ralteto.schoolinkdev.fragments.emergency;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class EmergencyAcknowledgedRecordsFragment extends BaseOAuthWebFragment {

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.emergency_receiving_record);
	}

	@Override
	public boolean canUpdateTitle() {
		return false;
	}

	@Override
	public void onTokenReceived(String token) {
		if (token == null)
			return;

		AppUser defaultUser = AppUser.getDefaultUser();
		String url =
		        OAuthManager.getOAuthDomain(application)
		                + String.format("/emergency/acknowledgedRecords?access_token=%s&userID=%d",
		                        token, defaultUser.userID);

		webView.loadUrl(url);
	}
}
