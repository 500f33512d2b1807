/*
 * Loads the parenting section into the inherited web view once an OAuth token arrives, passing the
 * token and the default user's ID as query parameters on the OAuth domain; a null token leaves the
 * web view as it was.
 */
package hk.ralteto.schoolinkdev.fragments.parenting;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ParentingMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // open parenting
        if (token != null) {
            AppUser u = AppUser.getDefaultUser();

            String link = OAuthManager.getOAuthDomain(application) +
                    String.format("/parenting/index?access_token=%s&userID=%d",
                            token, u.userID);
            webView.loadUrl(link);
        }
    }

}
