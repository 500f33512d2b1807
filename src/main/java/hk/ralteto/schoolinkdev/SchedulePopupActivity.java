/*
 * Shows a substitution schedule notice for the "substituteScheduleID" intent extra in a
 * non-cancelable dialog. Once OAuthManager returns an access token, the dialog's web view loads
 * the substitution page from the OAuth domain. The confirm button calls the page's own
 * substituteAck() script and finishes. Dismissing the dialog also finishes the activity, and the
 * base context is localized before creation.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class SchedulePopupActivity extends Activity implements OAuthManager.OAuthListener
{
    private int substituteScheduleId;

    private Dialog dialog;
    private WebView webView;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(MyContextWrapper.createLocalizedContext(newBase));
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.dialog_background);


        substituteScheduleId = getIntent().getIntExtra("substituteScheduleID", 0);
        // A missing extra reads as 0, which closes the activity without asking for a token.
        if (substituteScheduleId != 0)
        {
            OAuthManager.requestAccessToken(this, this);
        }
        else
        {
            finish();
        }
    }


    @Override
    public void onTokenReceived(String accessToken)
    {
        showDialog(accessToken);
    }
    /**
     * Built inside runOnUiThread because onTokenReceived arrives on whatever thread OAuthManager
     * uses; the token is final so the posted runnable can capture it.
     */
    public void showDialog(final String accessToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(SchedulePopupActivity.this);
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_schedule);

                RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.layout);
                layout.setBackgroundColor(UIHelpers.getTopBarColor(getApplicationContext()));

                webView = (WebView)dialog.findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);

                Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // evaluateJavascript exists from API 19 (KITKAT); older versions make the
                        // same call by loading a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript("substituteAck();", null);
                        } else {
                            webView.loadUrl("javascript:substituteAck();");
                        }
                        // The acknowledgment is whatever substituteAck does in the loaded page;
                        // this code does not wait for that script before finishing.
                        finish();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        finish();
                    }
                });

                dialog.show();

                // e.g. id 8 gives "/schedule/viewSubstitution/8?access_token=" plus the token,
                // appended to the OAuth domain.
                String url = OAuthManager.getOAuthDomain(getApplicationContext()) + String.format("/schedule/viewSubstitution/%d?access_token=%s", substituteScheduleId, accessToken);
                webView.loadUrl(url);
            }
        });
    }
}
