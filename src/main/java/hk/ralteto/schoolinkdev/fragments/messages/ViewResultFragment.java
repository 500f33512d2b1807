package hk.ralteto.schoolinkdev.fragments.messages;

import android.webkit.WebView;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ViewResultFragment extends BaseOAuthWebFragment {
    public int messageId;

    @Override
    public void onTokenReceived(String access_token) {
        if(access_token != null) {
            AppUser user = AppUser.getDefaultUser();
            messageId = this.getArguments().getInt("messageID");

            String url = OAuthManager.getOAuthDomain(application) + String.format("/messages/viewResult/%d?access_token=%s&userID=%d",messageId, access_token, user.userID);
            webView.loadUrl(url);
        }
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(!url.contains("/messages/viewResult/%d?access_token=%s&userID=%d"))
            return super.shouldOverrideUrlLoading(view, url);
        else
            return false;

    }

    @Override
    public boolean isOrientationLocked() {
        return false;
    }
}
