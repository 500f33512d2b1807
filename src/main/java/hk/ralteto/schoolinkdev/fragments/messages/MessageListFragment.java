/*
 * Shows the messages of one message type for one user, read from the local database, with a star
 * for marked messages, a red dot for unread ones and a badge for reply state. onActivityCreated
 * reads the fragment arguments and installs an adapter with no data yet. onResume registers a
 * broadcast receiver and starts LoadMessagesTask. The task queries in the background according to
 * sortType and fills the shared ID lists (tempMessageID, noReplyMessageIDs, notReadMessageIDs)
 * that getView reads. onPostExecute then swaps in the new messageList and refreshes the list.
 * Pull-to-refresh only starts SyncService; the list reloads when the sync or push broadcasts
 * arrive.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.nekocode.badge.BadgeDrawable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SyncService;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay.ParentSelectMessageShowUserFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Opening a row pushes either a user chooser or a detail fragment, and disables the list until the
 * next onResume.
 */
public class MessageListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Replaced as a whole in onPostExecute and null until the first load finishes, which is why
     * getCount falls back to 0.
     */
    private List<Messages> messageList;
    private ListView listView;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout emptyLayout;

    /**
     * Passed as a filter to every message query and written to the saved state under "searchKey".
     */
    private String searchKey;
    private AppUser appUser;
    private MessageTypes messageType;
    private String sortType;
    private AppUser defaultUser;
    private CustomerInfo customerInfo;
    private List<AppUser> relatedUsers;
    /**
     * Marked rows for the current scope, rebuilt on every load; the combined branch covers all
     * related users, the single branch covers one user.
     */
    private List<MessageMarked> allMessageMarked;
    /**
     * Comma-and-space joined marked IDs used by the single-user "marked" query, reset at the start
     * of each single-user load.
     */
    private String tempMessageIdMarked = "";
    /**
     * IDs of marked messages; getView checks membership to decide whether to draw the star.
     */
    private ArrayList tempMessageID;

    /**
     * True while a pull-to-refresh sync is in flight; it blocks a second sync start and suppresses
     * the progress overlay in onPreExecute, and onPostExecute or hideRefreshing clears it.
     */
    private boolean isReloading = false;
    /**
     * Filled only in the combined multi-user branch; getView uses it to force the "not replied"
     * badge for messages that some user has not replied to.
     */
    private List noReplyMessageIDs;
    /**
     * Unread message IDs, filled only in the combined branch and used for the red dot there.
     */
    private List notReadMessageIDs;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With a null parent, the root's layout parameters from the XML are not applied.
        return inflater.inflate(R.layout.list_messages, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The platform list and empty IDs let setEmptyView show emptyLayout automatically when the
        // adapter has no rows.
        listView = (ListView) view.findViewById(android.R.id.list);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        emptyLayout = (LinearLayout) view.findViewById(android.R.id.empty);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getResources();
        // The arguments must be set before this runs; any SortType other than "replied",
        // "notreplied" or "marked" goes to the show-all query, and a missing key defaults to
        // "all".
        Bundle bundle = getArguments();
        this.messageType = MessageTypes.findMessageType(bundle.getInt("MessageType"));
        this.appUser = AppUser.findUser(bundle.getInt("USER"));
        this.sortType = bundle.getString("SortType", "all");
        this.defaultUser = AppUser.getDefaultUser();
        this.customerInfo = CustomerInfo.getDefaultCustomer(getContext());

        // Snapshot taken once; checkAppListTrue and the ID loop in the task use it, while the
        // task's own branch condition reads related users again.
        this.relatedUsers = AppUser.getRelatedUsers();

        // The lists are created here so they exist before onResume starts the first load, which
        // happens later in the fragment lifecycle.
        this.noReplyMessageIDs = new ArrayList();

        this.notReadMessageIDs = new ArrayList();

        this.tempMessageID = new ArrayList();

        // The adapter is set before any data exists; getCount copes with a null messageList.
        this.listView.setAdapter(new MessagesAdapter());
        this.listView.setEmptyView(emptyLayout);
        this.listView.setOnItemClickListener(this);
        
        // Refreshing only starts the sync service; the spinner stops once a broadcast-triggered
        // LoadMessagesTask completes.
        swipeLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isReloading) {
                    isReloading = true;

                    getContext().startService( new Intent(getContext(), SyncService.class));
                }
            }
        });
        
        // Cleared so the first load from onResume shows the progress overlay.
        isReloading = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so reloads arrive only while the fragment
        // is resumed; the two calls must stay paired, because unregistering a receiver that was
        // never registered throws.
        IntentFilter filter = new IntentFilter();
        filter.addAction("hk.schoolink.push.action");
        filter.addAction("hk.schoolink.network.data.action");

        getActivity().registerReceiver(receiver, filter);

        setTitle(messageType.getName());
        setSubTitle(null);
        
        // onItemClick disables the list to stop double taps while a detail fragment opens;
        // returning to this fragment enables it again.
        listView.setEnabled(true);
        // Runs with no JSON argument, so it only re-queries the local database.
        new LoadMessagesTask().execute();

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
        // Removes any overlay left by a task still running when the fragment leaves the screen.
        hideProgress();
        setHasOptionsMenu(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("searchKey", searchKey);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a click on a position beyond the current data.
        if (position < messageList.size()) {
            Messages message = messageList.get(position);

            Bundle bundle;
            BaseMessageDetailFragment messageFragment;

            bundle = new Bundle();
            // "Message" carries the ID for both the chooser and the detail fragments.
            bundle.putInt("Message", message.messageID);

            // A message sent to several related users first asks which user's copy to open
            if (checkAppListTrue() && message.countRecipients() > 1) {
                // The chooser gets the title and type in place of a user, since it lists the
                // recipients.
                bundle.putString("MessageName", message.title);
                bundle.putInt("MessageType", message.messageTypeID);

                ParentSelectMessageShowUserFragment showUserFragment = new ParentSelectMessageShowUserFragment();
                showUserFragment.setArguments(bundle);
                pushFragment(showUserFragment);
            } else {
                // In single-user mode the detail is opened for the user that owns this copy.
                bundle.putInt("USER", message.userID);

                // Flexible-reply messages use their own detail screen; all other messages use
                // MessageDetailFragment.
                if (message.isFlexibleReply) {
                    messageFragment = new FlexibleMessageDetailFragment();
                } else {
                    messageFragment = new MessageDetailFragment();
                }

                messageFragment.setArguments(bundle);
                pushFragment(messageFragment);
            }

            // Prevents a second push before the pushed fragment takes over.
            listView.setEnabled(false);
        }
    }


    /**
     * Posts the user and type IDs and hands the JSON response to LoadMessagesTask, which stores
     * its "data" array before querying. On failure the stack trace is only printed and the list is
     * not reloaded.
     */
    @Deprecated
    public void updateMessages() {
        Map<String, String> params = new WeakHashMap<String, String>();
        params.put("userID", Integer.toString(this.appUser.userID));
        params.put("messageTypeID", Integer.toString(this.messageType.messageTypeID));

        APIHttpClient.post("/api/getMessageList", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int httpStatus, Object results) {
                startLoadTask(httpStatus, (JsonObject) results);
            }

            @Override
            public void onException(int httpStatus, Exception e) {
                e.printStackTrace();
            }

            public void startLoadTask(int httpStatus, JsonObject results) {
                new LoadMessagesTask().execute(results);
            }
        });
    }

    public void setSearchKey(String key) {
        this.searchKey = key;
    }

    /**
     * Lets other code reload from the database, for example after setSearchKey changes the filter.
     */
    public void callLoadMessagesTask(){
        new LoadMessagesTask().execute();
    }

    /**
     * Returns -1 when no user was resolved from the arguments.
     */
    public int getUserID() {
        return (this.appUser != null) ? this.appUser.userID : -1;
    }


    /**
     * Lets other code stop the spinner and re-allow pull-to-refresh without a reload.
     */
    public void hideRefreshing() {
        this.swipeLayout.setRefreshing(false);
        isReloading = false;
    }

    /**
     * Combined mode needs three things: the customer setting is on, the shown user is the default
     * user, and at least one related user exists. Example: default user 10 with related users 11
     * and 12 viewing user 10 gives true; the same device viewing user 11 gives false.
     */
    public boolean checkAppListTrue() {
        return (this.customerInfo.appMessageListDisplay && this.defaultUser.userID == this.appUser.userID && this.relatedUsers.size() > 0) ? true : false;
    }


    public class LoadMessagesTask extends AsyncTask<JsonObject, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute, which keeps the query off the UI
         * thread.
         */
        private List<Messages> resultMessages;

        @Override
        protected void onPreExecute() {
            // Pull-to-refresh already shows the swipe spinner, so the overlay is only for other
            // loads.
            if (!isReloading) {
                showProgress();
            }
        }

        /**
         * Stores messages from an optional API response in the database,
         * then loads the list for the current sort type.
         */
        @Override
        protected Void doInBackground(JsonObject... json) {
            // The response is stored only when its "data" member is a JSON array; an empty array
            // only logs.
            if (json != null && json.length > 0 && json[0].get("data").isJsonArray()) {
                JsonArray messages = json[0].get("data").getAsJsonArray();

                if (messages.size() > 0) {
                    // Saves the received messages under the shown user before they are queried
                    // below.
                    Messages.handleMultipleMessages(appUser.userID, messages);
                } else {
                    Log.v("SchooLinkLog", "No Messages for userID=" + appUser.userID + " AND messageTypeID=" + messageType.messageTypeID);
                }
            }

            // Combined branch: a message sent to several related users appears once, grouped by
            // messageID.
            if(sortType != null) {
                if (customerInfo.appMessageListDisplay && defaultUser.userID == appUser.userID && AppUser.getRelatedUsers().size() > 0) {
                    // Builds a comma list of user IDs, for example user 10 with related users 11
                    // and 12 gives "10,11,12".
                    String selectedId = appUser.userID + "", markedMessageIds = "";

                    tempMessageID.clear();
                    notReadMessageIDs.clear();

                    for (int i = 0; i < relatedUsers.size(); i++) {
                        selectedId += "," + relatedUsers.get(i).userID;
                    }
                    // Marks across all these users feed the star set.
                    allMessageMarked = MessageMarked.getAllListDisplayMessageMared(messageType.messageTypeID, selectedId);
                    for (int i = 0; i < allMessageMarked.size(); i++) {
                        tempMessageID.add(allMessageMarked.get(i).messageID);
                    }
                    // Cleared before refilling so stale IDs from an earlier load do not force a
                    // "not replied" badge.
                    if (noReplyMessageIDs != null && noReplyMessageIDs.size() > 0) {
                        noReplyMessageIDs.clear();
                    }

                    // One row per message that is still unreplied for any user; nrMessageID joins
                    // their IDs, for example 5, 8 and 9 give "5,8,9".
                    List noReplyList = Messages.getMessagesFromNotRepliedMessage(Messages.getByUserIDs(messageType.messageTypeID, selectedId), searchKey).orderBy("replyTime ASC").groupBy("messageID").execute();
                    String nrMessageID = "";
                    for (int i = 0; i < noReplyList.size(); i++) {
                        noReplyMessageIDs.add(((Messages) noReplyList.get(i)).messageID);
                        if (i == 0) {
                            nrMessageID += ((Messages) noReplyList.get(i)).messageID;
                        } else {
                            nrMessageID += "," + ((Messages) noReplyList.get(i)).messageID;
                        }
                    }

                    // Unread messages across the selected users drive the red dot in combined
                    // mode.
                    List notReadList = Messages.getUnreadMessage(messageType.messageTypeID, selectedId);
                    for (int i = 0; i < notReadList.size(); i++) {
                        notReadMessageIDs.add(((Messages) notReadList.get(i)).messageID);
                    }
                    // The replied query also receives the not-replied IDs, because a shared
                    // message can be replied for one user and still open for another.
                    if (sortType.equals("replied")) {
                        resultMessages = Messages.getMessagesFromRepliedMessageNotIn(Messages.getByUserIDs(messageType.messageTypeID, selectedId), searchKey, nrMessageID).orderBy("replyTime ASC").groupBy("messageID").orderBy("sentTime DESC").execute();
                    } else if (sortType.equals("notreplied")) {
                        resultMessages = Messages.getMessagesFromNotRepliedMessage(Messages.getByUserIDs(messageType.messageTypeID, selectedId), searchKey).orderBy("replyTime ASC").groupBy("messageID").orderBy("sentTime DESC").execute();
                    } else if (sortType.equals("marked")) {
                        // Joins marked IDs with ", ", for example 3 and 7 give "3, 7"; with no
                        // marks the query is skipped and an empty list is shown.
                        for (int i = 0; i < allMessageMarked.size(); i++) {
                            if (allMessageMarked.size() - 1 == i) {
                                markedMessageIds += allMessageMarked.get(i).messageID;
                            } else {
                                markedMessageIds += allMessageMarked.get(i).messageID + ", ";
                            }
                        }
                        if (allMessageMarked.size() > 0) {
                            resultMessages = Messages.getMessagesFromMarkedMessage(Messages.getByUserIDs(messageType.messageTypeID, selectedId), markedMessageIds, searchKey).orderBy("replyTime ASC").groupBy("messageID").orderBy("sentTime DESC").execute();
                        } else {
                            resultMessages = new ArrayList<Messages>();
                        }
                    } else {
                        // Newest first; among equal sent times, rows with no reply time sort
                        // first.
                        resultMessages = Messages.getMessagesFromMessageType(Messages.getByUserIDs(messageType.messageTypeID, selectedId), searchKey).groupBy("messageID").orderBy("sentTime DESC, (replyTime IS NULL) DESC").execute();
                    }
                } else {
                    // Single-user branch: marks and queries cover only appUser, with no grouping.
                    tempMessageIdMarked = "";
                    tempMessageID.clear();
                    allMessageMarked = MessageMarked.getAllMessageMarked(messageType.messageTypeID, appUser.userID);
                    for (int i = 0; i < allMessageMarked.size(); i++) {
                        tempMessageID.add(allMessageMarked.get(i).messageID);
                    }
                    // Each single-user filter is ordered newest first.
                    if (sortType.equals("replied")) {
                        resultMessages = Messages.getMessagesFromRepliedMessage(Messages.getByUserID(messageType.messageTypeID, appUser.userID), searchKey).orderBy("sentTime DESC").execute();
                    } else if (sortType.equals("notreplied")) {
                        resultMessages = Messages.getMessagesFromNotRepliedMessage(Messages.getByUserID(messageType.messageTypeID, appUser.userID), searchKey).orderBy("sentTime DESC").execute();
                    } else if (sortType.equals("marked")) {
                        for (int i = 0; i < allMessageMarked.size(); i++) {
                            if (allMessageMarked.size() - 1 == i) {
                                tempMessageIdMarked += allMessageMarked.get(i).messageID;
                            } else {
                                tempMessageIdMarked += allMessageMarked.get(i).messageID + ", ";
                            }
                        }
                        // With no marked messages the query is skipped and the list is empty.
                        if (allMessageMarked.size() > 0) {
                            resultMessages = Messages.getMessagesFromMarkedMessage(Messages.getByUserID(messageType.messageTypeID, appUser.userID), tempMessageIdMarked, searchKey).orderBy("sentTime DESC").execute();
                        } else {
                            resultMessages = new ArrayList<Messages>();
                        }
                    } else {
                        resultMessages = Messages.getMessagesFromMessageType(Messages.getByUserID(messageType.messageTypeID, appUser.userID), searchKey).orderBy("sentTime DESC").execute();
                    }
                }
            }

            return null;
        }

        /**
         * after update database, you can apply result on view.
         * update view directly or notify Adapter to loading new data.
         */
        @Override
        protected void onPostExecute(Void v) {

            // Runs on the UI thread, so the adapter never sees the list change during a draw.
            messageList = resultMessages;

            // Clearing the flag lets the next pull-to-refresh start a sync again.
            isReloading = false;

            // The empty text is set only when nothing matched; the ListView shows emptyLayout by
            // itself.
            if(messageList.size() == 0){
                TextView emptyText =(TextView) emptyLayout.findViewById(R.id.emptyText);
                emptyText.setText(R.string.no_data);
            }

            // notifyDataSetChanged makes the existing adapter re-read messageList.
            if (listView.getAdapter() != null) {
                ((MessagesAdapter) listView.getAdapter()).notifyDataSetChanged();
            } else {
                listView.setAdapter(new MessagesAdapter());
            }

            // Stops the swipe spinner and overlay whichever way the load was started.
            swipeLayout.setRefreshing(false);
            hideProgress();
        }
    }
    
    public class MessagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (messageList != null) ? messageList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the message; onItemClick reads messageList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // New rows cache their child views in a ViewHolder tag; recycled rows reuse it.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_messages, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.redDot = (ImageView) convertView.findViewById(R.id.redDot);
                viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                viewHolder.warningText = (TextView) convertView.findViewById(R.id.warningText);
                viewHolder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                viewHolder.dateText = (TextView) convertView.findViewById(R.id.listItemDate);
                viewHolder.senderName = (TextView) convertView.findViewById(R.id.senderName);
                viewHolder.star = (TextView) convertView.findViewById(R.id.star);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Styles the arrow first; a badge below may replace its image.
            UIHelpers.setArrowStyle(viewHolder.arrow, getContext());

            Messages message = messageList.get(position);

            viewHolder.titleText.setText(message.title);
            viewHolder.dateText.setText(message.getSentTime());

            // Every bound row sets the star, clearing it when unmarked, because views are
            // recycled.
            if (tempMessageID.contains(message.messageID)) {
                viewHolder.star.setText(getString(R.string.bookmark_active));
                viewHolder.star.setTextColor(Color.parseColor("#ffb31a"));
            } else {
                viewHolder.star.setText("");
            }

            if (messageType.showSenderName) {
                viewHolder.senderName.setVisibility(View.VISIBLE);
                viewHolder.senderName.setText(message.getSenderName());
            } else {
                viewHolder.senderName.setVisibility(View.GONE);
            }

            // In combined mode a row stands for several users' copies, so unread state comes from
            // the grouped unread ID set rather than this row's isRead.
            if (checkAppListTrue()) {
                if (notReadMessageIDs != null && notReadMessageIDs.size() > 0) {
                    if (notReadMessageIDs.contains(message.messageID)) {
                        viewHolder.redDot.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.redDot.setVisibility(View.GONE);

                    }
                } else {
                    viewHolder.redDot.setVisibility(View.GONE);
                }
            } else {
                if (message.isRead) {
                    viewHolder.redDot.setVisibility(View.GONE);
                } else {
                    viewHolder.redDot.setVisibility(View.VISIBLE);
                }
            }

            // Reset on every bind so a recycled row never keeps an old warning.
            viewHolder.warningText.setText("");
            viewHolder.warningText.setVisibility(View.GONE);
            // A badge appears only for messages that take replies and that the default user may
            // reply to for this type; other rows show the plain arrow.
            if ((message.hasReplyFields() || message.isSimpleReply) && defaultUser.canReplyMessage(message.messageTypeID))
            {
                float padding = UIHelpers.dpToPixels(getContext(), 4);

                final BadgeDrawable.Builder badgeBuilder = new BadgeDrawable.Builder()
                        .type(2)
                        .padding(padding, padding, padding, padding, padding)
                        .cornerRadius(UIHelpers.dpToPixels(getContext(), 6))
                        .textSize(UIHelpers.spToPixels(getContext(), 16));

                // Counts as replied only if a reply exists and the message is not in the combined
                // not-replied set, which is empty unless a combined load filled it.
                if ((message.hasUserReplies() || message.hasSimpleReplied()) && !noReplyMessageIDs.contains(message.messageID)) {
                    badgeBuilder.textColor(Color.WHITE);

                    // Replied messages that are still editable get a grey "editable" badge; others
                    // use the arrow color.
                    if(message.isEditable()){
                        badgeBuilder.badgeColor(ContextCompat.getColor(getContext(), R.color.black50PercentColor));
                        badgeBuilder.text1(getString(R.string.message_item_editable));
                    }else{
                        badgeBuilder.badgeColor(UIHelpers.getArrowColor(getContext()));
                        badgeBuilder.text1(getString(R.string.message_item_replied));
                    }
                } else {

                    // Past the actual deadline the badge is grey "expired"; otherwise it is red
                    // "not replied", with a warning when the message reports isExpired but not
                    // actual expiry.
                    if(message.isActualExpired()){
                        badgeBuilder.badgeColor(0xffe1e1e1);
                        badgeBuilder.textColor(Color.WHITE);
                        badgeBuilder.text1(getString(R.string.message_expired));
                    }else {
                        badgeBuilder.badgeColor(Color.RED);
                        badgeBuilder.textColor(Color.WHITE);
                        badgeBuilder.text1(getString(R.string.message_item_not_replied));
                        
                        if(message.isExpired()){
                            viewHolder.warningText.setText(R.string.message_expired_not_actual_date);
                            viewHolder.warningText.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The badge needs a 30dp height against 20dp for the plain arrow, and recycled
                // rows are reset each time.
                final ViewGroup.LayoutParams params = viewHolder.arrow.getLayoutParams();
                params.height = UIHelpers.dpToPixels(getContext(), 30);

                // Removes the arrow tint so the badge keeps its own colors.
                viewHolder.arrow.clearColorFilter();
                viewHolder.arrow.setImageDrawable(badgeBuilder.build());
                viewHolder.arrow.setLayoutParams(params);

            } else {
                final ViewGroup.LayoutParams params = viewHolder.arrow.getLayoutParams();
                params.height = UIHelpers.dpToPixels(getContext(), 20);

                // Restores the arrow image and tint that a badge bind on this recycled view may
                // have replaced.
                viewHolder.arrow.setImageResource(R.drawable.arrow_mask);
                viewHolder.arrow.setLayoutParams(params);

                UIHelpers.setArrowStyle(viewHolder.arrow, getContext());
            }

            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView avoids repeated findViewById calls.
     */
    static class ViewHolder {
        ImageView redDot;
        ImageView arrow;
        TextView warningText;
        TextView titleText;
        TextView dateText;
        TextView senderName;
        TextView star;
    }
    
    /**
     * BroadcastReceiver for push or sync data
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A push always reloads; a network data broadcast reloads only when its
            // "UPDATED_MESSAGES" extra equals that same string.
            if (intent.getAction().equals("hk.schoolink.push.action")) {
                new LoadMessagesTask().execute();
            } else if (intent.getAction().equals("hk.schoolink.network.data.action")) {
                String updatedMessages = intent.getStringExtra("UPDATED_MESSAGES");
                if (updatedMessages != null && updatedMessages.equals("UPDATED_MESSAGES")) {
                    new LoadMessagesTask().execute();
                }
            }
        }
    };
}
