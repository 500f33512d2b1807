/*
 * Web screen that, on receiving a non-null access token, loads the "/stamp/searchStudentStamps"
 * page on the OAuth domain with the token and the default user's ID.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StampSearchStudentsFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthDomain(application) + "/stamp/searchStudentStamps" +
                    String.format("?access_token=%s&userID=%d", accessToken, user.userID);
            webView.loadUrl(url);
        }
    }
}
