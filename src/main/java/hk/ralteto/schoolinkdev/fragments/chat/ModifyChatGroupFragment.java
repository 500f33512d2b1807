/*
 * Loads a web page for creating or editing a chat group once an OAuth access token arrives, and
 * closes itself when the page reports that the group was saved. The page address depends on
 * whether newInstance was given a group: without one the add page opens, with one the edit page
 * for that group id. A "chat:onGroupUpdated:" navigation refreshes the user's chat groups and then
 * pops the fragment whether the refresh succeeds or fails.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;

public class ModifyChatGroupFragment extends BaseOAuthWebFragment {

    public ChatGroups chatGroup = null;

    public static ModifyChatGroupFragment newInstance(ChatGroups chatGroup) {
        Bundle arguments = new Bundle();

        // A null group leaves the argument out, which makes onTokenReceived open the add page.
        if (chatGroup != null) {
            arguments.putSerializable("chatGroup", chatGroup);
        }

        ModifyChatGroupFragment frag = new ModifyChatGroupFragment();
        frag.setArguments(arguments);

        return frag;
    }

    @Override
    public void onTokenReceived(final String accessToken) {
        // Without a token no page is loaded.
        if (accessToken == null) {
            return;
        }

        AppUser currentUser = AppUser.getDefaultUser();

        if (getArguments().containsKey("chatGroup")) {
            chatGroup = (ChatGroups) getArguments().getSerializable("chatGroup");
        }

        String url = null;

        if (chatGroup == null) {
            url = OAuthManager.getOAuthDomain(application) + String.format("/chat/addChatGroup?access_token=%s&userID=%d", accessToken, currentUser.userID);
        } else {
            url = OAuthManager.getOAuthDomain(application) + String.format("/chat/editChatGroup/%d/?access_token=%s&userID=%d", chatGroup.groupID, accessToken, currentUser.userID);
        }

        // The token is masked before the address is logged.
        Log.v("SchooLinkLog", url.replace(accessToken, "***"));
        webView.loadUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Navigations to the "chat:" scheme are page signals; returning true stops the WebView
        // from loading them, while any other address returns false and loads normally.
        if (url.startsWith("chat:")) {
            url = url.replace("chat:", "");

            if (url.startsWith("onGroupUpdated:")) {
                // The page reports a saved group: reload the user's chat groups, then close this page
                showProgress();

                ChatManager.refreshChatGroups(AppUser.getDefaultUser().userID, new AppManager.CompletionCallback() {
                    @Override
                    public void onFailure() {
                        hideProgress();
                        popFragment();
                    }

                    @Override
                    public void onSuccess() {
                        hideProgress();
                        popFragment();
                    }
                });

                return true;
            }

        }

        return false;
    }

}
