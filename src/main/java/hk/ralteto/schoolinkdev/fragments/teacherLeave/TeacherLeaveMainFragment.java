/*
 * When a non-null access token arrives, builds the teacher-leave web page URL from the OAuth
 * domain, the default user's ID and the token, and may append a suffix from the fragment
 * arguments. It then logs the URL with the token masked and loads it into the inherited web view.
 */
package hk.ralteto.schoolinkdev.fragments.teacherLeave;

import android.os.Bundle;
import android.util.Log;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class TeacherLeaveMainFragment extends BaseOAuthWebFragment {


    @Override
    public void onTokenReceived(String newAccessToken) {
        // Set web-view URL
        if (newAccessToken != null) {

            AppUser currentUser = AppUser.getDefaultUser();

            Bundle bundle = this.getArguments();

            String url = OAuthManager.getOAuthDomain(application) + String.format(
                    "/teacherLeaveReact/index?userID=%d&access_token=%s",
                    currentUser.userID, newAccessToken
            );

            // If the arguments lack "leaveReactUrl", getString returns null and the string
            // concatenation appends the text "null" to the URL.
            if(bundle != null) {
                // Append the leaveReactUrl argument to the page URL
                url = OAuthManager.getOAuthDomain(application) + String.format(
                        "/teacherLeaveReact/index?userID=%d&access_token=%s",
                        currentUser.userID, newAccessToken
                ) + bundle.getString("leaveReactUrl");
            }

            // Keep the access token out of the log
            Log.v("SchooLinkLog", url.replace("access_token=" + newAccessToken, "access_token=***"));
            webView.loadUrl(url);

        }
    }
}
