package hk.ralteto.schoolinkdev.fragments.messages;

import android.webkit.WebView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ViewNonReplyFragment extends BaseOAuthWebFragment {
    public int messageId;

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.message_detail_non_reply);
    }

    @Override
    public void onTokenReceived(String access_token) {
        if(access_token != null) {
            messageId = this.getArguments().getInt("messageID");

            AppUser user = AppUser.getDefaultUser();

            String url = OAuthManager.getOAuthDomain(application) + String.format("/messages/viewResultNotReply/%d?access_token=%s&userID=%d", messageId, access_token, user.userID);
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(!url.contains("/messages/viewResultNotReply/%d?access_token=%s&userID=%d"))
            return super.shouldOverrideUrlLoading(view, url);
        else
            return false;
    }

    @Override
    public boolean isOrientationLocked() {
        return false;
    }

    @Override
    public boolean canUpdateTitle() {
        return false;
    }
}
