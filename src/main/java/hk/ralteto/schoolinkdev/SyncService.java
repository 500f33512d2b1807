/*
 * Background service that brings local data up to date with the server. A plain start runs a
 * chained sync: pages and message types, then user info, related users, device registration and
 * verification, and finally a message fetch. An intent with the "fetchMessages" extra runs only
 * the message fetch. Messages are fetched for every local user, from the last in the list down to
 * the first, page by page, and a HandleMessageTask on the serial AsyncTask executor stores each
 * page. The syncing and fetchingMessages flags keep a second start from overlapping a run, and
 * steps report through broadcasts.
 */
package hk.ralteto.schoolinkdev;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SyncService extends Service
{
    /**
     * True from a sync start until a step fails or syncAccount succeeds; a plain start is ignored
     * while it is set.
     */
    private boolean syncing = false;
    /**
     * Set when a message fetch starts, and cleared when the fetch completes, hits a network
     * exception or finds no default user.
     */
    private boolean fetchingMessages = false;

    /**
     * Users whose messages are still to be fetched: -1 before any fetch, then set to the user
     * count when a fetch starts.
     */
    private int pendingUsers = -1;

    private SharedPreferences preferences;

    @Override
    public void onCreate()
    {
        super.onCreate();
        preferences = PreferenceHelper.getSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Without an intent, as on a sticky restart, or without a logged-in user, nothing runs and
        // the service asks not to be restarted.
        if (intent != null && AppUser.getDefaultUser() != null)
        {
            if (intent.hasExtra("fetchMessages"))
            {
                if (!fetchingMessages)
                {
                    fetchingMessages = true;
                    // The extra's value picks the mode: true fetches only updated messages, false
                    // clears and refetches everything.
                    syncFetchMessages(intent.getBooleanExtra("fetchMessages", false));
                }
            }
            else
            {
                if (!syncing)
                {
                    syncing = true;
                    // Pages and message types are requested alongside the user-info chain; they
                    // neither wait for it nor touch the syncing flag.
                    AppManager.fetchPages(null);
                    AppManager.refreshMessageTypes(new AppManager.UpdateCallback() {
                        @Override
                        public void onUpdated()
                        {
                            broadcastAction("UPDATED_MESSAGE_TYPES");
                        }
                    });
                    syncUserInfo();
                }
            }
            return START_STICKY;
        }
        else
        {
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void broadcastAction(String action)
    {
        // Every broadcast uses one action string; receivers tell events apart by the extra whose
        // key and value are both the event name.
        Intent intent = new Intent("hk.schoolink.network.data.action");
        intent.putExtra(action, action);
        sendBroadcast(intent);
    }

    private void syncUserInfo()
    {
        AppManager.fetchUserInfo(new AppManager.GetUserInfoCallback() {
            @Override
            public void onSuccess()
            {
                syncRelatedUsers();
                // Related users are synced next, and the last login time is updated without
                // waiting for that sync.
                AppManager.updateLastLoginTime();
            }

            @Override
            public void onFailure()
            {
                syncing = false;
            }

            @Override
            public void onNotFound()
            {
                syncing = false;
                // A user the server reports as not found causes a logout through the FORCE_LOGOUT
                // broadcast.
                broadcastAction("FORCE_LOGOUT");
            }
        });
    }

    private void syncRelatedUsers()
    {
        AppManager.refreshRelatedUsers(new AppManager.UpdateCallback() {
            @Override
            public void onUpdated()
            {
                broadcastAction("UPDATED_RELATED_USERS");
            }
        }, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess()
            {
                // With no stored device id, the device is registered first; syncAccount follows
                // whether registration succeeds or fails.
                if (SystemHelper.getUdid(getApplicationContext()) == null)
                {
                    AppManager.registerUserDevice(getApplicationContext(), new AppManager.CompletionCallback() {
                        @Override
                        public void onSuccess()
                        {
                            syncAccount();
                        }

                        @Override
                        public void onFailure()
                        {
                            syncAccount();
                        }
                    });
                }
                else
                {
                    syncAccount();
                }
            }

            @Override
            public void onFailure()
            {
                syncing = false;
            }
        });
    }

    private void syncAccount()
    {
        final String gcmToken = SystemHelper.getGcmToken(getApplicationContext());
        final String udid = SystemHelper.getUdid(getApplicationContext());
        // A failed verification logs the user out, while an error only ends the sync.
        AppManager.verifyUserDevice(udid, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess()
            {
                AppManager.updateUserDevice(getApplicationContext(), udid, gcmToken);
                // Until the first complete message fetch, "firstTimeLogin" defaults to true, which
                // selects the full fetch. A message-only fetch already running is left to finish.
                syncing = false;
                if (!fetchingMessages)
                {
                    fetchingMessages = true;
                    syncFetchMessages(!preferences.getBoolean("firstTimeLogin", true));
                }
            }

            @Override
            public void onFailure()
            {
                syncing = false;
                broadcastAction("FORCE_LOGOUT");
            }

            @Override
            public void onError(Exception e)
            {
                syncing = false;
            }
        });
    }

    private void syncFetchMessages(boolean fetchUpdated)
    {
        // Fetching starts at the last index and walks down, e.g. three users start at index 2,
        // then 1, then 0, while pendingUsers falls 3, 2, 1, 0.
        List<AppUser> users = AppUser.getAllUsers();
        pendingUsers = users.size();
        if (pendingUsers > 0)
        {
            fetchUserMessages(users, users.size() - 1, 0, fetchUpdated);
        }
    }

    private void fetchUserMessages(final List<AppUser> users, final int userIndex, final int page, final boolean fetchUpdated)
    {
        // An out-of-range index ends the chain quietly, without touching the flags.
        if (userIndex < 0 || userIndex >= users.size())
        {
            return;
        }

        final AppUser appUser = users.get(userIndex);

        AppUser defaultUser = AppUser.getDefaultUser();
        // If the user has logged out mid-fetch, the fetch stops and the service stops itself.
        if (defaultUser == null)
        {
            fetchingMessages = false;
            stopSelf();
            return;
        }

        //Perform logging
        Log.v("SchooLinkLog", "syncFetchMessages: userIndex = " + userIndex + ", page = " + page);

        //Remove existing messages before a full (non-incremental) fetch
        if (!fetchUpdated && page == 0)
        {
            // Only page 0 of a full fetch clears the user's stored messages, so later pages add to
            // what page 0 stored.
            Messages.removeAllUserMessages(Integer.toString(appUser.userID));
        }

        //Perform API call
        final Map<String, String> params = new WeakHashMap<>();
        // Each request names the user whose messages are wanted, the logged-in default user, the
        // page and that user's last stored update time.
        params.put("userID", Integer.toString(appUser.userID));
        params.put("defaultUserID", Integer.toString(defaultUser.userID));
        params.put("page", Integer.toString(page));
        params.put("lastUpdateTime", Messages.getLastUpdateTime(appUser.userID));

        // fetchUpdated picks the endpoint: the updated-list call for an incremental fetch, the
        // full list otherwise.
        APIHttpClient.post(fetchUpdated ? "/api/getUpdatedMessageList" : "/api/getMessageList", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int code, Object response)
            {
                handleResponse(code, (JsonObject)response);
            }

            @Override
            public void onException(int code, Exception e)
            {
                // On a network exception the fetch ends; a later start fetches again.
                fetchingMessages = false;
                stopSelf();
            }

            public void handleResponse(int code, JsonObject object)
            {
                if (object.get("success").getAsBoolean())
                {
                    if (object.get("data").isJsonArray())
                    {
                        // Storing runs off the main thread, and the serial executor runs one such
                        // task at a time, so pages are stored in order.
                        new HandleMessageTask(users, userIndex, page, fetchUpdated, appUser, object, SyncService.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }
                else
                {
                    // An unsuccessful response counts this user as done and moves on to the next.
                    onUserSynced(users, userIndex, object, fetchUpdated);
                }
            }
        });
    }

    /**
     * Static, so it reaches the service only through its own field; it carries the fetch position
     * so that onPostExecute can continue the chain.
     */
    private static class HandleMessageTask extends AsyncTask<Void, Void, Void>
    {
        List<AppUser> users;
        int userIndex;
        int page;
        boolean fetchUpdated;
        AppUser user;
        JsonObject data;
        SyncService service;

        private HandleMessageTask(List<AppUser> users, int userIndex, int page, boolean fetchUpdated, AppUser user, JsonObject data, SyncService service)
        {
            super();
            this.users = users;
            this.userIndex = userIndex;
            this.page = page;
            this.fetchUpdated = fetchUpdated;
            this.user = user;
            this.data = data;
            this.service = service;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Both storage calls finish in the background before onPostExecute broadcasts and
            // requests more, so each page is stored before the next request goes out.
            Messages.handleMultipleMessages(user.userID, data.getAsJsonArray("data"));
            Messages.removeNonExistingMessages(user, user.getUserType());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            service.broadcastAction("UPDATED_MESSAGES");
            // "total" is used as the page count, with pages counted from 0: with total 3, pages 0
            // and 1 request the next page and page 2 completes the user.
            if (page < data.get("total").getAsInt() - 1)
            {
                service.fetchUserMessages(users, userIndex, page + 1, fetchUpdated);
            }
            else
            {
                service.onUserSynced(users, userIndex, data, fetchUpdated);
            }
        }
    }

    /**
     * Called once per user, after its last page or an unsuccessful response.
     */
    public void onUserSynced(List<AppUser> users, int userIndex, JsonObject object, boolean fetchUpdated)
    {
        pendingUsers--;
        if (pendingUsers == 0)
        {
            // firstTimeLogin turns false only after every user has finished, so later syncs use
            // the incremental fetch; commit writes it synchronously.
            preferences.edit().putBoolean("firstTimeLogin", false).commit();
            broadcastAction("UPDATED_MESSAGES");
            fetchingMessages = false;
            stopSelf();
        }
        else
        {
            // Moves to the next lower index, starting again at page 0.
            fetchUserMessages(users, userIndex - 1, 0, fetchUpdated);
        }
    }

    /**
     * Returns whether the intent carries the given extra key, whatever its value.
     */
    public static boolean hasIntentExtra(Intent intent, String key)
    {
        if (intent.hasExtra(key))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
