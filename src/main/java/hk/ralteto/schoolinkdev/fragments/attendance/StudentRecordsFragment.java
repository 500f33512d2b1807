/*
 * Shows one student's attendance records in a web view once an OAuth token arrives, building the
 * page address from the default user and a student ID taken from the arguments.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.util.Log;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StudentRecordsFragment extends BaseOAuthWebFragment
{
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle(R.string.attendance_menu_check_records);
	}
	
	@Override
	public void onTokenReceived(String token) {
		if (token != null) {
			AppUser user = AppUser.getDefaultUser();
			// The arguments must carry studentUserID, which is used to look up the student. The
			// URL then has the viewer's ID followed by the student's, for example
			// userID=7&studentUserID=15.
			AppUser student = AppUser.findUser(getArguments().getInt("studentUserID"));
			String url = OAuthManager.getOAuthDomain(application) +
					String.format("/attendance/studentRecords?access_token=%s&userID=%d&studentUserID=%d", token, user.userID, student.userID);
			
			// The access token is kept out of the log
			Log.v("SchooLinkLog", url.replace("access_token=" + token, "access_token=***"));
			webView.loadUrl(url);
		}
	}
}
