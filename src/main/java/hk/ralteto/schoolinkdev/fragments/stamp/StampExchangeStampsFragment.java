/*
 * Web screen that loads the "/stamp/exchangeStamps" page on the OAuth domain for the default user
 * once an access token arrives; the token and user ID go in the query string, and a null token
 * loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import android.util.Log;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StampExchangeStampsFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthDomain(application) + "/stamp/exchangeStamps" +
                    String.format("?access_token=%s&userID=%d", accessToken, user.userID);
            // log without the query so the access token stays out of the log
            Log.v("SchooLinkLog", url.substring(0, url.indexOf('?')));
            webView.loadUrl(url);
        }
    }
}
