/*
 * Web screen for the default user's substitution schedule: once the base class delivers an OAuth
 * access token, it loads the "/schedule/mySubstitutions" page on the OAuth domain with the token
 * and that user's ID in the query string.
 */
package hk.ralteto.schoolinkdev.fragments.schedule;

import android.util.Log;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class MySubstitutionFragment extends BaseOAuthWebFragment {

    @Override
    public boolean canUpdateTitle() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.schedule_my_substitution);
    }

    @Override
    public void onTokenReceived(String accessToken) {
        // A null token loads nothing and leaves the web view as it was.
        if (accessToken != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager
                    .getOAuthDomain(application) + "/schedule/mySubstitutions" +
                    String.format("?access_token=%s&userID=%d", accessToken, user.userID);
            // log without the query so the access token stays out of the log
            Log.v("SchooLinkLog", url.substring(0, url.indexOf('?')));
            webView.loadUrl(url);
        }
    }
}
