package hk.ralteto.schoolinkdev.fragments.messages;

import android.webkit.WebView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;

public class SendMessageFormFragment extends BaseOAuthWebFragment {
    public MessageTypes messageType;
    public AppUser user;

    @Override
    public void onResume() {
        super.onResume();

        messageType = MessageTypes.findMessageType(getArguments().getInt("MessageType"));
        setTitle(getString(R.string.send_message_form_title) + messageType.getName());

    }

    @Override
    public void onTokenReceived(String access_token) {
        if (access_token != null) {
            user = AppUser.getDefaultUser();
            messageType = MessageTypes.findMessageType(getArguments().getInt("MessageType"));

            String url = OAuthManager.getOAuthDomain(application)
                    + String.format("/messages/sendMessage?access_token=%s&messageTypeID=%d&userID=%d",
                    access_token, messageType.messageTypeID, user.userID);

            webView.loadUrl(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The form signals its outcome through schoolink: URLs.
        if (url.contains("schoolink:")) {
            if (url.equals("schoolink://cancel")) {
                popFragment();
            } else if (url.equals("schoolink://finish")) {
                UIHelpers.showMessageDialog(getActivity(), R.string.menu_send_messages, R.string.send_message_success, new Runnable() {

                    @Override
                    public void run() {
                        popFragment();
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canUpdateTitle() {
        return false;
    }
}
