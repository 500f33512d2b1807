/*
 * Talks to the chat endpoints and stores the answers in the local ChatUsers, ChatGroups and
 * ChatMessages models. Almost every call goes through the private post helper. It checks the
 * status code and the success flag, hands the data element to a DataHandler that writes it to the
 * store, and only then reports onSuccess or onFailure. refreshChatGroups chains the contacts and
 * groups fetches, and createMessage passes the stored message back before completion. getFileInfo
 * and getMimeType turn a picked document into a local path and a content type.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;

/*
Chat API manager
 */
public class ChatManager {

    /**
     * onMessageCreated runs before onSuccess, both on the same response.
     */
    public interface CreateMessageCallback extends AppManager.CompletionCallback {
        void onMessageCreated(ChatMessages chatMessage);
    }

    /**
     * Receives the "data" element of a successful response.
     */
    private interface DataHandler {
        void handleData(JsonElement data);
    }

    /*
    API: TO GET THE CHAT USERS (CONTACTS) OF THE USER'S GROUPS
     */
    public static void fetchChatContacts(int userID, final AppManager.CompletionCallback callback) {
        post("/api/getChatUsers", userForm(userID).build(), callback, new DataHandler() {
            @Override
            public void handleData(JsonElement data) {
                // Received messages are stored for the default user, whatever userID was sent.
                ChatUsers.handleJSONArray(data.getAsJsonArray());
            }
        });
    }

    /*
    API: TO GET THE CHAT GROUPS OF THE USER
     */
    public static void fetchChatGroups(int userID, final AppManager.CompletionCallback callback) {
        post("/api/getChatGroups", userForm(userID).build(), callback, new DataHandler() {
            @Override
            public void handleData(JsonElement data) {
                ChatGroups.handleJSONArray(data.getAsJsonArray());
            }
        });
    }

    /**
     * After a group is added or edited its members may have changed, so the contacts are fetched
     * before the groups.
     */
    public static void refreshChatGroups(final int userID, final AppManager.CompletionCallback callback) {
        // The groups are fetched whether or not the contacts succeed, so the final callback
        // reflects only the groups fetch.
        fetchChatContacts(userID, new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                fetchChatGroups(userID, callback);
            }

            @Override
            public void onSuccess() {
                fetchChatGroups(userID, callback);
            }
        });
    }

    /*
    API: TO GET THE MESSAGES OF ALL THE USER'S GROUPS UPDATED SINCE THE NEWEST ONE STORED
     */
    public static void fetchChatMessages(int userID, final AppManager.CompletionCallback callback) {
        // Only messages newer than the newest stored one come back, so repeated calls fetch just
        // the changes.
        FormBody.Builder body = userForm(userID).add("lastUpdateTime", ChatMessages.getLastUpdateTime());

        post("/api/getChatMessages", body.build(), callback, new DataHandler() {
            @Override
            public void handleData(JsonElement data) {
                // Stored for the default user regardless of the userID sent.
                ChatMessages.handleJSONArray(AppUser.getDefaultUser(), data.getAsJsonArray());
            }
        });
    }

    /*
    API: TO GET THE MESSAGES OF ONE GROUP
     */
    public static void fetchMessages(int userID, int groupID, final AppManager.CompletionCallback callback) {
        FormBody.Builder body = userForm(userID).add("groupID", Integer.toString(groupID));

        post("/api/getChatGroupMessages", body.build(), callback, new DataHandler() {
            @Override
            public void handleData(JsonElement data) {
                ChatMessages.handleJSONArray(AppUser.getDefaultUser(), data.getAsJsonArray());
            }
        });
    }

    /*
    API: TO MARK MESSAGES OF A GROUP AS READ
     */
    public static void markMessagesRead(int userID, int groupID, List<Integer> messageIDs, final AppManager.CompletionCallback callback) {
        FormBody.Builder body = userForm(userID)
                .add("groupID", Integer.toString(groupID))
                .add("messageIDs", TextUtils.join(",", messageIDs));

        // No handler: success depends only on the response's flag, and nothing is stored locally.
        post("/api/markChatMessagesRead", body.build(), callback, null);
    }

    /*
    API: TO CREATE A MESSAGE, WITH THE FILE AT attachmentPath AS ITS ATTACHMENT WHEN GIVEN
     */
    public static void createMessage(int userID, int groupID, String content, String attachmentPath, final CreateMessageCallback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userID", Integer.toString(userID))
                .addFormDataPart("groupID", Integer.toString(groupID))
                .addFormDataPart("content", content);

        if (attachmentPath != null && !attachmentPath.isEmpty()) {
            File file = new File(attachmentPath);
            String mimeType = getMimeType(attachmentPath);
            // An extension MimeTypeMap does not know gives a null media type, so the part is sent
            // without a Content-Type.
            body.addFormDataPart("attachment", file.getName(), RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), file));
        }

        post("/api/createChatMessage", body.build(), callback, new DataHandler() {
            @Override
            public void handleData(JsonElement data) {
                // The stored message, not the raw JSON, goes to the caller. An exception while
                // storing it is caught in post and turns into onFailure.
                callback.onMessageCreated(ChatMessages.createOrUpdateMessage(AppUser.getDefaultUser(), data.getAsJsonObject()));
            }
        });
    }

    /**
     * Returns [local file path, display name] of a picked document, or null when it cannot be read.
     * A content:// document is copied into the cache directory when copyToCache is set.
     */
    public static String[] getFileInfo(Context context, Uri uri, boolean copyToCache) {
        if (uri == null) {
            return null;
        }

        // The last path segment is the fallback name. The provider's DISPLAY_NAME replaces it when
        // present.
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }

        if ("file".equals(uri.getScheme())) {
            return new String[]{uri.getPath(), name};
        }
        if (!copyToCache) {
            // Other schemes give no usable path unless a copy is allowed.
            return null;
        }

        // new File(name).getName() drops any directory part of the display name, so "a/b.pdf" is
        // written as cache/b.pdf. A later document with the same name overwrites the copy.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try {
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(Okio.source(context.getContentResolver().openInputStream(uri)));
            sink.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return new String[]{file.getPath(), name};
    }

    /**
     * MIME type from the file extension, or null when it is unknown.
     */
    public static String getMimeType(String path) {
        // For example, "/x/Photo.JPG" gives "jpg", which maps to "image/jpeg". With no dot,
        // lastIndexOf gives -1, so the whole path is lower-cased and looked up.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private static FormBody.Builder userForm(int userID) {
        return new FormBody.Builder().add("userID", Integer.toString(userID));
    }

    /**
     * Calls handler with "data" and then onSuccess for a 200 answer whose success flag is set;
     * any other answer, a request error or data that cannot be stored calls onFailure.
     */
    private static void post(String url, RequestBody body, final AppManager.CompletionCallback callback, final DataHandler handler) {
        APIHttpClient.post(url, body, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject) data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // The callback is called outside the try. An exception thrown by onSuccess
                // therefore propagates instead of being caught and followed by onFailure, so only
                // one of the two runs per response.
                boolean stored = false;
                try {
                    // A body without "success", or with a non-boolean one, throws here and is
                    // reported as onFailure.
                    if (statusCode == 200 && obj != null && obj.get("success").getAsBoolean()) {
                        if (handler != null) {
                            handler.handleData(obj.get("data"));
                        }
                        stored = true;
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                if (stored) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // e may be null here, so it is printed only when present.
                if (e != null) {
                    e.printStackTrace();
                }
                callback.onFailure();
            }
        });
    }
}
