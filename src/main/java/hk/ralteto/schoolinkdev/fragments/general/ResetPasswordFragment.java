/*
 * Loads the server's password reset page in the web view once an OAuth access token arrives, and
 * pops the fragment when the page navigates to the completion URL.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.webkit.WebView;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ResetPasswordFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String access_token) {
        // A null token loads nothing, and the web view stays as it was.
        if (access_token != null) {

            AppUser defaultUser = AppUser.getDefaultUser();
            if (defaultUser != null) {
                // With a default user, that user's id is added after the token, as in
                // access_token=abc&userID=42; otherwise only the token is sent.
                String url = OAuthManager.getOAuthDomain(application) + String.format("/resetPassword/index?access_token=%s&userID=%d", access_token, defaultUser.userID);
                webView.loadUrl(url);
            } else {
                String url = OAuthManager.getOAuthDomain(application) + String.format("/resetPassword/index?access_token=%s", access_token);
                webView.loadUrl(url);

            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view keep loading every URL, the completion one included;
        // popping the fragment is only a side effect.
        if (url.equals("schoolink://completeResetPassword")) {
            popFragment();
        }

        return false;
    }
}
