/*
 * Builds a pager with four MessageListFragment pages, one per sort type, and binds the tab strip
 * to it so the strip shows each sort's title. Each page gets the message type, the user ID and its
 * sort type as arguments, plus the current search text when it is made. Typing in the search box
 * stores the text and makes every page that already exists reload with it.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Tabs over the messages of one message type for one user: one MessageListFragment per sort type.
 * Without a "USER" argument the default user's messages are shown. The search box in the options
 * menu hands its text to every tab.
 */
public class MessageListTabFragment extends BaseFragment {
    /**
     * SORT_TYPES and SORT_TITLES are read by the same position, so they must keep the same length
     * and order: position 1 is "notreplied" with the not-replied title.
     */
    private static final String[] SORT_TYPES = { "all", "notreplied", "replied", "marked" };
    private static final int[] SORT_TITLES = { R.string.message_item_all, R.string.message_item_not_replied, R.string.message_item_replied, R.string.message_item_marked };

    private ViewPager pager;
    private TabLayout tabs;
    /**
     * The latest search text, kept so that pages the pager builds later start with it; null until
     * the user types.
     */
    private String searchKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list_tab, null);

        pager = (ViewPager) view.findViewById(R.id.pager);
        tabs = (TabLayout) view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        final int messageTypeID = getArguments().getInt("MessageType");
        // With no "USER" argument, the default user's ID is used.
        final int userID = getArguments().getInt("USER", AppUser.getDefaultUser().userID);

        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putInt("MessageType", messageTypeID);
                args.putInt("USER", userID);
                args.putString("SortType", SORT_TYPES[position]);

                MessageListFragment fragment = new MessageListFragment();
                fragment.setArguments(args);
                // The adapter builds pages only on demand and may build one again after dropping
                // it, so each new page takes the search text as it is at that moment.
                fragment.setSearchKey(searchKey);
                return fragment;
            }

            @Override
            public int getCount() {
                return SORT_TYPES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(SORT_TITLES[position]);
            }
        });
        // setupWithViewPager takes its tab labels from getPageTitle, so it runs after the adapter
        // is in place.
        tabs.setupWithViewPager(pager);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView do its default submit action; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchKey = newText;
                // Only pages that the child fragment manager holds are updated; instanceof also
                // skips any null entries in the list.
                for (Fragment fragment : getChildFragmentManager().getFragments()) {
                    if (fragment instanceof MessageListFragment) {
                        ((MessageListFragment) fragment).setSearchKey(newText);
                        ((MessageListFragment) fragment).callLoadMessagesTask();
                    }
                }
                return true;
            }
        });
    }
}
