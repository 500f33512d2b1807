/*
 * Loads the English self-account portfolio page in the inherited web view once an OAuth token
 * arrives. The login and viewed user IDs come from the arguments. The URL contains the token, but
 * it is logged with the token masked.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.util.Log;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class SelfAccountViewEngFragment extends BaseOAuthWebFragment {

	int loginUserId;
	int viewUserId;
	
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.portfolio_self_account_eng);
	}
	
	@Override
	public boolean canUpdateTitle() {
		return false;
	}
	
	@Override
	public void onTokenReceived(String token) {
		// A null token loads nothing.
		if(token != null) {
			Bundle bundle = this.getArguments();
			// Without arguments, both IDs keep their current values, which are 0 unless set
			// earlier.
			if(bundle != null) {
				loginUserId = bundle.getInt("loginUserID");
				viewUserId = bundle.getInt("viewUserID");
			}
			
			String url = OAuthManager.getOAuthDomain(application)
					+ String.format("/portfolio/descriptionEng?userID=%d&studentUserID=%d&access_token=%s",
					loginUserId, viewUserId, token);
			Log.v("SchooLinkLog", url.replace("access_token=" + token, "access_token=***"));
			webView.loadUrl(url);
		}
	}
}
