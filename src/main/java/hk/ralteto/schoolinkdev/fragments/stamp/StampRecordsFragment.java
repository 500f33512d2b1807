/*
 * Web screen showing stamp records for the user whose ID arrives as the "userID" argument. When a
 * token arrives it looks that user up with AppUser.findUser and loads "/stamp/myStamps" with the
 * token and that user's ID; a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StampRecordsFragment extends BaseOAuthWebFragment {
    private AppUser user;
    public String title2;
    @Override
    public boolean canUpdateTitle() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(title2);
    }
    @Override
    public void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            user = AppUser.findUser(getArguments().getInt("userID"));
            String url = OAuthManager.getOAuthDomain(application) + "/stamp/myStamps" +
                    String.format("?access_token=%s&userID=%d", accessToken, user.userID);

            webView.loadUrl(url);
        }
    }
}
