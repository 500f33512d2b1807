package hk.ralteto.schoolinkdev.fragments.messages;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

public class MessageTypeFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private List<MessageTypes> messageTypes;
    private AppUserTypes userType;
    private int userId;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    private MessageTypeAdapter adapter = null;
    private AppUser defaultUser;
    private List<AppUser> relatedUsers;
    private CustomerInfo customerInfo;

    @Override
    public View onCreateView(LayoutInflater inflabter, ViewGroup container, Bundle savedInstanceState) {
        View view = inflabter.inflate(R.layout.list_message_type, null);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userId = getArguments().getInt("USER");

        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        AppUser user = AppUser.findUser(userId);
        defaultUser = AppUser.getDefaultUser();
        relatedUsers = AppUser.getRelatedUsers();

        customerInfo = CustomerInfo.getDefaultCustomer(getContext());

        if (user != null) {

            if (customerInfo != null) {
                userType = user.getUserType();

                if (customerInfo.appMessageListDisplay) {

                    if (defaultUser.userID == userId) {
                        if(AppUser.getRelatedUsers().size() > 0){
                            loadMessageTypesForRelatedUsers();
                        }else{
                            loadMessageTypes();
                        }
                    } else {
                        loadMessageTypes();
                    }
                } else {
                    loadMessageTypes();
                }

            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("SchooLinkLog", "MessageType: onResume()");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MessageTypes messageType = messageTypes.get(position);
        final Bundle args = new Bundle();
        args.putInt("MessageType", messageType.messageTypeID);
        args.putInt("USER", userId);

        if(messageType.enablePasswordValidation && defaultUser.canReplyMessage(messageType.messageTypeID)){
            UIHelpers.MessageListTabInputPasswordInterface interfaceCall = new UIHelpers.MessageListTabInputPasswordInterface() {
                @Override
                public void onPasswordValidated(JsonElement value) {
                    if(value != null) {
                        MessageListTabFragment fragment = new MessageListTabFragment();
                        fragment.setArguments(args);
                        pushFragment(fragment);
                        listView.setEnabled(false);
                    }
                }

                @Override
                public void onPasswordCleared(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void run() {

                }
            };

            UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), interfaceCall);

        }else {

            MessageListTabFragment fragment = new MessageListTabFragment();
            fragment.setArguments(args);

            pushFragment(fragment);
            listView.setEnabled(false);

        }

    }

    public void reloadMessageTypes()
    {
        if (customerInfo.appMessageListDisplay) {

            if (defaultUser.userID == userId) {
                if(AppUser.getRelatedUsers().size() > 0){
                    loadMessageTypesForRelatedUsers();
                }else{
                    loadMessageTypes();
                }
            } else {
                loadMessageTypes();
            }
        } else {
            loadMessageTypes();
        }
    }

    public void loadMessageTypes()
    {
        Log.v("SchooLinkLog", "Load Message Types");

        if (userType != null) {
            if (userType.messageTypes == null || userType.messageTypes.isEmpty()) {
                messageTypes = MessageTypes.getAllMessageTypes();
            } else {
                messageTypes = MessageTypes.getAllMessageTypesByUserType(userType);
            }

            bindAdapter();
        }
    }

    // Combines the message types of all related users with the user's own ones.
    public void loadMessageTypesForRelatedUsers()
    {
        if (userType != null) {

            List<AppUser> relatedUsers = AppUser.getRelatedUsers();
            String params = "";

            if (userType.messageTypes == null || userType.messageTypes.isEmpty()) {

                messageTypes = MessageTypes.getAllMessageTypes();

            } else {

                for(int i=0; i<relatedUsers.size(); i++) {
                    // A related user without a stored type or type list adds no message types.
                    AppUserTypes relatedType = relatedUsers.get(i).getUserType();
                    if (relatedType == null || relatedType.messageTypes == null) {
                        continue;
                    }

                    if(params.equals("")) {
                        params = params + relatedType.messageTypes;
                    } else {
                        params = params + ", " + relatedType.messageTypes;
                    }

                }
                if(params.equals("")) {
                    params = params + userType.messageTypes;
                } else {
                    params = params + "," + userType.messageTypes;
                }


                messageTypes = MessageTypes.getAllMessageTypesByAllUserType(params);

            }

            bindAdapter();
        }
    }

    public void bindAdapter() {
        adapter = new MessageTypeAdapter();
        listView.setAdapter(adapter);
        listView.setEnabled(true);
    }

    public class MessageTypeAdapter extends BaseAdapter {
        private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();

        @Override
        public int getCount() {
            return messageTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.listitem_main, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                viewHolder.categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
                viewHolder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow);

                viewHolder.badgeView = new BadgeView(application, viewHolder.titleView);
                viewHolder.badgeView.setBadgeBackgroundColor(0xFFFF0000);
                viewHolder.badgeView.setTextColor(0xFFFFFFFF);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            UIHelpers.setArrowStyle(viewHolder.arrowIcon, getContext());

            MessageTypes messageType = messageTypes.get(position);
            viewHolder.titleView.setText(messageType.getName());

            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(messageType.categoryIcon), viewHolder.categoryIcon, displayOptions, imageLoadingListener);

            int unreadMessageCount = 0;

            // The default user's list also counts the unread messages of the related users.
            if (customerInfo.appMessageListDisplay) {

                if (defaultUser.userID == userId) {
                    if(AppUser.getRelatedUsers().size() > 0){
                        String userIds = "";
                        userIds = userIds + userId;

                        for(int i=0; i< relatedUsers.size(); i++) {
                            userIds = userIds + "," + relatedUsers.get(i).userID;
                        }

                        unreadMessageCount = Messages.countUnreadMessage(messageType.messageTypeID, userIds);
                    }else{
                        unreadMessageCount = Messages.countUnreadMessage(messageType.messageTypeID, userId);
                    }
                } else {
                    unreadMessageCount = Messages.countUnreadMessage(messageType.messageTypeID, userId);
                }
            } else {
                unreadMessageCount = Messages.countUnreadMessage(messageType.messageTypeID, userId);
            }

            if (unreadMessageCount > 0) {
                viewHolder.badgeView.setText("" + unreadMessageCount);
                viewHolder.badgeView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                viewHolder.badgeView.show();
            } else {
                viewHolder.badgeView.hide();
            }


            return convertView;
        }
    }

    static class ViewHolder {
        TextView titleView;
        ImageView categoryIcon;
        ImageView arrowIcon;
        BadgeView badgeView;
    }
}
