/*
 * Shows the default user's attendance class list in a web view, loading a server page once an
 * OAuth token arrives and resetting the title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.util.Log;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class AttendanceRecordsFragment extends BaseOAuthWebFragment {
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle(R.string.attendance_menu_check_records);
	}
	
	@Override
	public void onTokenReceived(String token) {
		if (token != null) {
			AppUser user = AppUser.getDefaultUser();
			// The OAuth domain is joined with a path whose query carries the token and the default
			// user's ID, so userID 42 ends the URL with userID=42; a null token loads nothing.
			String url = OAuthManager.getOAuthDomain(application) +
					String.format("/attendance/studentRecordsClassesList?access_token=%s&userID=%d", token, user.userID);
			
			// The access token is kept out of the log
			Log.v("SchooLinkLog", url.replace("access_token=" + token, "access_token=***"));
			webView.loadUrl(url);
		}
	}
}
