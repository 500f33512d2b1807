/*
 * Raises an emergency alert for the record in the "recordID" intent extra. Once an OAuth token
 * arrives, it shows a non-cancelable dialog whose web view loads the record's page from the OAuth
 * domain, and it loops the device ringtone. Pressing confirm acknowledges the record for the
 * default user through EmergencyManager, retrying one kind of failure a bounded number of times.
 * The alarm stops and the dialog is dismissed once the call succeeds or gives up. Dismissal
 * finishes the activity, and onDestroy frees the player.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.EmergencyManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ReceiveEmergencyActivity extends Activity implements OAuthManager.OAuthListener
{
    AppUser user;
    /**
     * Created in playAlarm and stopped in the acknowledgment callbacks; it exists only after a
     * token has arrived.
     */
    MediaPlayer mediaPlayer;

    private int recordId;

    private Dialog dialog;
    private WebView webView;


    /**
     * Counts retries after the first call, so up to six acknowledgment calls in all; retryCount is
     * not reset during the activity's life.
     */
    private int maxRetries = 5; // Set the maximum number of retries
    private int retryCount = 0; // Initialize retry count

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.dialog_background);


        recordId = getIntent().getIntExtra("recordID", 0);
        // 0 is the default when the extra is missing and is treated as no record, so the activity
        // finishes without requesting a token.
        if (recordId != 0)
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
        // The dialog work is posted to the UI thread while playAlarm runs straight away on the
        // caller's thread, so the alarm can start before the dialog appears.
        showDialog(accessToken);
        playAlarm();
    }

    public void showDialog(final String accessToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(ReceiveEmergencyActivity.this);
                // Not cancelable, so back cannot close the alert; only the acknowledgment
                // callbacks dismiss it.
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_emergency);

                RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.layout);
                layout.setBackgroundColor(UIHelpers.getTopBarColor(getApplicationContext()));

                webView = (WebView)dialog.findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);

                Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
                confirmButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The default user is read at tap time, and its id is the one the
                        // acknowledgment is sent for.
                        user = AppUser.getDefaultUser();
                        System.out.println("userid" + user.userID);
                        confirmEmergency();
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

                // The record id and token go in the query string, e.g. recordID 12 gives
                // "/emergency/view?recordID=12&access_token=" followed by the token, appended to
                // the OAuth domain.
                String url = OAuthManager.getOAuthDomain(getApplicationContext()) + String.format("/emergency/view?recordID=%d&access_token=%s", recordId, accessToken);
                webView.loadUrl(url);
            }
        });
    }

    public void confirmEmergency()
    {
        EmergencyManager.acknowledgeEmergencyRecord(user.userID, recordId, new AppManager.GetJsonCallback()
        {

            @Override
            public void onError(Exception e) {
                // Only errors whose text contains "FailResponseForRequest" are retried,
                // immediately; e.g. with retryCount at 4, one more retry runs and raises it to 5,
                // and the next such failure stops the alarm and closes the dialog.
                if (e.toString().contains("FailResponseForRequest")) {
                    if (retryCount < maxRetries) {
                        retryCount++;
                        confirmEmergency(); // Retry the call
                    } else {
                        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                        dialog.dismiss();
                    }
                } else {
                    // Any other error ends the alert at once, the same as running out of retries.
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    dialog.dismiss();
                }
            }

            @Override
            public void onResult(JsonElement jsonElement) {
                Log.v("SchooLinkLog", "" + jsonElement);
                // Success dismisses first, which finishes the activity through the dismiss
                // listener; the alarm stop follows.
                dialog.dismiss();
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            }
        });
    }


    @Override
    protected void onDestroy()
    {
        // The alarm ends with the screen, acknowledged or not.
        if (mediaPlayer != null) mediaPlayer.release();
        super.onDestroy();
    }

    public void playAlarm()
    {
        try
        {
            Uri ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, ringTone);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The player is built and given the ringtone in every case, but it is prepared and
            // started only when the ring stream volume is above zero, so a silenced ringer keeps
            // the alarm quiet.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING)!=0)
            {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                // Looping keeps it ringing until an acknowledgment callback stops it or onDestroy
                // releases the player.
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        }
        catch(Exception e)
        {
            // A failure in setting the source or preparing is only logged; the dialog stays up
            // without sound.
            e.printStackTrace();
        }
    }
}
