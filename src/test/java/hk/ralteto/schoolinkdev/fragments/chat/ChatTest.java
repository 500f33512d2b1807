/*
 * Runs end-to-end Robolectric tests of the chat feature against the test server's JSON database.
 * They cover the group list and its unread badges, marking messages read on open, sending text,
 * files and photos, chat pushes, and creating or editing groups through a web page. They also
 * cover the menu actions that depend on admin rights and school settings, and the local outbox
 * (LocalChatMessages) that keeps failed sends. Tests seed or edit app.server.db before login,
 * drive the UI through AppDriver, and assert both on what is shown and on the server's
 * chatMessages table. Helpers at the end walk view trees for texts and badges, bind conversation
 * rows directly, and swap server route handlers by reflection to force failures.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.messages.ChatPhotoViewFragment;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void chatListShowsGroupsPinnedFirstWithUnreadBadges() throws Exception {
        app.login("parent", "parent123");
        // the home grid's chat tile counts every unread chat message: 3 in Class 3A, 1 in the direct chat
        app.waitUntil("the chat tile badge", () -> "4".equals(badgeText(app.viewWithText("Chat").getRootView(), "Chat")));
        ListView list = openChatList();
        // Position 0 is the pinned group; a null convertView inflates a fresh row for inspection.
        View pinned = list.getAdapter().getView(0, null, list);
        assertTrue(texts(pinned).contains("Class 3A"));
        // The preview is built as the sender's name, a colon, then the last message's content.
        assertTrue(texts(pinned).contains("Wong Mei Ling: Please bring your reading logs tomorrow."));
        // badge returns the first visible BadgeView text in the row, so a hidden badge would give
        // null here.
        assertEquals("3", badge(pinned));
        View direct = list.getAdapter().getView(1, null, list);
        assertTrue(texts(direct).contains("Wong Mei Ling / Chan Tai Man"));
        assertEquals("1", badge(direct));
    }

    @Test
    public void onTheMessagesLandingPageTheChatTabCountsUnreadMessages() throws Exception {
        // With landingPageType set to 0 before login, the test expects a two-tab layout instead of
        // the home grid.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("landingPageType", 0);
        app.login("parent", "parent123");
        android.support.design.widget.TabLayout tabs = app.view(R.id.tab_layout);
        app.waitUntil("the tabs", () -> tabs.getVisibility() == View.VISIBLE && tabs.getTabCount() == 2);
        tabs.getTabAt(1).select();
        ListView list = app.waitForScreen(ChatListFragment.class).getListView();
        // The tab badge sums both groups: 3 unread in the class group plus 1 in the direct chat.
        app.waitUntil("the chat tab badge", () -> "4".equals(badge(tabs.getTabAt(1).getCustomView())));
        app.clickText("Wong Mei Ling / Chan Tai Man");
        app.waitForScreen(ChatMessageFragment.class);
        app.waitUntil("read", () -> ChatMessages.countUnread(1) == 0);
        app.activity.onBackPressed();
        app.waitForScreen(ChatListFragment.class);
        // Reading the direct chat's one message must lower the tab badge from 4 to 3 on return, so
        // the badge refreshes when the list comes back.
        app.waitUntil("the chat tab badge", () -> "3".equals(badge(tabs.getTabAt(1).getCustomView())));
    }

    @Test
    public void openingAGroupShowsItsNewMessagesAndMarksThemRead() throws Exception {
        app.login("parent", "parent123");
        openChatList();
        // the teacher writes while the parent looks at the list
        int id = serverMessage(2, 201, "The science fair starts at 9:00.");
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        app.waitUntil("the new message", () -> shownTexts().contains("The science fair starts at 9:00."));
        assertTrue(shownTexts().contains("Our model volcano won second prize!"));
        // Messages 4, 5 and 6 are the seeded unread messages of the class group; all of them and
        // the new one must list user 101 as a reader.
        app.waitUntil("all marked read on the server", () -> readBy(101, 4, 5, 6, id));
        app.waitUntil("all marked read here", () -> ChatMessages.countUnread(2) == 0);
        // The read request must name group 2, the group that was opened.
        assertEquals("2", app.lastRequest("/api/markChatMessagesRead").param("groupID"));
    }

    @Test
    public void sendingATextMessageStoresItAndShowsIt() throws Exception {
        app.login("parent", "parent123");
        openChatList();
        app.clickText("Wong Mei Ling / Chan Tai Man");
        app.waitForScreen(ChatMessageFragment.class);
        app.type(R.id.messageField, "He is feeling better now.");
        app.click(R.id.sendButton);
        // The "Sending…" placeholder is shown while a message is pending, so its absence means the
        // local row was replaced by the server's copy.
        app.waitUntil("the server's copy shown", () -> shownTexts().contains("He is feeling better now.") && !shownTexts().contains("Sending…"));
        JsonObject stored = lastServerMessage();
        assertEquals("He is feeling better now.", stored.get("content").getAsString());
        assertEquals(101, stored.get("userID").getAsInt());
        assertEquals(1, stored.get("groupID").getAsInt());
        // A successful send leaves nothing in the outbox.
        assertTrue(LocalChatMessages.getAllMessages().isEmpty());
        assertEquals("", app.<TextView>view(R.id.messageField).getText().toString());
        // back on the list the group shows it as its last message
        app.activity.onBackPressed();
        ListView list = app.waitForScreen(ChatListFragment.class).getListView();
        // The direct chat is row 1 because the pinned class group stays at row 0.
        app.waitUntil("the preview", () -> texts(list.getAdapter().getView(1, null, list)).contains("Chan Tai Man: He is feeling better now."));
    }

    @Test
    public void sendingAFileAttachesItAndTheServerKeepsIt() throws Exception {
        app.login("parent", "parent123");
        openChatList();
        app.clickText("Wong Mei Ling / Chan Tai Man");
        app.waitForScreen(ChatMessageFragment.class);
        File file = new File(app.activity.getCacheDir(), "doctor-note.pdf");
        // The bytes are plain text so the download below can be compared as a string.
        Files.write(file.toPath(), "%PDF note".getBytes(StandardCharsets.UTF_8));
        pickFile(file);
        assertEquals("doctor-note.pdf", app.<TextView>view(R.id.attachedName).getText().toString());
        // Picking a file shows its name and the attachment image before anything is sent.
        assertEquals(View.VISIBLE, app.view(R.id.attachedImage).getVisibility());
        app.type(R.id.messageField, "The doctor's note.");
        app.click(R.id.sendButton);
        app.waitUntil("the server's copy shown", () -> shownTexts().contains("doctor-note.pdf") && !shownTexts().contains("Sending…"));
        JsonObject stored = lastServerMessage();
        assertEquals("doctor-note.pdf", stored.get("attachmentName").getAsString());
        assertEquals("application/pdf", stored.get("attachmentType").getAsString());
        // The attachment is fetched back by its stored path, proving the server kept the exact
        // bytes.
        assertEquals("%PDF note", download(stored.get("attachmentPath").getAsString()));
        assertEquals(View.GONE, app.view(R.id.attachedName).getVisibility());
        app.activity.onBackPressed();
        ListView list = app.waitForScreen(ChatListFragment.class).getListView();
        // A message with a file previews as "File" in the list instead of its text.
        app.waitUntil("the file preview", () -> texts(list.getAdapter().getView(1, null, list)).contains("Chan Tai Man: File"));
    }

    @Test
    public void sendingAPhotoShowsItAndTappingItOpensThePhoto() throws Exception {
        app.login("parent", "parent123");
        openChatList();
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        File photo = new File(app.activity.getCacheDir(), "volcano.jpg");
        // A file this short is enough here: the test checks the stored type, the thumbnail path
        // and the viewer's arguments, not a decoded picture.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        pickFile(photo);
        assertEquals(View.VISIBLE, app.view(R.id.attachedImage).getVisibility());
        app.click(R.id.sendButton);
        // Waits on the newest server row having an attachmentName, which is set only once the
        // upload lands.
        app.waitUntil("the photo stored", () -> lastServerMessage().has("attachmentName"));
        JsonObject stored = lastServerMessage();
        assertEquals("image/jpeg", stored.get("attachmentType").getAsString());
        assertFalse(stored.get("attachmentThumbPath").getAsString().isEmpty());
        app.waitUntil("the outbox emptied", () -> LocalChatMessages.getAllMessages().isEmpty());
        // the newest message, the photo, is at the bottom: tapping its picture opens it full screen
        RecyclerView.ViewHolder holder = bound(0);
        holder.itemView.findViewById(R.id.iv_image).performClick();
        ChatPhotoViewFragment photoView = app.waitForScreen(ChatPhotoViewFragment.class);
        // The viewer gets the server base URL joined to the stored attachment path, and the picked
        // file's own name.
        assertEquals("http://127.0.0.1:8480" + stored.get("attachmentPath").getAsString(), photoView.getArguments().getString("imageUrl"));
        assertEquals("volcano.jpg", photoView.getArguments().getString("imageName"));
    }

    @Test
    public void aChatPushNotifiesAndTappingItOpensTheConversation() throws Exception {
        app.login("parent", "parent123");
        openChatList();
        // Going back to the menu means no conversation is open when the push arrives, so the
        // notification is the way in.
        app.activity.onBackPressed();
        app.waitForScreen(hk.ralteto.schoolinkdev.fragments.AppMenuFragment.class);
        int id = serverMessage(1, 201, "Siu Ming left his water bottle in class.");
        JsonObject sent = app.server.first("chatMessages", "messageID", id);
        // The push carries the same fields as the server row, so the locally stored copy matches
        // what the conversation later loads.
        app.receivePush("chat", "1", "chatMessageID", Integer.toString(id), "groupID", "1", "userID", "201",
                "content", sent.get("content").getAsString(), "lastUpdateTime", sent.get("lastUpdateTime").getAsString(), "status", "unread");
        // stored as it arrives: the direct chat now has two unread messages
        assertEquals(2, ChatMessages.countUnread(1));
        app.tapNotification(6);
        ChatMessageFragment chat = app.waitForScreen(ChatMessageFragment.class);
        // The notification must open the conversation of the push's group, passed as the
        // "chatGroup" argument.
        assertEquals(1, ((ChatGroups) chat.getArguments().getSerializable("chatGroup")).groupID);
        app.waitUntil("the pushed message", () -> shownTexts().contains("Siu Ming left his water bottle in class."));
        // Message 2 is the direct chat's earlier unread message; both it and the pushed one must
        // be read by user 101.
        app.waitUntil("read on the server", () -> readBy(101, 2, id));
    }

    @Test
    public void aFormerMembersMessageShowsAndItsFileNoAppOpensIsLeft() throws Exception {
        // Chan Siu Ming has left the class group, so the app no longer has him among its chat users
        app.server.first("chatGroups", "groupID", 2).getAsJsonArray("members").remove(new com.google.gson.JsonPrimitive(301));
        JsonObject sent = app.server.first("chatMessages", "messageID", 5);
        // The attachment is given a MIME type that no installed activity handles.
        sent.addProperty("attachmentName", "volcano.vlc");
        sent.addProperty("attachmentType", "application/x-volcano");
        sent.addProperty("attachmentPath", "/files/volcano.vlc");
        app.login("parent", "parent123");
        openChatList();
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        app.waitUntil("his message", () -> shownTexts().contains("Our model volcano won second prize!"));
        // With this Robolectric flag, starting an activity that nothing resolves throws
        // ActivityNotFoundException, as on a device.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        // Position 1 is the second newest message, the former member's message that now has the
        // file.
        bound(1).itemView.findViewById(R.id.file_name).performClick();
        // The tap must leave the conversation on screen rather than crash or navigate away.
        assertTrue(app.screen() instanceof ChatMessageFragment);
    }

    @Test
    public void longPressingAMessageCopiesItsText() throws Exception {
        app.login("parent", "parent123");
        openChatList();
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        app.waitUntil("the messages", () -> shownTexts().contains("Please bring your reading logs tomorrow."));
        // Position 0 is the newest message; a long click on its text opens the message menu.
        bound(0).itemView.findViewById(R.id.tv_message).performLongClick();
        app.waitUntil("the message menu", () -> app.dialog() != null);
        // The test relies on the first entry of the long-click menu array being the copy action.
        app.clickText(app.activity.getResources().getStringArray(R.array.on_message_long_click)[0]);
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Please bring your reading logs tomorrow.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void creatingAGroupOnItsWebPageAddsItToTheList() throws Exception {
        app.login("parent", "parent123");
        openChatList();
        // The toolbar menu is set up asynchronously, so the action is awaited before it is tapped.
        app.waitUntil("the add group action", () -> menuItem(R.id.add_chat_group) != null);
        tap(R.id.add_chat_group);
        ModifyChatGroupFragment page = app.waitForScreen(ModifyChatGroupFragment.class);
        String url = app.loadedUrl();
        // Only the start and the end are checked, so the access token in between can be any value.
        assertTrue(url, url.startsWith("https://127.0.0.1:8443/en/chat/addChatGroup?access_token="));
        assertTrue(url, url.endsWith("&userID=101"));
        // the user fills in the page; saving it sends the page to chat:onGroupUpdated:ID
        String answer = post(url, new FormBody.Builder().add("groupName", "Class 3A parents").add("members", "201").build());
        // The answer embeds the signal URL in single quotes ending in "';", so the cut starts at
        // the marker and stops before the quote. For example "...'chat:onGroupUpdated:3';..."
        // gives "chat:onGroupUpdated:3"; if either marker is missing, indexOf gives -1 and
        // substring throws.
        String signal = answer.substring(answer.indexOf("chat:onGroupUpdated:"), answer.indexOf("';"));
        // Returning true means the app handles the signal itself instead of loading it; it then
        // goes back to the list.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, signal));
        ListView list = app.waitForScreen(ChatListFragment.class).getListView();
        // The new group makes three rows where the parent had two.
        app.waitUntil("the new group listed", () -> list.getAdapter().getCount() == 3);
        assertNotNull(rowWith(list, "Class 3A parents"));
    }

    @Test
    public void editingAGroupOnItsWebPageUpdatesIt() throws Exception {
        // The teacher, user 201 as the URL check shows, may edit the class group; the parent may
        // not.
        app.login("teacher", "teacher123");
        openChatList();
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        app.waitUntil("the edit group action", () -> menuItem(R.id.edit_chat_group) != null);
        tap(R.id.edit_chat_group);
        ModifyChatGroupFragment page = app.waitForScreen(ModifyChatGroupFragment.class);
        String url = app.loadedUrl();
        assertTrue(url, url.startsWith("https://127.0.0.1:8443/en/chat/editChatGroup/2/?access_token="));
        assertTrue(url, url.endsWith("&userID=201"));
        // Repeating the "members" field sends both member ids.
        String answer = post(url, new FormBody.Builder().add("groupName", "Class 3A (2026)").add("members", "101").add("members", "301").build());
        String signal = answer.substring(answer.indexOf("chat:onGroupUpdated:"), answer.indexOf("';"));
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, signal);
        app.waitForScreen(ChatMessageFragment.class);
        // The signal must have refreshed the local group record with the saved name.
        assertEquals("Class 3A (2026)", ChatGroups.getGroup(2).groupName);
    }

    @Test
    public void groupActionsFollowTheAdminsAndTheSchoolSetting() throws Exception {
        // A value of 0 for allowCreateGroup turns off group creation for non-admins.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("chatSetting").addProperty("allowCreateGroup", 0);
        app.login("parent", "parent123");
        openChatList();
        // An absence cannot be waited for, so a fixed idle gives the menu time to settle before
        // asserting it is null.
        app.idle(300);
        // neither a chat admin nor allowed by the school: no add action; not an admin of Class 3A: no edit action
        assertNull(menuItem(R.id.add_chat_group));
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        app.idle(300);
        assertNull(menuItem(R.id.edit_chat_group));
    }

    @Test
    public void aFailedSendKeepsTheMessageAndRetrySendsIt() throws Exception {
        app.login("parent", "parent123");
        openChatList();
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        // swap returns the handler it replaced; it is kept so the real route can be put back.
        SchoolServer.Handler create = swap("POST /api/createChatMessage", r -> SchoolServer.status(500));
        app.type(R.id.messageField, "Is there school tomorrow?");
        app.click(R.id.sendButton);
        app.waitUntil("the retry dialog", () -> app.dialog() != null);
        // A failed send keeps its placeholder on screen and its row in the outbox.
        assertTrue(shownTexts().contains("Sending…"));
        assertEquals(1, LocalChatMessages.getAllMessages().size());
        // The real handler is restored before retrying, so the retry reaches the server.
        swap("POST /api/createChatMessage", create);
        app.clickText(app.activity.getString(R.string.network_error_retry));
        app.waitUntil("the server's copy shown", () -> !shownTexts().contains("Sending…") && shownTexts().contains("Is there school tomorrow?"));
        assertEquals("Is there school tomorrow?", lastServerMessage().get("content").getAsString());
        assertTrue(LocalChatMessages.getAllMessages().isEmpty());
    }

    /** Opens Class 3A and sends the text while the server fails, so it stays queued; returns the server's handler. */
    private SchoolServer.Handler queueUnsent(String text) throws Exception {
        app.login("parent", "parent123");
        openChatList();
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        SchoolServer.Handler create = swap("POST /api/createChatMessage", r -> SchoolServer.status(500));
        app.type(R.id.messageField, text);
        app.click(R.id.sendButton);
        app.waitUntil("the retry dialog", () -> app.dialog() != null);
        // Dismissing without retrying leaves the message in the outbox, and the server still fails
        // on return.
        app.dialog().dismiss();
        return create;
    }

    @Test
    public void queuedMessagesAreSentWhenTheGroupIsOpenedAgain() throws Exception {
        SchoolServer.Handler create = queueUnsent("First question");
        // The route still fails, so this second message is queued too.
        app.type(R.id.messageField, "Second question");
        app.click(R.id.sendButton);
        app.waitUntil("two queued", () -> LocalChatMessages.getAllMessages().size() == 2);
        app.activity.onBackPressed();
        app.waitForScreen(ChatListFragment.class);
        // The route is fixed only while the list is shown, so any sending must come from reopening
        // the group.
        swap("POST /api/createChatMessage", create);
        app.clickText("Class 3A");
        app.waitForScreen(ChatMessageFragment.class);
        app.waitUntil("both sent", () -> LocalChatMessages.getAllMessages().isEmpty());
        List<String> sent = new ArrayList<>();
        // The check is by content only, so the order in which the two were sent does not matter.
        for (JsonElement e : app.server.table("chatMessages")) sent.add(e.getAsJsonObject().get("content").getAsString());
        assertTrue(sent.toString(), sent.contains("First question") && sent.contains("Second question"));
    }

    @Test
    public void aQueuedMessageIsSentOnceWhenTheNetworkComesBackTwice() throws Exception {
        SchoolServer.Handler create = queueUnsent("Only once");
        // the server answers slowly, so the second change comes while the first send is under way
        swap("POST /api/createChatMessage", r -> { Thread.sleep(500); return create.handle(r); });
        // Two connectivity broadcasts 100 ms apart: the second arrives while the first send's
        // slowed request is still running.
        app.activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle(100);
        app.activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        app.waitUntil("the outbox emptied", () -> LocalChatMessages.getAllMessages().isEmpty());
        // The extra second gives any duplicate send time to land before the rows are counted.
        app.idle(1000);
        long sent = 0;
        // Matching the quoted string in each row's JSON counts rows whose content is exactly that
        // text.
        for (JsonElement e : app.server.table("chatMessages")) if (e.toString().contains("\"Only once\"")) sent++;
        assertEquals(1, sent);
    }

    @Test
    public void queuedMessagesOfDifferentDaysListNewestFirst() throws Exception {
        // Rows saved straight into the outbox with status "failed"; sendTime is given as a
        // Date.toString-style string, and the later one must sort first.
        LocalChatMessages wednesday = LocalChatMessages.createMessage(101, "Chan Tai Man", 2, "Sent on Wednesday", null, null, "failed");
        wednesday.sendTime = "Wed Dec 16 10:00:00 UTC 2026";
        wednesday.save();
        LocalChatMessages thursday = LocalChatMessages.createMessage(101, "Chan Tai Man", 2, "Sent on Thursday", null, null, "failed");
        thursday.sendTime = "Thu Dec 17 10:00:00 UTC 2026";
        thursday.save();
        assertEquals("Sent on Thursday", LocalChatMessages.getGroupMessages(2).get(0).content);
    }

    // --- helpers ---

    private ListView openChatList() throws InterruptedException {
        // Returns only once both groups are listed and row 0 shows the class group, so callers can
        // rely on the pinned order.
        app.clickText("Chat");
        ChatListFragment list = app.waitForScreen(ChatListFragment.class);
        app.waitUntil("the groups", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2
                && texts(list.getListAdapter().getView(0, null, list.getListView())).contains("Class 3A"));
        return list.getListView();
    }

    /** Adds a message another member sent to the server; returns its id. */
    private int serverMessage(int groupID, int userID, String content) {
        JsonObject m = new JsonObject();
        // nextId asks the server for the next free messageID, so ids never clash with seeded rows.
        int id = app.server.nextId("chatMessages", "messageID");
        m.addProperty("messageID", id);
        m.addProperty("groupID", groupID);
        m.addProperty("userID", userID);
        m.addProperty("content", content);
        // lastUpdateTime uses the pattern yyyy-MM-dd HH:mm:ss, the one the push test copies into
        // its data.
        m.addProperty("lastUpdateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        JsonArray readBy = new JsonArray();
        // The sender counts as having read the message, so it is unread only for other members.
        readBy.add(userID);
        m.add("readBy", readBy);
        app.server.table("chatMessages").add(m);
        return id;
    }

    /**
     * True only if every listed message has userID in readBy. The \b boundaries stop partial
     * matches, so 101 matches "[201,101]" but not "[1011]".
     */
    private boolean readBy(int userID, int... messageIDs) {
        for (int id : messageIDs) {
            JsonObject m = app.server.first("chatMessages", "messageID", id);
            if (!m.getAsJsonArray("readBy").toString().matches(".*\\b" + userID + "\\b.*")) return false;
        }
        return true;
    }

    /**
     * Returns the row appended last; an empty table would make get(-1) throw.
     */
    private JsonObject lastServerMessage() {
        JsonArray all = app.server.table("chatMessages");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    /**
     * Replaces a handler in the server's private "routes" map, keyed like "POST
     * /api/createChatMessage". Map.put returns the previous handler, or null if the route had
     * none, so passing that back restores it.
     */
    private SchoolServer.Handler swap(String route, SchoolServer.Handler handler) throws Exception {
        java.lang.reflect.Field f = SchoolServer.class.getDeclaredField("routes");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<String, SchoolServer.Handler> routes = (java.util.Map<String, SchoolServer.Handler>) f.get(app.server);
        return routes.put(route, handler);
    }

    /** The user taps attach, picks "Choose a file" and the document picker hands back the file. */
    private void pickFile(File file) throws InterruptedException {
        // Granting the storage permission up front means no permission prompt stops the flow.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.click(R.id.attachButton);
        app.clickText(app.activity.getString(R.string.choose_file));
        ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker's answer is a file URI with RESULT_OK, delivered to the activity as the real
        // picker would.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A short idle lets the app read the result and show the attachment before assertions.
        app.idle(100);
    }

    private RecyclerView recycler() {
        // Assumes the conversation screen is shown; any other screen makes the cast throw.
        return (RecyclerView) ((ChatMessageFragment) app.screen()).getView().findViewById(R.id.recyclerView);
    }

    /** The conversation's row at a position, bound afresh (position 0 is the newest). */
    @SuppressWarnings("unchecked")
    private RecyclerView.ViewHolder bound(int position) {
        RecyclerView rv = recycler();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        // A fresh holder, not an attached one, so reading a row does not depend on scrolling or
        // layout.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Every text of every row of the open conversation. */
    private List<String> shownTexts() {
        List<String> all = new ArrayList<>();
        // Returns empty before the screen or its adapter exists, so waitUntil conditions simply
        // stay false.
        if (!(app.screen() instanceof ChatMessageFragment) || recycler().getAdapter() == null) return all;
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) all.addAll(texts(bound(i).itemView));
        return all;
    }

    private static List<String> texts(View v) {
        List<String> all = new ArrayList<>();
        // Hidden views and their whole subtrees are skipped, so gone labels such as a hidden
        // attachment name do not count.
        if (v.getVisibility() != View.VISIBLE) return all;
        // Badge counts are left out, so a number badge is never taken for message text.
        if (v instanceof TextView && !(v instanceof BadgeView)) all.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all;
    }

    /** The text of the shown badge in a view, or null. */
    private static String badge(View v) {
        // A hidden badge gives null, so the caller's loop moves on to later siblings.
        if (v instanceof BadgeView) return v.getVisibility() == View.VISIBLE ? ((BadgeView) v).getText().toString() : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String found = badge(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The badge of the grid tile titled title. */
    private static String badgeText(View root, String title) {
        View tile = null;
        // Walks up from the title text until reaching the view whose parent is an AdapterView, the
        // grid cell itself; null if the title is not found.
        for (View v = findText(root, title); v != null && tile == null; v = (View) v.getParent()) {
            if (v.getParent() instanceof android.widget.AdapterView) tile = v;
        }
        return tile == null ? null : badge(tile);
    }

    private static View findText(View v, String text) {
        // contentEquals compares the characters, so styled text still matches; the first match in
        // depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the first row whose visible texts include the text, or null.
     */
    private static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) return row;
        }
        return null;
    }

    private MenuItem menuItem(int id) {
        Toolbar toolbar = app.view(R.id.toolbar);
        // findItem gives null when the item is not in the menu, which the permission test asserts
        // on.
        return toolbar.getMenu().findItem(id);
    }

    private void tap(int id) {
        Toolbar toolbar = app.view(R.id.toolbar);
        // Runs the item's action as if it had been selected, without going through the toolbar's
        // views.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** What the page's form sends when the user saves it. */
    private String post(String url, FormBody form) throws Exception {
        // The status is checked before the body is read, and the body is read inside the try
        // because closing the response closes it.
        try (Response response = APIHttpClient.getHttpClient().newCall(new Request.Builder().url(url).post(form).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    private String download(String path) throws Exception {
        // No status check here: the comparison with the expected content catches a failed
        // download.
        try (Response response = APIHttpClient.getHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:8480" + path).build()).execute()) {
            return response.body().string();
        }
    }
}
