/*
 * Shows the payment history of the user named by the "userID" argument in an OAuth-backed web
 * view. The user is looked up only once a non-null token arrives, and the URL carries both the
 * token and that user's ID.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PaymentBalanceFragment extends BaseOAuthWebFragment {

    private AppUser user;

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_account_balance);
    }

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            user = AppUser.findUser(getArguments().getInt("userID"));

            String link = OAuthManager.getOAuthDomain(application) + String.format("/payment/history?access_token=%s&userID=%d", token, user.userID);
            webView.loadUrl(link);
        }
    }

    @Override
    public boolean canUpdateTitle() {
        return false;
    }

}
