package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

public class SendMessageSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private List<MessageTypes> messageTypes;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    @Override
    public View onCreateView(LayoutInflater inflabter, ViewGroup container, Bundle savedInstanceState) {
        return inflabter.inflate(R.layout.list_message_type, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        messageTypes = MessageTypes.getAllMessageTypes();
        listView.setOnItemClickListener(this);
        listView.setAdapter(new MessageTypeAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.send_message_select_message_type);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MessageTypes messageType = messageTypes.get(position);
        final Bundle args = new Bundle();
        args.putInt("MessageType", messageType.messageTypeID);

        SendMessageFormFragment fragment = new SendMessageFormFragment();
        fragment.setArguments(args);

        pushFragment(fragment);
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
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            MessageTypes messageType = messageTypes.get(position);
            viewHolder.titleView.setText(messageType.getName());

            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(messageType.categoryIcon), viewHolder.categoryIcon, displayOptions, imageLoadingListener);

            return convertView;
        }
    }

    static class ViewHolder {
        TextView titleView;
        ImageView categoryIcon;
    }
}
