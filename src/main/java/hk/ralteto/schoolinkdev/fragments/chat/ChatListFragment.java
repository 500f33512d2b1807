/*
 * Lists the current user's chat groups and opens either a group's messages or the screen for
 * creating a group. On activity creation it first shows what the adapter can already load, then
 * starts separate fetches for contacts, groups and messages. Each fetch calls refreshChatList
 * whether it succeeds or fails, so the list may be rebuilt up to four times as results arrive in
 * any order. While the fragment is resumed, chat push broadcasts also trigger a refresh. Every
 * refresh runs on the UI thread, where the adapter reloads its groups and the tab badges are
 * updated.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ChatGroupListAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;

public class ChatListFragment extends BaseListFragment {

    protected ChatGroupListAdapter chatAdapter;
    protected AppUser currentUser;

    /**
     * Registered in onResume and removed in onPause, so pushes refresh the list only while the
     * fragment is resumed.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.schoolink.chat.push.action")) {
                refreshChatList();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        currentUser = AppUser.getDefaultUser();

        chatAdapter = new ChatGroupListAdapter(getActivity());
        setListAdapter(chatAdapter);

        refreshChatList();
        loadChatUsers();
        loadChatGroups();
        loadChatMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_chat_messages);
        setHasOptionsMenu(true);
        getActivity().registerReceiver(pushReceiver, new IntentFilter("hk.schoolink.chat.push.action"));
        // Tabs are shown only when the customer's isDefaultLandingPage is true, and onPause hides
        // them again under the same check.
        if (application.getCustomer().isDefaultLandingPage()) {
            showTab();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and that case is ignored.
            getActivity().unregisterReceiver(pushReceiver);
        } catch (IllegalArgumentException e) {
        }
        if (application.getCustomer().isDefaultLandingPage()) {
            hideTab();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        ChatUsers user = ChatUsers.findUser(currentUser.userID);
        // Chat admins see the add-group item, and so does everyone when the customer allows group
        // creation. A user missing from the contacts gives null, so only the customer flag counts
        // for them.
        if ((user != null && user.isAdmin) || application.getCustomer().allowCreateGroup) {
            inflater.inflate(R.menu.chat_list, menu);
            Drawable icon = menu.findItem(R.id.add_chat_group).getIcon();
            DrawableCompat.setTint(icon, ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_chat_group) {
            // Passing a null group opens the modify screen for creating a new group.
            pushFragment(ModifyChatGroupFragment.newInstance((ChatGroups) null));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Bundle args = new Bundle();
        // The chosen group travels to the message fragment as a Serializable argument under
        // "chatGroup".
        args.putSerializable("chatGroup", (ChatGroups) chatAdapter.getItem(position));

        ChatMessageFragment fragment = new ChatMessageFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    public void loadChatUsers() {
        // Both outcomes refresh the list, so a failed fetch still redraws it from the data already
        // held.
        ChatManager.fetchChatContacts(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshChatList();
            }

            @Override
            public void onFailure() {
                refreshChatList();
            }
        });
    }

    public void loadChatGroups() {
        ChatManager.fetchChatGroups(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshChatList();
            }

            @Override
            public void onFailure() {
                refreshChatList();
            }
        });
    }

    public void loadChatMessages() {
        ChatManager.fetchChatMessages(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshChatList();
            }

            @Override
            public void onFailure() {
                refreshChatList();
            }
        });
    }

    public void refreshChatList() {
        // Posted to the UI thread because the fetch callbacks may run on another thread, and the
        // adapter and badges touch views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatAdapter.reloadGroups();
                UIHelpers.updateTabBadges(getActivity());
            }
        });
    }
}
