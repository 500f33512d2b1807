/*
 * Shows one message as a modal dialog over a background layout, chosen by the "userID" and
 * "messageID" intent extras. onCreate looks the message up in local storage and shows it at once.
 * If the message is not stored, onCreate fetches it through AppManager, and this activity receives
 * the result as its CompletionCallback, where onSuccess repeats the lookup. Closing the dialog,
 * opening the message or any other dismissal finishes the activity. The open button also
 * relaunches the app's launch activity with the message and user ids.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PopupActivity extends Activity implements AppManager.CompletionCallback {

    /**
     * Owner id from the "userID" extra; 0 when the extra is absent.
     */
    private int userId;
    private AppUser appUser;

    /**
     * Id from the "messageID" extra, also 0 by default; together with userId it keys both local
     * lookups.
     */
    private int messageId;
    private Messages message;

    private Dialog dialog;
    private WebView webView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_background);
        // Without a default user nothing is fetched or shown, and the activity finishes at once.
        AppUser defaultUser = AppUser.getDefaultUser();
        if (defaultUser != null) {
            userId = getIntent().getIntExtra("userID", 0);
            messageId = getIntent().getIntExtra("messageID", 0);
            message = Messages.findMessage(messageId, userId);
            if (message != null) {
                showPopup();
            } else {
                // The HTTP client is configured only on the fetch path, since a locally found
                // message needs no network call.
                APIHttpClient httpClient = APIHttpClient.getInstance();
                httpClient.configure(getApplicationContext());
                AppManager.fetchMessageForUser(messageId, userId, this);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onFailure() {
        finish();
    }

    @Override
    public void onSuccess() {
        // The fetch only reports completion, so the message is read back from local storage; if it
        // is still missing, the activity ends instead of showing an empty dialog.
        message = Messages.findMessage(messageId, userId);
        if (message != null) {
            showPopup();
        } else {
            finish();
        }
    }

    public void showPopup() {
        appUser = AppUser.findUser(userId);
        // Posted with runOnUiThread because showPopup is also reached from onSuccess, whose thread
        // this code does not fix; all view work stays on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(PopupActivity.this);
                // Not cancelable, so back or an outside tap does not close it; only the two
                // buttons do.
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog);
                RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.layout);
                layout.setBackgroundColor(UIHelpers.getTopBarColor(getApplicationContext()));
                webView = (WebView)dialog.findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);
                TextView messageTitle = (TextView)dialog.findViewById(R.id.messageTitle);
                messageTitle.setText(message.title);
                TextView fromWhoTextView = (TextView)dialog.findViewById(R.id.messageSubTitle);
                // The subtitle is the name of the local user matching userId; appUser is read
                // before posting, on the calling thread.
                fromWhoTextView.setText(appUser.getName());
                Button openButton = (Button)dialog.findViewById(R.id.openButton);
                openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finish and dismiss come first and the launch follows; the dismiss
                        // listener then calls finish a second time on the already finishing
                        // activity.
                        finish();
                        dialog.dismiss();

                        // The extras tell the launch activity which message to open, e.g.
                        // Message=42 and USER=7 with OPEN_FROM_NOTIFICATION set to true.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("OPEN_FROM_NOTIFICATION", true);
                        bundle.putInt("Message", messageId);
                        bundle.putInt("USER", userId);

                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        dialog.dismiss();
                    }
                });
                // Any dismissal, including the buttons' own dismiss calls, ends the activity so no
                // empty background screen is left.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();

                // Loaded after show, with the API root from getAbsoluteUrl("") as base URL, so
                // relative links and images in the message HTML resolve against the server.
                webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), message.getHTML(), "text/html", "UTF-8", null);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in a localized one before anything is created, so resources for
        // the dialog resolve through it.
        super.attachBaseContext(MyContextWrapper.createLocalizedContext(newBase));
    }
}
