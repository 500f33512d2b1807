/*
 * Shows the course-activity web page once an OAuth token arrives. It loads the main-menu path on
 * the OAuth domain, with the token and the default user's ID as query parameters, and sets the
 * title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.util.Log;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class CourseActivityAttendanceFragment extends BaseOAuthWebFragment
{

	@Override
	public void onResume()
	{
		super.onResume();
		setTitle(R.string.course_activities);
	}

	@Override
	public void onTokenReceived(String authToken)
	{
		// A null token leaves the web view without a page.
		if (authToken != null)
		{
			AppUser appUser = AppUser.getDefaultUser();
			String accessUrl = OAuthManager.getOAuthDomain(application) + String.format("/courseActivity/mainMenu?access_token=%s&userID=%d", authToken, appUser.userID);
			Log.v("SchooLinkLog", accessUrl);
			webView.loadUrl(accessUrl);
		}
	}
}
