/*
 * Shows one chat group's messages in a reversed recycler list and lets the user send text with an
 * optional file or image attachment. A send first stores a local message and shows it at once,
 * then posts it through ChatManager.createMessage; when the server returns the created message,
 * the local copy is removed and deleted and the server message is added. Between onResume and
 * onPause a broadcast receiver adds incoming messages from other users and, when connectivity
 * returns, resends pending local messages, while sendingMessageIds keeps one message from being
 * posted twice at the same time. Each load or refresh fetches messages, marks unread ones read and
 * rebuilds the adapter from stored data.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ChatMessageAdapter;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseRecyclerViewFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.push.ChatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatMessageFragment extends BaseRecyclerViewFragment implements View.OnClickListener {

    /**
     * Replaced with a new instance on every setupAdapter run, so callbacks that read this field
     * act on whichever adapter is current when they run.
     */
    protected ChatMessageAdapter messageAdapter;

    protected AppUser currentUser;

    protected ChatGroups chatGroup;

    protected ImageView profileImage;

    protected EditText messageField;

    protected ImageView attachButton;

    protected ImageView sendButton;

    protected ImageView attachedImage;

    protected TextView attachedName;

    /**
     * Null means nothing is attached; a send with empty text and a null path is ignored.
     */
    protected String attachmentPath = null;

    private DisplayImageOptions imageOptions;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Index picked in the attachment dialog, kept so that onRequestPermissionsResult can run the
     * same choice after the permission is granted; -1 until a choice is made, which
     * handleAttachChoice ignores.
     */
    private int selectedSourceIndex = -1;

    /**
     * Set in onPause so a later resume refetches messages; false on the first resume because
     * onActivityCreated already starts a load.
     */
    private boolean reloadOnResume = false;

    /**
     * IDs of the local messages whose create request has been sent and not failed, so a
     * connectivity change or a load does not send the same message again.
     */
    private final Set<Long> sendingMessageIds = Collections.synchronizedSet(new HashSet<Long>());

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcast from the chat service carrying one serialized ChatMessages under
            // "chatMessage".
            if (intent.getAction().equals("hk.schoolink.chat.service.action")) {
                ChatMessages receivedMessage = (ChatMessages) intent.getSerializableExtra("chatMessage");

                // The user's own messages are skipped because sendMessage and resendMessage add
                // them from onMessageCreated; adding them here too would show them twice.
                if (receivedMessage.userID != currentUser.userID) {
                    messageAdapter.addMessage(receivedMessage);
                    List<Integer> messageIDs = new ArrayList<>();
                    messageIDs.add(receivedMessage.messageID);
                    // The user is viewing this group, so the new message is marked read at once.
                    markMessagesRead(messageIDs);
                }

            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (application.isNetworkAvailable()) {
                    // When the network comes back, every pending local message is posted again;
                    // resendMessage returns early for any whose request is still in flight.
                    if (messageAdapter.getLocalMessages().size() > 0) {
                        List<LocalChatMessages> localMessages = messageAdapter.getLocalMessages();

                        for (int index = 0; index < localMessages.size(); index++) {
                            resendMessage(localMessages.get(index));
                        }
                    }
                }
            }
        }
    };

    private BroadcastReceiver placeholderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Position 0 is treated as the newest message elsewhere in this class: sends, loads and
        // input focus all scroll to position 0.
        reverseLayout = true;

        Bundle arguments = getArguments();
        // The argument must be present, since almost every method reads chatGroup.groupID or
        // groupName.
        chatGroup = (ChatGroups) arguments.getSerializable("chatGroup");
        currentUser = AppUser.getDefaultUser();

        // The default profile picture shows while loading and when the URI is empty; loaded
        // pictures are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_profile)
                .showImageForEmptyUri(R.drawable.default_profile)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Opened from a notification, messages are fetched from the server first and marked read
        // after the fetch; otherwise the unread messages already stored for the group are marked
        // read right away.
        if (arguments.containsKey("openFromNotification") && arguments.getBoolean("openFromNotification")) {
            refreshChat();
        } else {
            markMessagesRead(ChatMessages.getUnreadMessageIDs(chatGroup.groupID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileImage = (ImageView) view.findViewById(R.id.profileImage);
        messageField = (EditText) view.findViewById(R.id.messageField);
        attachButton = (ImageView) view.findViewById(R.id.attachButton);
        sendButton = (ImageView) view.findViewById(R.id.sendButton);
        attachedImage = (ImageView) view.findViewById(R.id.attachedImage);
        attachedName = (TextView) view.findViewById(R.id.attachedName);

        // Wrapping lets the tint apply to the icon; both buttons use the same arrow colour.
        Drawable attachIcon = DrawableCompat.wrap(attachButton.getDrawable());
        DrawableCompat.setTint(attachIcon, UIHelpers.getArrowColor(getActivity()));
        attachButton.setImageDrawable(attachIcon);
        attachButton.setOnClickListener(this);

        Drawable sendIcon = DrawableCompat.wrap(sendButton.getDrawable());
        DrawableCompat.setTint(sendIcon, UIHelpers.getArrowColor(getActivity()));
        sendButton.setImageDrawable(sendIcon);
        sendButton.setOnClickListener(this);

        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Brings the newest message into view while the user types.
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });

        // A stored picture key is turned into a CloudFront URL; an empty or null key falls back to
        // the default drawable.
        if (currentUser.userPic != null && !currentUser.userPic.isEmpty()) {
            imageLoader.displayImage(CloudFrontHelper.getCloudFrontUrl(getActivity(), currentUser.userPic), profileImage, imageOptions);
        } else {
            profileImage.setImageResource(R.drawable.default_profile);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads older messages when the last item is on screen: with 10 children visible,
                // first visible position 40 and 50 items, 10 + 40 >= 50 triggers a load.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {

                    // Edit mode acts as a guard so the many onScrolled calls of one fling queue
                    // only one load; the load is posted because RecyclerView does not allow
                    // adapter changes from inside a scroll callback.
                    if (!messageAdapter.isEditMode()) {
                        messageAdapter.setEditMode(true);

                        ChatMessageFragment.this.recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter.loadMoreMessages();
                                messageAdapter.setEditMode(false);
                            }
                        });

                    }
                }

            }
        });

        setupAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadMessages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("requestCode: " + requestCode);

        // Request code 0 is the one pickFile uses.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            handlePickedFile(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(chatGroup.groupName);
        hideTab();
        setHasOptionsMenu(true);
        // The receiver, the chat service and the selected group id set here are each undone in
        // onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("hk.schoolink.chat.service.action");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(messageReceiver, filter);

        Intent chatServiceIntent = createServiceIntent();
        getActivity().startService(chatServiceIntent);

        // Records which group is open, and onPause resets it to 0 when the fragment leaves the
        // screen.
        SystemHelper.setSelectedChatGroupId(getContext(), chatGroup.groupID);

        if (reloadOnResume) {
            refreshChat();
        }

        reloadOnResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        setHasOptionsMenu(false);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is ignored here.
        try {
            getActivity().unregisterReceiver(messageReceiver);
        } catch (IllegalArgumentException ex) {
        }
        getActivity().stopService(createServiceIntent());
        SystemHelper.setSelectedChatGroupId(getContext(), 0);
        hideKeyboard();
        reloadOnResume = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only group admins get the edit menu.
        if (chatGroup.isAdmin(currentUser.userID)) {
            inflater.inflate(R.menu.chat_message, menu);
            MenuItem editChatMenu = menu.findItem(R.id.edit_chat_group);
            DrawableCompat.setTint(editChatMenu.getIcon(), ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_chat_group) {
            pushFragment(ModifyChatGroupFragment.newInstance(chatGroup));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Whether the fetch succeeds or fails, unread messages are marked read and the adapter is
     * rebuilt from stored data; unlike displayMessages it neither scrolls nor resends pending
     * messages.
     */
    public void refreshChat() {
        ChatManager.fetchMessages(currentUser.userID, chatGroup.groupID, new AppManager.CompletionCallback() {

            @Override
            public void onFailure() {
                markMessagesRead(ChatMessages.getUnreadMessageIDs(chatGroup.groupID));
                setupAdapter();
            }

            @Override
            public void onSuccess() {
                markMessagesRead(ChatMessages.getUnreadMessageIDs(chatGroup.groupID));
                setupAdapter();
            }

        });
    }

    /**
     * Each call builds a new adapter and advances its page offset by one page size before
     * attaching it to the list.
     */
    public void setupAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageAdapter = new ChatMessageAdapter((BaseActionBarActivity) getActivity(), currentUser, chatGroup);
                messageAdapter.advancePageOffset(messageAdapter.getPageSize());
                setRecyclerAdapter(messageAdapter);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sendButton) {

            // Empty text with no attachment sends nothing.
            if (messageField.getText().toString().isEmpty() && attachmentPath == null) {
                return;
            }
            // The button is disabled and dimmed here and re-enabled by resetAttachmentInput a few
            // lines later, once the input has been captured.
            sendButton.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sendButton.setAlpha(0.5f);
            }

            // The local message must be created before resetAttachmentInput, because it reads the
            // field text, attachmentPath and attachedName that the reset clears.
            final LocalChatMessages localMessage = createLocalMessage();
            messageAdapter.addLocalMessage(localMessage);
            resetAttachmentInput();
            sendMessage(localMessage);

        } else if (v.getId() == R.id.attachButton) {
            showChoosePictureDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 4099 is the code requestStoragePermission uses; on grant the choice saved in
        // selectedSourceIndex is run.
        if (requestCode == 4099 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            handleAttachChoice(selectedSourceIndex);
        }
    }

    /**
     * Treats parts[0] as the file path and parts[1] as its display name; an image MIME type gets a
     * preview, any other type gets a file icon and the name, and an unknown type attaches nothing.
     */
    public void handlePickedFile(Intent data) {

        Uri uri = data.getData();
        System.out.println("uri: " + uri);
        String[] parts = ChatManager.getFileInfo(getContext(), uri, true);
        String mimeType = null;

        if (parts != null && parts.length > 0) {
            mimeType = ChatManager.getMimeType(parts[0]);
        }

        if (mimeType != null) {

            if (mimeType.startsWith("image")) {
                onGetImage(parts[0]);
            } else {
                attachmentPath = parts[0];
                attachedImage.setVisibility(View.VISIBLE);
                attachedName.setVisibility(View.VISIBLE);
                attachedName.setText(parts[1]);
                attachedImage.setImageResource(R.drawable.ic_file);
            }
        }
    }

    @Override
    public void onGetImage(String uri) {
        attachmentPath = uri;

        attachedImage.setVisibility(View.VISIBLE);

        imageLoader.displayImage("file://" + attachmentPath, attachedImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                System.out.println("the image fails: ");
                System.out.println(failReason.getType());
                System.out.println(failReason.getCause());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                System.out.println("it completed loaded");
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    public void sendMessage(final LocalChatMessages localMessage) {
        // Set.add returns false when the id is already present, so a message whose request is in
        // flight is not posted a second time.
        if (!sendingMessageIds.add(localMessage.getId())) {
            return;
        }
        ChatManager.createMessage(currentUser.userID, chatGroup.groupID, localMessage.content, localMessage.attachmentPath, new ChatManager.CreateMessageCallback() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            }

            @Override
            public void onFailure() {
                // The id must be removed before the retry dialog can call sendMessage again, or
                // the retry would return at the guard.
                sendingMessageIds.remove(localMessage.getId());
                UIHelpers.showNetworkRetryDialog(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(localMessage);
                    }
                }, null);
            }

            @Override
            public void onMessageCreated(final ChatMessages chatMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Swaps the pending local row for the server's message, deletes the stored
                        // local copy so it is not resent later, and shows the newest message.
                        messageAdapter.removeLocalMessage(localMessage);
                        localMessage.delete();
                        messageAdapter.addMessage(chatMessage);
                        recyclerView.scrollToPosition(0);
                    }
                });

            }

        });
    }

    /**
     * Works like sendMessage but shows no dialog on failure; the id is removed so a later
     * connectivity change or load can try again.
     */
    public void resendMessage(final LocalChatMessages localMessage) {
        if (!sendingMessageIds.add(localMessage.getId())) {
            return;
        }
        ChatManager.createMessage(currentUser.userID, chatGroup.groupID, localMessage.content, localMessage.attachmentPath, new ChatManager.CreateMessageCallback() {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {
                sendingMessageIds.remove(localMessage.getId());
            }

            @Override
            public void onMessageCreated(final ChatMessages chatMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.removeLocalMessage(localMessage);
                        localMessage.delete();
                        messageAdapter.addMessage(chatMessage);
                        recyclerView.scrollToPosition(0);
                    }
                });

            }
        });
    }

    /**
     * Builds the pending message from the current input, with the "sending" string as its status
     * text.
     */
    public LocalChatMessages createLocalMessage() {
        return LocalChatMessages.createMessage(currentUser.userID,
                currentUser.getName(),
                chatGroup.groupID,
                messageField.getText().toString(),
                attachmentPath,
                attachedName.getText().toString(),
                getString(R.string.chat_sending));
    }

    /**
     * The stored messages are shown whether or not the fetch succeeds, so the chat still opens
     * offline.
     */
    public void loadMessages() {
        ChatManager.fetchMessages(currentUser.userID, chatGroup.groupID, new AppManager.CompletionCallback() {

            @Override
            public void onFailure() {
                displayMessages();
            }

            @Override
            public void onSuccess() {
                displayMessages();
            }

        });
    }

    /**
     * Marks unread messages read, rebuilds the adapter, scrolls to the newest message and, when
     * online, posts every pending local message.
     */
    public void displayMessages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                markMessagesRead(ChatMessages.getUnreadMessageIDs(chatGroup.groupID));
                setupAdapter();
                recyclerView.scrollToPosition(0);
                if (messageAdapter.getLocalMessages().size() > 0) {
                    if (application.isNetworkAvailable()) {
                        List<LocalChatMessages> localMessages = messageAdapter.getLocalMessages();
                        // Walks the pending list from its last index to its first.
                        for (int index = localMessages.size() - 1; index >= 0; index--) {
                            resendMessage(localMessages.get(index));
                        }

                    }
                }
            }
        });
    }

    /**
     * Clears the text and attachment preview and sets attachmentPath to null so the next send
     * starts empty, then re-enables the send button.
     */
    public void resetAttachmentInput() {
        messageField.setText("");
        attachedImage.setImageBitmap(null);
        attachedImage.setVisibility(View.GONE);
        attachedName.setText("");
        attachedName.setVisibility(View.GONE);
        attachmentPath = null;
        sendButton.setEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sendButton.setAlpha(1f);
        }
    }

    public void hideKeyboard() {
        // Only closes the keyboard when the message field holds focus.
        if (messageField.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        }
    }

    /**
     * An empty list skips the network call; stored messages are marked read only after the server
     * accepts, so after a failure they stay unread and a later load sends them again.
     */
    public void markMessagesRead(final List<Integer> messageIDs) {
        if (messageIDs.size() == 0) {
            return;
        }

        ChatManager.markMessagesRead(currentUser.userID, chatGroup.groupID, messageIDs, new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                // Do nothing
            }

            @Override
            public void onSuccess() {
                ChatMessages.markAllRead(messageIDs);
            }
        });
    }

    /**
     * The same intent shape is used to start the service in onResume and to stop it in onPause.
     */
    public Intent createServiceIntent() {
        Intent intent = new Intent(getContext(), ChatService.class);
        intent.putExtra("chatGroup", chatGroup);

        return intent;
    }

    @Override
    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.chat_attachment_type);
        // The item order must match the cases in handleAttachChoice: 0 file, 1 camera, 2 gallery.
        String[] items = {getString(R.string.choose_file), getString(R.string.choose_image_camera), getString(R.string.choose_image_gallery)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedSourceIndex = which;

                // From Android M on, storage permission is checked at run time and requested first
                // when missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (hasStoragePermission()) {
                        handleAttachChoice(which);
                    } else {
                        requestStoragePermission();
                    }
                } else {
                    handleAttachChoice(which);
                }
            }
        });
        builder.show();
    }

    public void pickFile() {
        // Opens any document type from local storage only; the result comes back to
        // onActivityResult under request code 0.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, 0);
    }

    public boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public void requestStoragePermission() {
        requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 4099);
    }

    public void handleAttachChoice(int index) {

        // Any other index, including the initial -1, does nothing.
        switch (index) {
            case 0:
                pickFile();
                break;

            case 1:
                pickCameraImage();
                break;

            case 2:
                pickImage();
                break;

            default:
                break;

        }
    }
}
