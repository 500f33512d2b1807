/*
 * Feeds a grid of app menu entries, each cell showing a title, a remote icon and, for message and
 * chat entries, a red unread-count badge. getView inflates a cell only when no recycled view is
 * offered and keeps its child views in a ViewHolder stored as the view's tag, so later binds skip
 * findViewById. Icons load through the shared ImageLoader singleton from a URL built by
 * CloudFrontHelper. Badge counts are read from the Messages and ChatMessages models on every bind.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.ui.BadgeView;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.util.List;

public class AppMenuGridAdapter extends BaseAdapter
{
    private List<AppMenuItems>          menuItems;
    private Activity                    activity;
    private LayoutInflater              layoutInflater;
    private DisplayImageOptions         displayOptions;
    private ImageLoadingListener        imageLoadingListener        = new AnimateFirstDisplayListener();
    private ImageLoader                 imageLoader                 = ImageLoader.getInstance();

    public AppMenuGridAdapter(Activity activity, LayoutInflater layoutInflater, List<AppMenuItems> menuItems)
    {
        this.activity           = activity;
        this.layoutInflater     = layoutInflater;
        // The list is stored by reference, so the grid follows whatever the owner later puts in it
        // once the view is refreshed.
        this.menuItems          = menuItems;

        // resetViewBeforeLoading(false) leaves a recycled cell's old icon visible until the new
        // one arrives. Memory and disk caching avoid refetching icons when cells scroll back into
        // view.
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
                .build();
    }

    public int getCount()
    {
        return this.menuItems.size();
    }

    public Object getItem(int i)
    {
        return this.menuItems.get(i);
    }

    public long getItemId(int i)
    {
        // The id is just the position, so an id does not stay with its item if the list order
        // changes.
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if(convertView == null)
        {
            convertView = this.layoutInflater.inflate(R.layout.ui_menu_grid_item, parent, false);

            holder              = new ViewHolder();
            holder.iconView     = (SquareImageView) convertView.findViewById(R.id.menuIcon);
            holder.titleView    = (TextView) convertView.findViewById(R.id.menuTitle);
            // The badge is created once per cell and attached to the icon view; later binds only
            // change its text and visibility.
            holder.badgeView    = new BadgeView(activity, holder.iconView);

            convertView.setTag(holder);
        }
        else holder = (ViewHolder)convertView.getTag();

        AppMenuItems menuItem = this.menuItems.get(position);

        holder.titleView.setText(menuItem.getMenuTitle());

        this.imageLoader.displayImage(CloudFrontHelper.getCloudFrontUrl(activity, menuItem.menuIcon), holder.iconView, displayOptions, imageLoadingListener);

        if(menuItem.menuType == AppMenuItems.TYPE_MESSAGE_TYPE)
        {
            // Counts only the unread messages for this entry's menuReferenceID, so two message
            // entries can show different badges; for example, 3 unread gives a badge reading "3".
            int unreadCount = Messages.countUnreadMessage(menuItem.menuReferenceID);

            if(unreadCount > 0)
            {
                holder.badgeView.setGravity(Gravity.TOP | Gravity.RIGHT);
                holder.badgeView.setBadgeBackgroundColor(Color.RED);
                holder.badgeView.setTextColor(Color.WHITE);
                holder.badgeView.setText(Integer.toString(unreadCount));

                holder.badgeView.show();
            }
            else holder.badgeView.hide();
        }
        else if(menuItem.menuType == AppMenuItems.TYPE_CHAT)
        {
            // Chat entries show the unread total across all chats rather than a count for this
            // entry.
            int unreadCount = ChatMessages.countAllUnread();

            if(unreadCount > 0)
            {
                holder.badgeView.setGravity(Gravity.TOP | Gravity.RIGHT);
                holder.badgeView.setBadgeBackgroundColor(Color.RED);
                holder.badgeView.setTextColor(Color.WHITE);
                holder.badgeView.setText(Integer.toString(unreadCount));

                holder.badgeView.show();
            }
            else holder.badgeView.hide();
        }
        // A recycled cell may still show the badge of the item it showed before.
        else holder.badgeView.hide();

        return convertView;
    }

    static class ViewHolder
    {
        SquareImageView     iconView;
        TextView            titleView;
        BadgeView           badgeView;
    }
}
