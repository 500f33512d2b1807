/*
 * Once an OAuth token arrives, loads the user comments form in the web view, passing the token and
 * the default user's ID.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class UserCommentsFragment extends BaseOAuthWebFragment implements OAuthManager.OAuthListener {
    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing, leaving the web view unchanged.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String oauthDomain = OAuthManager.getOAuthDomain(this.application);
            // %d writes the user ID in decimal; the token is inserted exactly as received.
            String url = oauthDomain + String.format("/userComments/form?access_token=%s&userID=%d",
                    token, user.userID);

            this.webView.loadUrl(url);
        }
    }
}
