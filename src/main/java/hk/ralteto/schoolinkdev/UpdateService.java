/*
 * Downloads an APK from the URL passed in the start intent, shows a notification while it runs,
 * and then opens the system installer on the saved file. onStartCommand stores the URL, builds the
 * notification through createNotification, and then calls startDownload, which posts that
 * notification and queues an OkHttp call. The call's callbacks run off the main thread. A failure
 * rewrites the same notification, a success cancels it, and both paths end the service with
 * stopSelf. The URL, notification manager and builder are instance fields shared by these steps,
 * so createNotification must run before startDownload.
 */
package hk.ralteto.schoolinkdev;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class UpdateService extends Service
{
    private String                      downloadUrl;
    private NotificationManager         notificationManager;
    private NotificationCompat.Builder  notificationBuilder;

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Without extras there is no URL, so nothing starts, and START_NOT_STICKY keeps the system
        // from recreating the service for this command.
        if(intent != null && intent.getExtras() != null)
        {
            downloadUrl = intent.getExtras().getString("DOWNLOAD_URL");
            createNotification();
            startDownload();
            // START_STICKY lets the system recreate the service if it is killed during the
            // download. The system then calls onStartCommand with a null intent, which falls to
            // the return below.
            return Service.START_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    public void onCreate() {
        Log.v("SchooLinkLog", "Update Service started.");
    }

    public void onDestroy() {
        Log.v("SchooLinkLog", "Update Service ended.");
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void createNotification()
    {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Downloading update")
                .setContentIntent(pendingIntent);
    }

    public void startDownload()
    {
        Log.v("SchooLinkLog", "Downloading Update..");
        // Tag SchooLinkLog with id 1 names one notification, so the failure update and the later
        // cancel act on this same entry.
        notificationManager.notify("SchooLinkLog", 1, notificationBuilder.build());

        //start download
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(downloadUrl).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // download failed: the notification says so and the service ends
                notificationManager.notify("SchooLinkLog", 1, notificationBuilder.setContentText("Update download failed").build());
                stopSelf();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // an error status is a failed download, not a package
                if (!response.isSuccessful()) {
                    response.close();
                    // The status line becomes the exception message, for example "404 Not Found",
                    // and onFailure then marks the notification failed and stops the service.
                    onFailure(call, new IOException(response.code() + " " + response.message()));
                    return;
                }
                //download success
                String fileName = "update_" + System.currentTimeMillis() + ".apk";
                File apkFile = new File(getExternalCacheDir(), fileName);

                try {
                    BufferedSink sink = Okio.buffer(Okio.sink(apkFile));
                    sink.writeAll(response.body().source());
                    sink.close();
                } catch (IOException e) {
                    // a connection lost while the package is written is a failed download too
                    onFailure(call, e);
                    return;
                }

                //cancel notification
                notificationManager.cancel("SchooLinkLog", 1);

                //installation prompt
                Context context = getApplicationContext();
                Uri apkUri = Uri.fromFile(apkFile);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri  = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", apkFile);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed to start an activity from a service context, and the read
                // grant lets the installer open the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                startActivity(intent);

                stopSelf();
            }
        });
    }
}
