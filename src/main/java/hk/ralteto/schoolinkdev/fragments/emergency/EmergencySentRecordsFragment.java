/*
 * Shows the emergency sent-records web page for the default user. It sets a fixed title on resume
 * and returns false from canUpdateTitle. A non-null token from onTokenReceived is combined with
 * the OAuth domain and the user's integer ID into the URL that gets loaded.
 */
package hk.ralteto.schoolinkdev.fragments.emergency;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class EmergencySentRecordsFragment extends BaseOAuthWebFragment {

	public EmergencySentRecordsFragment() {
		super();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.emergency_record);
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
		                + String.format("/emergency/sentRecords?access_token=%s&userID=%d", token,
		                        defaultUser.userID);

		webView.loadUrl(url);
	}
}
