/*
 * Loads the attendance away page in a web view once an OAuth token arrives; the URL is built from
 * the OAuth domain, the default user's ID and the token, and a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.util.Log;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class AttendanceActivityFragment extends BaseOAuthWebFragment {

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_activity);
    }

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser currentUser = AppUser.getDefaultUser();

            String baseURL = OAuthManager.getOAuthDomain(application);
            // For user 17 the path starts "/attendance/away?userID=17&access_token=" and the token
            // follows.
            String relativePath = String.format("/attendance/away?userID=%d&access_token=%s", currentUser.userID, token);

            String url = baseURL + relativePath;

            // The access token is masked before logging
            Log.v("SchooLinkLog", url.replace(token, "***"));

            webView.loadUrl(url);
        }
    }
}
