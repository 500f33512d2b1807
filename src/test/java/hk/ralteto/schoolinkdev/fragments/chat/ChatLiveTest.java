/*
 * Tests live delivery of chat messages through ChatService, using an MQTT broker rule next to the
 * AppDriver's HTTP server. The first test goes through the UI to a group conversation and takes
 * the service start that the screen requested. It runs that start by hand with Robolectric's
 * ServiceController, posts a message as another user straight to the HTTP API, and waits for it to
 * show and be marked read on both sides. It then checks that leaving the conversation stops the
 * service. The second test starts the service for one group, then delivers a second start command
 * for another group and expects messages of that group to arrive. Each test destroys its service
 * in a finally block so no connection outlives it.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.MqttBroker;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.ChatService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The open conversation receives other members' messages live over MQTT (ChatService). */
@RunWith(RobolectricTestRunner.class)
public class ChatLiveTest {
    @Rule
    public AppDriver app = new AppDriver();
    @Rule
    public MqttBroker broker = new MqttBroker();


    @Test
    public void anotherMembersMessageArrivesLiveAndIsMarkedRead() throws Exception {
        app.login("parent", "parent123");
        app.clickText("Chat");
        ChatListFragment list = app.waitForScreen(ChatListFragment.class);
        // Both chat groups must be loaded before a row can be clicked by its text.
        app.waitUntil("the groups", () -> list.getListAdapter().getCount() == 2);
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        // the screen starts the chat service; the system runs it: it subscribes to the group's topic
        Intent start = shadowOf(app.activity.getApplication()).getNextStartedService();
        while (!ChatService.class.getName().equals(start.getComponent().getClassName())) start = shadowOf(app.activity.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and runs create and a first start command itself.
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, start).create().startCommand(0, 1);
        try {
            // the teacher sends from her phone
            try (Response r = APIHttpClient.getHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:8480/api/createChatMessage")
                    .header("SchooLinkKey", APIHttpClient.getInstance().getApiKey())
                    .post(new FormBody.Builder().add("userID", "201").add("groupID", "2").add("content", "Photos are in the album now.").build()).build()).execute()) {
                // The message is sent over HTTP as user 201, not through the app, so the only way
                // it can reach the open screen is the live path.
                assertEquals(200, r.code());
            }
            app.waitUntil("the live message", () -> shownTexts().contains("Photos are in the album now."));
            // The server assigns the message id; it is looked up by content so the read-state
            // checks below can find the same row.
            int id = app.server.first("chatMessages", "content", "Photos are in the album now.").get("messageID").getAsInt();
            // 101 is the logged-in parent, whose id must be added to the message's readBy array
            // once the screen shows it.
            app.waitUntil("read on the server", () -> app.server.first("chatMessages", "messageID", id).getAsJsonArray("readBy").toString().contains("101"));
            app.waitUntil("read here", () -> ChatMessages.countUnread(2) == 0);
            // leaving the conversation stops the service
            app.activity.onBackPressed();
            // The stop request after leaving is recorded like the start; only the class name is
            // compared.
            assertEquals(ChatService.class.getName(), shadowOf(app.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        } finally {
            // Runs even when an assertion fails, so the service is torn down before the next test.
            service.destroy();
        }
    }

    @Test
    public void theServiceStartedAgainForAnotherGroupReceivesThatGroup() throws Exception {
        app.login("parent", "parent123");
        // Starts the service without any screen, for group 1, with start id 1.
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, groupIntent(1)).create().startCommand(0, 1);
        try {
            // A second start command with start id 2 goes to the same instance, as a repeated
            // startService call would.
            service.get().onStartCommand(groupIntent(2), 0, 2);
            try (Response r = APIHttpClient.getHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:8480/api/createChatMessage")
                    .header("SchooLinkKey", APIHttpClient.getInstance().getApiKey())
                    .post(new FormBody.Builder().add("userID", "201").add("groupID", "2").add("content", "Sports day is on Friday.").build()).build()).execute()) {
                assertEquals(200, r.code());
            }
            // Success is read from the local message store for group 2, which only fills if the
            // service now follows group 2.
            app.waitUntil("the live message", () -> ChatMessages.getGroupMessages(2).stream().anyMatch(m -> "Sports day is on Friday.".equals(m.content)));
        } finally {
            service.destroy();
        }
    }

    /**
     * Only groupID is set on the ChatGroups; it travels as the "chatGroup" extra, the key the chat
     * screen also reads.
     */
    private Intent groupIntent(int groupID) {
        ChatGroups group = new ChatGroups();
        group.groupID = groupID;
        return new Intent(app.activity, ChatService.class).putExtra("chatGroup", group);
    }

    /**
     * Returns an empty list when another screen is shown, so waitUntil conditions stay false
     * instead of throwing. Each position is bound into a fresh holder, so every item is read
     * whatever rows the RecyclerView has laid out.
     */
    private List<String> shownTexts() {
        List<String> all = new ArrayList<>();
        if (!(app.screen() instanceof ChatMessageFragment)) return all;
        RecyclerView rv = ((ChatMessageFragment) app.screen()).getView().findViewById(R.id.recyclerView);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts(holder.itemView, all);
        }
        return all;
    }

    /**
     * Collects text depth-first from every TextView, including hidden ones and badges.
     */
    private static void texts(View v, List<String> all) {
        if (v instanceof TextView) all.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), all);
    }
}
