/*
 * Keeps an MQTT subscription on a per-device topic and passes each push to PushNotificationHelper
 * as either a leave or a message notification. The first start configures APIHttpClient and
 * ActiveAndroid itself, because PushBootReceiver can start the service before anything else has
 * set them up. It then connects, subscribes, sets a repeating two-minute alarm and registers a
 * connectivity receiver. Later starts from the alarm, the receiver or PushBootReceiver only
 * reconnect when the client has dropped. The service is always sticky.
 */
package hk.ralteto.schoolinkdev.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class NotificationService extends BaseNotificationService implements MqttCallback {
    private MqttClient mqttClient;
    private NetworkConnectionIntentReceiver networkConnectionMonitor;
    /**
     * 1000 * 60 * 2 = 120,000 ms, used as both the first delay and the repeat period of the alarm;
     * this is separate from the 30-second MQTT keep-alive in the connect options.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 2; // 120 seconds
    private static final String TOPIC_PREFIX     = "/messages/";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("ClassbellLog", "NotificationService: onStartCommand");

        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setKeepAliveInterval(30);
        options.setUserName(getMetaData("MQTT_USERNAME"));
        options.setPassword(getMetaData("MQTT_PASSWORD").toCharArray());

        if (mqttClient == null) {
            // The API credentials have to be loaded in this process before anything uses
            // APIHttpClient, since this start may not follow any app screen.
            APIHttpClient.getInstance().configure(this);

            // Initialized once, on first start, before any pushed model is read or saved.
            ActiveAndroid.initialize(DatabaseManager.buildDatabaseConfiguration(this));

            notificationHelper = getNotificationHelper(this);
            pushNotificationHelper = new PushNotificationHelper(notificationHelper, this, false);

            String clientId = MqttClient.generateClientId();
            try {
                mqttClient = new MqttClient(getMetaData("MQTT_BROKER_URL"), clientId, new MemoryPersistence());
                mqttClient.setCallback(this);
                mqttClient.connect(options);

                subscribe();
            } catch (Exception e) {
                e.printStackTrace();
            }

            keepAlive();
            registerBroadcastReceivers();
        } else if (!mqttClient.isConnected()) {
            Log.v("ClassbellLog", "NotificationService: Reconnecting");
            // Connection Lost, Reconnect and Re-subscribe
            try {
                mqttClient.connect(options);
                subscribe();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sticky on every path; the intent is never read, so a null intent from a system restart
        // follows the same checks.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }

            unregisterBroadcastReceivers();
        }

        super.onDestroy();
    }

    private String getTopic() {
        // There is one topic per device, keyed by SystemHelper's UDID, and handleMessage drops
        // anything published on other topics.
        return TOPIC_PREFIX + SystemHelper.getUdid(this);
    }

    private void keepAlive() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent();
        i.setClass(this, NotificationService.class);
        i.setAction("notification." + getApplicationContext().getPackageName());
        // The action and flags are fixed, so a later first start matches the same PendingIntent,
        // and setRepeating replaces the earlier schedule instead of adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pendingIntent);
    }

    private void subscribe() throws MqttException {
        if (SystemHelper.hasUdid(this)) {
            // Subscribes only when the device has a UDID, with QoS 1 so the broker delivers each
            // push at least once while connected.
            mqttClient.subscribe(getTopic(), 1);
        }
    }

    private void handleMessage(String topic, MqttMessage message) {
        Log.v("ClassbellLog", "MQTT: OnPublish");
        if (topic.equals(getTopic())) {
            Log.v("ClassbellLog", "Get Messages from MQTT: " + message.toString());
            JsonObject data = APIHttpClient.parseForJsonObject(message.toString());
            // A payload with leaveApplicationID goes to the leave handler even if it also has
            // messageID; payloads with neither key are ignored.
            if (data.has("leaveApplicationID")) {
                pushNotificationHelper.handleLeavePush(data);
            } else if (data.has("messageID")) {
                pushNotificationHelper.handleMessagePush(data);
            }
        }
    }

    /** MQTT Methods Start */

    @Override
    public void connectionLost(Throwable throwable) {
        // No action needed
    }

    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
        handleMessage(s, mqttMessage);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        // No action needed
    }

    /** MQTT Methods End */

    private void registerBroadcastReceivers() {
        if (networkConnectionMonitor == null) {
            networkConnectionMonitor = new NetworkConnectionIntentReceiver();
            registerReceiver(networkConnectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void unregisterBroadcastReceivers() {
        if (networkConnectionMonitor != null) {
            unregisterReceiver(networkConnectionMonitor);
            networkConnectionMonitor = null;
        }
    }

    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change while online restarts the service; onStartCommand then
            // reconnects only if the client is not connected.
            if (isOnline()) {
                Intent notificationService = new Intent(getApplicationContext(), NotificationService.class);
                startService(notificationService);
            }
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts as online only when an active network exists, is available and is connected.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }
}
