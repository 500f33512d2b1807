/*
 * Lists chat groups, each row showing the group picture, the name, a preview of its last message,
 * that message's time, and a badge with the group's unread count. The groups come from
 * ChatGroups.getAllGroups when the adapter is built and again on reloadGroups, which also tells
 * the list to redraw. Rows are recycled through a ViewHolder in the view's tag. On each bind,
 * getView reads the last message and the unread count from ChatMessages afresh, so those figures
 * change without a reload.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

public class ChatGroupListAdapter extends BaseAdapter
{
    private Activity                activity;
    private ImageLoader             imageLoader             = ImageLoader.getInstance();
    private DisplayImageOptions     displayOptions;

    protected List<ChatGroups>      groups;

    public ChatGroupListAdapter(Activity activity)
    {
        this.activity   = activity;
        groups          = ChatGroups.getAllGroups();

        // resetViewBeforeLoading(true), together with the loading image, stops a recycled row from
        // briefly showing another group's picture.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_profile)          //reset to default image while loading it
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)                                //cache image to memory
                .cacheOnDisk(true)                                //cache image to disk
                .build();
    }

    public void reloadGroups()
    {
        // Replaces the whole list instead of editing it, so positions and ids come from the new
        // query; call it after group data changes.
        groups = ChatGroups.getAllGroups();
        notifyDataSetChanged();
    }

    public int getCount()
    {
        return groups.size();
    }

    public Object getItem(int i)
    {
        return groups.get(i);
    }

    public long getItemId(int i)
    {
        // Returns the group's groupID, so a row's id follows its group rather than its position.
        return groups.get(i).groupID;
    }

    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder      holder;
        ChatGroups      group       = (ChatGroups) getItem(i);
        // Fetched before the holder exists. It is null when the group has no messages, which later
        // clears the preview text.
        ChatMessages    chatMessage = ChatMessages.getGroupLastMessage(group.groupID);

        if(view == null)
        {
            view = activity.getLayoutInflater().inflate(R.layout.listitem_chat_list, viewGroup, false);

            holder                  = new ViewHolder();
            holder.profileImage     = (CircleImageView) view.findViewById(R.id.profileImage);
            holder.groupTitle       = (TextView) view.findViewById(R.id.groupTitle);
            holder.messageView      = (TextView) view.findViewById(R.id.messageTitle);
            holder.timeView         = (TextView) view.findViewById(R.id.messageTime);
            holder.separator        = view.findViewById(R.id.separator);
            holder.badgeContainer   = view.findViewById(R.id.badgeViewContainer);
            holder.badgeView        = new BadgeView(this.activity, holder.badgeContainer);

            // The colours are the same for every row, so they are set once when the badge is
            // created; text, gravity and visibility change on each bind.
            holder.badgeView.setBadgeBackgroundColor(Color.RED);
            holder.badgeView.setTextColor(Color.WHITE);

            view.setTag(holder);
        }
        else holder = (ViewHolder)view.getTag();

        if(group.groupImage != null && !group.groupImage.isEmpty())
        {
            this.imageLoader.displayImage(CloudFrontHelper.getCloudFrontUrl(activity, group.groupImage), holder.profileImage, this.displayOptions);
        }
        else holder.profileImage.setImageResource(R.drawable.default_profile);

        holder.groupTitle.setText(group.groupName);

        // The last row hides its separator. Every other row shows it again, since a recycled view
        // may come from the last position.
        if(i == (getCount() - 1))
        {
            holder.separator.setVisibility(View.GONE);
        }
        else holder.separator.setVisibility(View.VISIBLE);

        if(chatMessage != null)
        {
            ChatUsers chatUser = chatMessage.getUser();
            String lastMessage = "";

            // A known sender prefixes the preview; for example, sender name X and preview "Hi"
            // give "X: Hi". Without a user, only the preview is shown.
            if(chatUser != null) lastMessage += chatUser.getName() + ": ";

            lastMessage += chatMessage.getPreviewMessage(activity);

            holder.messageView.setText(lastMessage);
        }
        else holder.messageView.setText(null);

        holder.timeView.setText(group.lastMessageTimeDisplay());

        // set unread count badge view
        int unreadCount = ChatMessages.countUnread(group.groupID);

        if(unreadCount > 0)
        {
            holder.badgeView.setText(unreadCount + "");
            holder.badgeView.setGravity(Gravity.CENTER);
            holder.badgeView.show();
        }
        else holder.badgeView.hide();


        return view;
    }

    static class ViewHolder
    {
        CircleImageView     profileImage;

        TextView            groupTitle;
        TextView            messageView;
        TextView            timeView;

        View                separator;
        View                badgeContainer;

        BadgeView           badgeView;
    }
}
