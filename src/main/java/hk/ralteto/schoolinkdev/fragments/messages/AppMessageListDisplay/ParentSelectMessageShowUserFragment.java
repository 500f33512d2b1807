/*
 * Joins the default and related user IDs and asks Messages for that message's rows for those
 * users. It then shows each row's owner name in an arrow list. Row positions line up with the
 * messages list, so a tap opens that user's copy in the flexible or the plain detail screen.
 */
package hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * In list-display mode, lists the default and related users who hold a copy of one message.
 * Tapping a user opens that user's copy.
 */
public class ParentSelectMessageShowUserFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private List<Messages> messages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_message_type, null);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The IDs are comma-joined: a default user 12 with related users 15 and 20 gives
        // "12,15,20"; with no related users it is just "12".
        String userIDs = Integer.toString(AppUser.getDefaultUser().userID);
        for (AppUser user : AppUser.getRelatedUsers()) {
            userIDs += "," + user.userID;
        }
        messages = Messages.findMessageByUserIDs(getArguments().getInt("Message"), userIDs);

        List<String> names = new ArrayList<String>();
        for (Messages message : messages) {
            // One name per found message, in the same order, so position n in the adapter is
            // messages.get(n).
            names.add(AppUser.findUser(message.userID).getName());
        }
        listView.setAdapter(new CommonListArrowAdapter(getActivity(), names));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it is set again when returning from the detail
        // screen.
        setTitle(getArguments().getString("MessageName"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Messages message = messages.get(position);

        // Passes on "Message" and "MessageType" with the chosen user's ID.
        Bundle bundle = new Bundle(getArguments());
        bundle.putInt("USER", message.userID);

        // isFlexibleReply on the chosen copy picks FlexibleMessageDetailFragment; both detail
        // screens take the same arguments.
        BaseMessageDetailFragment fragment = message.isFlexibleReply ? new FlexibleMessageDetailFragment() : new MessageDetailFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment);
    }
}
