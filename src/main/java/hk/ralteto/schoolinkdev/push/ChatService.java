/*
 * Keeps an MQTT subscription open for one chat group and broadcasts other users' messages inside
 * the app. Every start intent carries the group as the chatGroup extra. The first start builds the
 * client, connects, subscribes, sets a two-minute repeating alarm and registers a connectivity
 * receiver, and both of those restart the service with the group. Later starts reconnect a dropped
 * client or move the subscription to a new group. onDestroy disconnects the client, unregisters
 * the receiver and cancels the alarm.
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

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ChatService extends BaseNotificationService implements MqttCallback {
    private MqttClient mqttClient;
    private NetworkConnectionIntentReceiver networkReceiver;

    private AppUser user;
    private ChatGroups chatGroup;

    private String getTopic() {
        // The topic combines the API key and the group ID, so the key must already be configured
        // and chatGroup set before this is called.
        return "/chatMessages/" + APIHttpClient.getInstance().getApiKey() + "/" + chatGroup.groupID;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("ClassbellLog", "ChatService: onStartCommand");

        // Intents without a group are ignored and the service is not kept sticky; this includes
        // the null intent the system passes when it restarts a sticky service.
        if (intent != null && intent.hasExtra("chatGroup")) {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setKeepAliveInterval(30);
            options.setUserName(getMetaData("MQTT_USERNAME"));
            // The options are rebuilt on each start because both the first-start and the reconnect
            // branch connect with them.
            options.setPassword(getMetaData("MQTT_PASSWORD").toCharArray());

            // The old topic must be captured before chatGroup is replaced, because getTopic reads
            // the current group; on the very first start it is null.
            String oldTopic = chatGroup != null ? getTopic() : null;
            chatGroup = (ChatGroups) intent.getSerializableExtra("chatGroup");

            if (mqttClient == null) {
                // Kept for handleMessage, which compares each message's sender with this user.
                user = AppUser.getDefaultUser();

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

                // Runs even when connecting failed, so the alarm and the receiver can restart the
                // service later and reach the reconnect branch.
                startAlarm();
                registerNetworkReceiver();
            } else if (!mqttClient.isConnected()) {
                Log.v("ClassbellLog", "ChatService: Reconnecting");
                // Connection Lost, Reconnect and Re-subscribe
                try {
                    mqttClient.connect(options);
                    subscribe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!getTopic().equals(oldTopic)) {
                // Connected for another group: the subscription, the alarm and the network
                // receiver move to this group
                try {
                    mqttClient.unsubscribe(oldTopic);
                    subscribe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Re-arming with FLAG_UPDATE_CURRENT replaces the extras in the existing
                // PendingIntent, so later alarm restarts carry the new group.
                startAlarm();
                // The receiver keeps its own reference to the group for the restart intent it
                // sends, so it is pointed at the new group too.
                networkReceiver.chatGroup = chatGroup;
            }

            return Service.START_STICKY;
        }
        else {
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        Log.v("ClassbellLog", "ChatService:onDestroy()");
        unregisterNetworkReceiver();
        this.cancelAlarm();
        super.onDestroy();
    }

    private void startAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(), ChatService.class);
        i.putExtra("chatGroup", chatGroup);
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // First fires 120,000 ms (2 * 60 * 1000) from now and then every 120,000 ms, waking the
        // device and delivering the chatGroup intent to onStartCommand.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + (2 * 60 * 1000),
                2 * 60 * 1000,
                pi);
    }

    private void cancelAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(), ChatService.class);
        // The Intent here has no extras but still matches the one from startAlarm, because
        // PendingIntent matching ignores extras, so the same alarm is cancelled.
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pi);
    }

    private void subscribe() throws MqttException {
        // Subscribe for new messages of chatMessages
        Log.v("ClassbellLog", "ChatService: subscribe to " + getTopic());

        // QoS 0 is at-most-once delivery, and with clean sessions messages published while
        // disconnected are not replayed.
        mqttClient.subscribe(getTopic(), 0);
    }

    private void handleMessage(String topic, MqttMessage message) {
        Log.v("ClassbellLog", "MQTT: OnPublish");
        // Only the exact current topic is handled, so a message that arrives for a previous group
        // after a switch is dropped.
        if (topic.equals(getTopic())) {
            Log.v("ClassbellLog", "Get Messages from MQTT: " + message.toString());
            JsonObject data = APIHttpClient.parseForJsonObject(message.toString());
            // Messages that carry the current user's own userID are skipped; any other message is
            // stored through ChatMessages.createOrUpdateMessage and broadcast under the
            // chatMessage extra.
            if (this.user.userID != data.get("userID").getAsInt()) {
                ChatMessages chatMessages = ChatMessages.createOrUpdateMessage(this.user, data);
                Intent intent = new Intent("hk.schoolink.chat.service.action");
                intent.putExtra("chatMessage", chatMessages);
                sendBroadcast(intent);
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

    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            // Registered only once per service lifetime; a group switch updates the existing
            // receiver's field instead of registering again.
            networkReceiver = new NetworkConnectionIntentReceiver(chatGroup);
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts as online only when an active network exists, is available and is connected.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {
        private ChatGroups chatGroup;

        public NetworkConnectionIntentReceiver(ChatGroups chatGroups) {
            this.chatGroup = chatGroups;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change while online restarts the service with the stored group;
            // onStartCommand then reconnects only if the client is disconnected.
            if (isOnline()) {
                Intent notificationService = new Intent(getApplicationContext(), ChatService.class);
                notificationService.putExtra("chatGroup", chatGroup);
                startService(notificationService);
            }
        }
    }
}
