/*
 * Drives real push delivery end to end. A parent logs in, which starts the sync service and the
 * MQTT push service; runServices plays the system's part by creating and starting those services.
 * The school side then either posts the web form to the test server or publishes directly to the
 * broker. Each test then waits on notifications, the stored messages, the popup and the server's
 * tables. Every wait polls, because delivery crosses threads and services.
 */
package hk.ralteto.schoolinkdev.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.MqttBroker;
import hk.ralteto.schoolinkdev.PopupActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Pushes as the school's server sends them: published to the MQTT broker on the topic the app subscribes to. */
@RunWith(RobolectricTestRunner.class)
public class MessagePushTest {
    public AppDriver app = new AppDriver();
    public MqttBroker broker = new MqttBroker();
    @Rule
    public RuleChain rules = RuleChain.outerRule(app).around(broker);

    /**
     * Keyed by service class name and kept between calls, so a service started again reuses the
     * instance made on its first start.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Runs the services the app started as the system does: one instance of each, started again on every start. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        Intent intent;
        // The queue is drained until it is empty, so services that were started while earlier ones
        // ran are handled in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A service is created only the first time its class is seen; every later intent goes
            // only through startCommand.
            if (!running.containsKey(type.getName())) running.put(type.getName(), Robolectric.buildService(type, intent).create());
            running.get(type.getName()).withIntent(intent).startCommand(0, 1);
        }
        // Gives the work that the started services posted a chance to run before the caller goes
        // on.
        app.idle(50);
    }

    /** Logs in the parent; runs the sync and the push service (connected to the broker) that the login starts. */
    private void loginParent() throws Exception {
        app.login("parent", "parent123");
        runServices();
        // The sync clears firstTimeLogin once it has stored the messages, so the tests start with
        // the parent's list filled in.
        app.waitUntil("the messages stored", () -> !PreferenceHelper.getSharedPreferences(app.activity).getBoolean("firstTimeLogin", true));
    }

    /** The teacher sends a message to the parent through the school's web form. */
    private void teacherSends(String title) throws Exception {
        // The token is registered first so that the server accepts the form request below.
        app.server.table("tokens").add(new JsonPrimitive("teacher-web"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8480/en/messages/sendMessage?access_token=teacher-web&messageTypeID=1&userID=201").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Only spaces are encoded, so a title passed here must not contain &, = or other
            // reserved characters.
            out.write(("title=" + title.replace(' ', '+') + "&body=Bring+a+hat&recipients=101").getBytes(StandardCharsets.UTF_8));
        }
        // Checking the status here makes a failed send show up at once instead of as a timeout in
        // a later wait.
        assertEquals(200, c.getResponseCode());
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newMessageArrivesAsNotificationPopupAndInTheList() throws Exception {
        loginParent();
        teacherSends("Sports Day");
        app.waitUntil("the notification", () -> shadowOf(notifications()).size() > 0);
        // The first notification is taken, which is the one the send above caused, since none were
        // waited for before it.
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Notices", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chan Tai Man: Sports Day", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the push also has the app fetch the new message (its broadcast may come after the notification)
        app.waitUntil("the new message stored", () -> {
            try {
                runServices();
            } catch (Exception e) {
                // The lambda cannot throw a checked exception, so the exception is wrapped to fail
                // the test with its cause.
                throw new AssertionError(e);
            }
            // The wait ends once message 7 for recipient 101 is in the local store.
            return Messages.findMessage(7, 101) != null;
        });

        // the popup (the school has androidPopupFeature): shows the message and opens it in the app
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        // setup() takes the built popup through create, start and resume, so its dialog is shown.
        Robolectric.buildActivity(PopupActivity.class, popup).setup();
        app.waitUntil("the popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sports Day", ((TextView) dialog.findViewById(R.id.messageTitle)).getText().toString());
        assertEquals("Chan Tai Man", ((TextView) dialog.findViewById(R.id.messageSubTitle)).getText().toString());
        dialog.findViewById(R.id.openButton).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent from the open button is handed to the app's existing activity as a new intent
        // rather than building a second activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, open);
        // the detail opens as flexible and hands over to the fixed-reply detail for this message
        app.waitForScreen(MessageDetailFragment.class);
        app.waitUntil("the message", () -> "Sports Day".contentEquals(app.<TextView>view(R.id.messageTitle).getText()));
        // The server must record message 7 as read, which shows that opening the detail reported
        // the message back.
        app.waitUntil("read on the server", () -> app.server.first("messageStatus", "messageID", 7).get("read").getAsInt() == 1);
    }

    @Test
    public void leavePushOverMqttShowsItsNotificationAndKeepsThePushServiceRunning() throws Exception {
        loginParent();
        // Connects as the school's server would, with the broker's user name and password, under
        // its own client id.
        MqttClient school = new MqttClient("tcp://127.0.0.1:1883", "school-server", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("schoolink");
        options.setPassword("schoolink".toCharArray());
        school.connect(options);
        // The topic ends with this device's UDID, the topic the push service listens on; the
        // payload is a leave action, not a message.
        school.publish("/messages/" + SystemHelper.getUdid(RuntimeEnvironment.getApplication()), new MqttMessage(
                "{\"leaveApplicationID\":3,\"action\":\"newLeaveApplication\",\"title\":\"Leave approved\",\"content\":\"Sick leave on Monday\"}".getBytes(StandardCharsets.UTF_8)));
        school.disconnect();
        // Leave pushes use notification id 1 under the SchooLinkLog tag, while message pushes use
        // id 0, as the last wait shows.
        app.waitUntil("the leave notification", () -> shadowOf(notifications()).getNotification("SchooLinkLog", 1) != null);
        assertEquals("Leave approved", shadowOf(notifications()).getNotification("SchooLinkLog", 1).extras.getString(Notification.EXTRA_TITLE));
        // Handling the leave push must not make the push service stop itself.
        assertFalse(shadowOf(running.get(NotificationService.class.getName()).get()).isStoppedBySelf());
        // A message sent after the leave push must still arrive, which shows the service is still
        // connected to the broker.
        teacherSends("Sports Day");
        app.waitUntil("the message notification", () -> shadowOf(notifications()).getNotification("SchooLinkLog", 0) != null);
    }
}
