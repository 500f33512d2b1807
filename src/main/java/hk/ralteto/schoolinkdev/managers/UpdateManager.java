/*
 * Checks the server for a newer app version and, if there is one, asks the user in a confirm
 * dialog to open either a direct download link or the Google Play listing. checkForUpdates
 * compares the server's Version with the installed version name. If no Play URL is given or the
 * device lacks the Play Store, it prompts with the download link. Otherwise checkWebVersion
 * fetches the Play listing page and prompts only if the version scraped from that page is also
 * newer. The activity given to the constructor is used for version lookup, Play Store detection,
 * the dialogs and starting the view intent.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class UpdateManager {
    private BaseActionBarActivity activity;

    public UpdateManager(BaseActionBarActivity activity) {
        //UpdateManager is responsible for checking new version updates.
        this.activity = activity;
    }

    /**
     * Check for installed App update
     */
    public void checkForUpdates() {
        // A failed request is only printed, so the user sees nothing and no prompt appears.
        APIHttpClient.getJsonObject("/api/checkUpdates", new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject) data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
            }

            public void onResponse(int statusCode, JsonObject response) {
                JsonObject data = response.get("data").getAsJsonObject();
                String version = data.get("Version").getAsString();
                String currentVersion = SystemHelper.getVersionName(activity);
                // A positive compareVersions result is taken to mean that the server version is
                // newer than the installed one. Equal or older versions end the check silently.
                if (SystemHelper.compareVersions(version, currentVersion) > 0) {
                    //Prompt update
                    //If there is google-play-url, check if the real play store version is actually newer
                    String googlePlayURL = data.get("GooglePlayURL").getAsString();
                    // The else-if condition below is the logical complement of this one, so a
                    // newer version leads to exactly one of the two prompt paths.
                    if (googlePlayURL.isEmpty() || !SystemHelper.hasPlayStore(activity)){
                        promptDownload(data.get("downloadLink").getAsString());
                    } else if (!googlePlayURL.isEmpty() && SystemHelper.hasPlayStore(activity)){
                        checkWebVersion(googlePlayURL);
                    }
                }
            }
        });
    }

    public void checkWebVersion(final String googlePlayURL){
        // The Play listing is fetched as a raw string. Fetch errors are dropped, so no prompt is
        // shown when the page cannot be loaded.
        APIHttpClient.getExternalString(googlePlayURL, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (String) data);
            }


            @Override
            public void onException(int statusCode, Exception e) {
                //Ignore
            }

            public void onResponse(int statusCode, String response) {
                // The version is the trimmed text between the softwareVersion marker and the next
                // closing div. For example, itemprop="softwareVersion"> 2.3.1 </div> yields
                // "2.3.1".
                final String htmlBeginning = "itemprop=\"softwareVersion\">";
                final String htmlEnding = "</div>";
                int betaVersionStart = response.indexOf(htmlBeginning);
                int betaVersionEnd = response.indexOf(htmlEnding, betaVersionStart);
                // If the marker is missing, start is -1 and the end search runs from the beginning
                // of the page, so all three checks are needed before calling substring.
                if (betaVersionStart != -1 && betaVersionEnd != -1 && betaVersionStart < betaVersionEnd) { //Valid string
                    String betaVersion = response.substring(betaVersionStart + htmlBeginning.length(), betaVersionEnd).trim();
                    String currentVersion = SystemHelper.getVersionName(activity);
                    if (SystemHelper.compareVersions(betaVersion, currentVersion) > 0){ //Real version is higher
                        promptGooglePlay(googlePlayURL);
                    }
                }
            }
        });

    }

    /**
     * Confirming the dialog opens the link with an ACTION_VIEW intent, which the system hands to a
     * browser or other handler.
     */
    public void promptDownload(final String downloadLink) {
        UIHelpers.showConfirmDialog(activity, R.string.update_title, R.string.update_message_google, new Runnable() {
            @Override
            public void run() {
                //Jump to new browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Uses the same title and message resources as promptDownload; only the link opened through
     * ACTION_VIEW differs.
     */
    public void promptGooglePlay(final String googlePlayLink){
        UIHelpers.showConfirmDialog(activity, R.string.update_title, R.string.update_message_google, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayLink)) ;
                activity.startActivity(intent);
            }
        });
    }
}
