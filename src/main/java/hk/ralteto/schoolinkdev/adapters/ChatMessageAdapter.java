/*
 * Drives a RecyclerView of chat messages for one group, merging locally held messages with stored
 * messages. Adapter positions run first through localMessages and then through messages, so every
 * lookup in binding, view types and click handling subtracts localMessages.size() before indexing
 * messages. Stored messages load in pages of 30 through ChatMessages.getGroupMessagesPaging, with
 * pageOffset advanced by the caller. Attachment and text views carry their adapter position as a
 * tag, which onClick and onLongClick read to find the message again and open a photo fragment,
 * another app or a copy dialog.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.messages.ChatPhotoViewFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

import java.io.File;
import java.util.List;

import me.himanshusoni.chatmessageview.ChatMessageView;

/**
 * This is a raw RecyclerView.Adapter, so onBindViewHolder casts every holder to MessageViewHolder.
 * The adapter itself is the click and long-click listener for all rows.
 */
public class ChatMessageAdapter  extends  RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener
{
    protected BaseActionBarActivity activity;
    protected AppUser user;
    protected ChatGroups group;
    /**
     * Stored messages in the order the paging query returns them; further pages are appended at
     * the end, and new arrivals are inserted at index 0.
     */
    protected List<ChatMessages> messages;
    /**
     * Holds the last page fetched by loadMoreMessages.
     */
    protected List<ChatMessages> pagedMessages;
    /**
     * Locally held messages; they occupy the first positions and always use the mine layout.
     */
    protected List<LocalChatMessages> localMessages;
    protected Dialog longClickDialog = null;
    /**
     * The offset passed to the paging query; the constructor loads offset 0 without advancing it.
     */
    protected int pageOffset = 0;
    protected boolean editMode = false;

    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public ChatMessageAdapter(BaseActionBarActivity activity,AppUser user,  ChatGroups group)
    {
        this.activity = activity;
        this.group  = group;
        // Loads the first page at offset 0. Both lists are kept by reference and later grown in
        // place by the add methods.
        messages = ChatMessages.getGroupMessagesPaging(this.group.groupID, this.pageOffset);
        localMessages = LocalChatMessages.getGroupMessages(this.group.groupID);
        this.user = user;

        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)                                //cache image to memory
                .cacheOnDisk(true)                                //cache image to disk
                .build();
    }

    public int getItemViewType(int i)
    {
        // With 2 local messages, positions 0 and 1 are local and always CHAT_VIEW_MINE, while
        // position 4 maps to messages.get(2) and is mine only if its userID equals the current
        // user's.
        if(i < localMessages.size())
        {
            return CHAT_VIEW_MINE;
        }
        else
        {
            ChatMessages chatmessage = messages.get(i - localMessages.size());

            if(chatmessage.userID == user.userID)
            {
                return CHAT_VIEW_MINE;
            }
            else
            {
                return CHAT_VIEW_OTHER;
            }
        }
    }


    @Override
    public int getItemCount() {
        // The count is the sum of both lists, so adding to either list shifts the position of
        // every stored message.
        return messages.size() + localMessages.size();
    }



    static final int CHAT_VIEW_MINE     = 0;
    static final int CHAT_VIEW_OTHER    = 1;


    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessageViewHolder((MessageViewHolder) holder, position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMessageViewHolder(parent, viewType);
    }

    public int getPageSize()
    {
        // Returns the same page size of 30 that loadMoreMessages uses for its offsets.
        return 30;
    }

    public void loadMoreMessages()
    {
        // Fetches only once pageOffset has reached 30, which needs an earlier advancePageOffset
        // call. For example, after advancePageOffset(30) it loads the page at 30, appends it and
        // moves the offset to 60. An empty page leaves the offset unchanged, so further calls
        // repeat the same query.
        if(this.pageOffset >= 30)
        {
            pagedMessages = ChatMessages.getGroupMessagesPaging(this.group.groupID, this.pageOffset);
            if(pagedMessages.size() > 0)
            {
                messages.addAll(pagedMessages);
                this.pageOffset += 30;
                this.notifyDataSetChanged();
            }
        }
    }

    public void setEditMode(boolean editMode)
    {
        // Only stores the flag that isEditMode returns.
        this.editMode = editMode;
    }

    public boolean isEditMode()
    {
        return this.editMode;
    }

    public void advancePageOffset(int offset)
    {
        // Adds to the current offset; for example, 0 plus 30 gives 30, which unlocks
        // loadMoreMessages.
        this.pageOffset = this.pageOffset + offset;
    }

    public List<LocalChatMessages> getLocalMessages()
    {
        // Returns the live list, so changes made by the caller alter the adapter's positions
        // without a refresh.
        return this.localMessages;
    }

    public void addMessage(ChatMessages message)
    {
        // New stored messages go to index 0, just after the local messages, and the whole list is
        // redrawn.
        messages.add(0, message);
        this.notifyDataSetChanged();
    }

    public void addLocalMessage(LocalChatMessages message)
    {
        localMessages.add(0, message);
        this.notifyDataSetChanged();
    }

    public void removeLocalMessage(LocalChatMessages message)
    {
        // Removal matches through the message's equals, and every position after it moves up by
        // one.
        localMessages.remove(message);
        this.notifyDataSetChanged();
    }

    public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType)
    {
        // Both row layouts must contain the ids that MessageViewHolder looks up.
        if(viewType == CHAT_VIEW_MINE)
        {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_chat_message_mine, parent, false));

        }
        else
        {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_chat_message_other, parent, false));
        }
    }

    public void bindMessageViewHolder(MessageViewHolder holder, int position)
    {
        String attachmentPath = "";
        String attachmentName = "";
        String fileType = "";
        String attachmentThumbPath = "";
        String displayName, date, message;
        ChatMessages chatmessage = null;

        // Local messages have no thumbnail, and their status text fills the time slot. chatmessage
        // stays null, which later marks the message as local.
        if(position < localMessages.size())
        {
            LocalChatMessages localChatMessages = localMessages.get(position);

            attachmentPath = localChatMessages.attachmentPath;
            // An empty local name leaves attachmentName as the empty string.
            if(!localChatMessages.attachmentName.equals(""))
            {
                attachmentName = localChatMessages.attachmentName;
            }
            fileType = localChatMessages.attachmentType;
            displayName = localChatMessages.userName;
            message = localChatMessages.content;
            date = localChatMessages.status;

        }
        else
        {

            int index = position - localMessages.size();
            chatmessage = messages.get(index);

            attachmentPath = chatmessage.attachmentPath;
            attachmentName = chatmessage.attachmentName;
            fileType = chatmessage.attachmentType;
            attachmentThumbPath = chatmessage.attachmentThumbPath;
            // The sender may no longer be stored here, e.g. after leaving every shared group.
            ChatUsers sender = chatmessage.getUser();
            // A missing sender shows an empty name instead of failing.
            displayName = sender != null ? sender.getName() : "";
            date = chatmessage.lastUpdateTimeDisplay();
            message = chatmessage.content;
        }


        if(attachmentPath != null && !attachmentPath.isEmpty())
        {
            holder.attachmentImage.setVisibility(View.VISIBLE);

            // A null type is derived from the path through ChatManager.getMimeType. If that also
            // yields nothing, neither an image nor a file name is set for this bind.
            if(fileType == null)
            {
                fileType = ChatManager.getMimeType(attachmentPath);
            }
            if(fileType != null && !fileType.isEmpty())
            {
                if(fileType.startsWith("image"))
                {
                    holder.fileNameView.setVisibility(View.GONE);
                    if(chatmessage != null)
                    {
                        this.imageLoader.displayImage(CloudFrontHelper.getCloudFrontUrl(activity, attachmentThumbPath), holder.attachmentImage, displayOptions);
                    }
                    else
                    {
                        this.imageLoader.displayImage("file://" + attachmentPath, holder.attachmentImage, displayOptions);
                    }
                }
                else
                {
                    holder.attachmentImage.setImageResource(R.drawable.ic_file);

                    //Adding on click for fileNameView
                    holder.fileNameView.setTag(position);
                    // The position tag lets onClick find this message again. The name view is made
                    // clickable only for non-image attachments.
                    holder.fileNameView.setOnClickListener(this);
                    holder.fileNameView.setVisibility(View.VISIBLE);
                    holder.fileNameView.setText(attachmentName);
                }
            }
        }
        else
        {
            holder.fileNameView.setVisibility(View.GONE);
            holder.attachmentImage.setVisibility(View.GONE);
        }

        //Adding on click for imageview
        holder.attachmentImage.setTag(position);
        // The image view is tagged and given the listener on every bind, even when hidden, so a
        // recycled row never keeps a stale position.
        holder.attachmentImage.setOnClickListener(this);

        holder.senderView.setText(displayName);
        holder.senderView.setTextColor(Color.rgb(102, 153, 255));

        if(message != null && !message.isEmpty())
        {
            // Only visible text gets the long-click listener and the position tag; the listener
            // opens the copy dialog for stored messages.
            holder.messageText.setOnLongClickListener(this);
            holder.messageText.setText(message);
            holder.messageText.setTag(position);
            holder.messageText.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.messageText.setVisibility(View.GONE);
        }

        holder.timeView.setText(date);
    }

    public void openAttachment(ChatMessages messageThumb, LocalChatMessages messageLocal)
    {
        Intent intent;

        if(messageThumb != null)
        {
            // Stored attachments open by URL in whatever app handles it. Local ones open as a file
            // URI with the type derived from the path.
            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(CloudFrontHelper.getCloudFrontUrl(activity, messageThumb.attachmentPath)));
        }
        else
        {
            File file = new File(messageLocal.attachmentPath);
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), ChatManager.getMimeType(messageLocal.attachmentPath));

        }


        // No installed app may view the type; the attachment then stays unopened.
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        LocalChatMessages messageLocal = null;
        ChatMessages messageThumb = null;
        String filepath = null;
        String fileType = null;
        String filename = "";
        // The tag is the adapter position, split the same way as in binding: below
        // localMessages.size() it names a local message; otherwise it names the entry in messages
        // at the difference.
        if((Integer)v.getTag() < localMessages.size())
        {
            messageLocal = localMessages.get((Integer)v.getTag());
            filepath = messageLocal.attachmentPath;
            fileType = ChatManager.getMimeType(filepath);
            filename = messageLocal.attachmentName;

        }
        else
        {
            int index = ((Integer)v.getTag() - localMessages.size());
            System.out.println("the view Tag: " + ((Integer)v.getTag()));
            messageThumb = messages.get(index);
            filepath = messageThumb.attachmentPath;
            fileType = messageThumb.attachmentType;
            filename = messageThumb.attachmentName;
        }

        // A click on the image view opens images in ChatPhotoViewFragment and other files in
        // another app. A click on the file name always opens another app.
        if(v.getId() == R.id.iv_image)
        {
            if(filepath != null && !filepath.isEmpty())
            {
                // the stored type may be missing; fall back to the one derived from the path
                if(fileType == null)
                {
                    fileType = ChatManager.getMimeType(filepath);
                }
                if(fileType != null && fileType.startsWith("image"))
                {
                    ChatPhotoViewFragment fragment = new ChatPhotoViewFragment();

                    Bundle bundle = new Bundle();

                    if(messageThumb != null)
                    {
                        // The fragment gets the full attachment URL, not the thumbnail shown in
                        // the row.
                        bundle.putString("imageUrl", CloudFrontHelper.getCloudFrontUrl(activity, filepath));
                    }
                    else
                    {
                        bundle.putString("imageUrl", "file://" + filepath);
                    }

                    bundle.putString("imageName", filename);
                    fragment.setArguments(bundle);
                    // pushContent on the hosting activity shows the fragment; its arguments carry
                    // the image URL and the file name.
                    activity.pushContent(fragment);
                }

                else
                {
                    if((Integer)v.getTag() < localMessages.size())
                    {
                        this.openAttachment(null, messageLocal);
                    }
                    else
                    {
                        this.openAttachment(messageThumb, null);
                    }
                }
            }
        }

        else if(v.getId() == R.id.file_name)
        {
            if((Integer)v.getTag() < localMessages.size())
            {
                this.openAttachment(null, messageLocal);
            }
            else
            {
                this.openAttachment(messageThumb, null);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        System.out.println("the tag: " + v.getTag());
        if(v.getId() == R.id.tv_message)
        {
            // the tag is the adapter position; local messages come before the stored ones
            int position = (Integer)v.getTag();

            // Local messages get no dialog, but returning true still consumes the long click.
            if(position >= localMessages.size())
            {
                ChatMessages messageThumb = messages.get(position - localMessages.size());

                // the dialog is bound to one message, so it is built for each long click
                longClickDialog = this.createLongClickDialog(messageThumb);

                longClickDialog.show();
            }
        }

        return true;
    }

    public Dialog createLongClickDialog(final ChatMessages message)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        // Index 0 of the on_message_long_click array copies the message content to the clipboard
        // as plain text. Choosing any item closes the dialog, and the other indexes do nothing
        // more.
        builder.setItems(R.array.on_message_long_click, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if(which == 0)
                {
                    ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("copyMessage", message.content);

                    clipboard.setPrimaryClip(clip);
                }
            }
        });

        return builder.create();
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder
    {
        public ChatMessageView messageView;
        public TextView senderView;
        public TextView messageText;
        public TextView fileNameView;
        public TextView timeView;
        public ImageView attachmentImage;

        /**
         * Looks up every child once; a layout that lacks one of these ids leaves that field null.
         */
        public MessageViewHolder(View v)
        {
            super(v);
            messageView = (ChatMessageView) v.findViewById(R.id.chatMessageView);
            senderView = (TextView)v.findViewById(R.id.tv_sender);
            messageText = (TextView)v.findViewById(R.id.tv_message);
            fileNameView = (TextView)v.findViewById(R.id.file_name);
            timeView = (TextView)v.findViewById(R.id.tv_time);
            attachmentImage = (ImageView)v.findViewById(R.id.iv_image);

        }
    }
}
