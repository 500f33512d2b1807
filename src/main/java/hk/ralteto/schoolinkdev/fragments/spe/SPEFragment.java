/*
 * Web screen that, once the base class delivers an access token, loads the "/spe/index" page on
 * the OAuth domain for the default user, passing the token and that user's ID as query parameters;
 * a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.spe;

import android.util.Log;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class SPEFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager
                    .getOAuthDomain(application) + "/spe/index" +
                    String.format("?access_token=%s&userID=%d", accessToken, user.userID);
            // log without the query so the access token stays out of the log
            Log.v("SchooLinkLog", url.substring(0, url.indexOf('?')));
            webView.loadUrl(url);
        }
    }

}
