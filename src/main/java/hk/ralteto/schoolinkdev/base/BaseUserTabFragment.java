/*
 * Shows one swipeable page per user, headed by a sliding tab strip. onActivityCreated picks the
 * user to open on, from the START_USER_ID argument or the stored selection, and wires a pager
 * adapter whose page count follows userList. Each onResume reloads on the UI thread in a fixed
 * order: rebuild userList, notify the pager and resume the current page, then let the subclass
 * style each tab and jump to the start user. onPause stores the current page's user ID so the next
 * visit opens there. Subclasses supply the page fragment and the tab styling hooks.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.ui.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseUserTabFragment extends BaseFragment {
    /**
     * Argument key for the user ID whose tab opens first; when arguments are present they take
     * precedence over the stored selection.
     */
    public static final String START_USER_ID = "start_user_id";

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private List<AppUser> userList;
    private AppUser defaultUser;
    private UserTabPagerAdapter pageAdapter;

    /**
     * -1 means no pending jump; it is set from arguments or storage and cleared once refreshTabs
     * has moved to that user.
     */
    private int startPageUserID = -1;

    public BaseUserTabFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_tab, null);

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

        tabs.setIndicatorColor(UIHelpers.getTopBarColor(getContext()));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        enableSlidingMenu();

        if(getArguments() != null) {
            // If arguments exist but lack the key, getInt returns 0, which is then looked for as a
            // user ID.
            this.startPageUserID = getArguments().getInt(START_USER_ID);
        }
        else {
            startPageUserID = SystemHelper.getSelectedUserId(getContext());
        }

        // Starts empty so the adapter reports zero pages until loadUsers fills the list on resume.
        userList = new ArrayList<>();
        pageAdapter = new UserTabPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pageAdapter);
        tabs.setViewPager(pager);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.main_fragment_title);

        // Reloading on every resume picks up changes to the linked users made while the screen was
        // away.
        loadUsers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guarded because an empty list has no page to read; otherwise the visible page's user
        // becomes both the next start page and the stored selection.
        if (this.userList.size() > 0) {
            startPageUserID = userList.get(pager.getCurrentItem()).userID;
            SystemHelper.setSelectedUserId(getContext(), this.startPageUserID);
        }
    }

    public void loadUsers() {
        // The three steps run in this order because the pager and the tabs both read userList,
        // which refreshUsers replaces first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUsers();
                refreshPager();
                refreshTabs();
            }
        });
    }

    /**
     * Related users come first and the default user last unless it is absent or hidden; an empty
     * result shows an account error dialog, and the empty list is still used.
     */
    public void refreshUsers() {
        userList = new ArrayList<>();

        userList.addAll(AppUser.getRelatedUsers());
        defaultUser = AppUser.getDefaultUser();

        if (defaultUser != null && !defaultUser.hideUserTab())
            userList.add(defaultUser);

        if (userList.size() == 0) {
            UIHelpers.showMessageDialog(getActivity(), R.string.main_fragment_account_error_title, R.string.main_fragment_account_error_message, null);
        }

        if(tabs != null)
            tabs.notifyDataSetChanged();
    }

    public void refreshPager() {
        if (pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();

            // The fragment comes from the adapter's cache rather than being created, so
            // onResumePageItem runs only when the current page is already instantiated.
            Fragment fragment = pageAdapter.getCachedFragment(pager.getCurrentItem());
            if (fragment != null)
                onResumePageItem(fragment);
        }
    }

    public void refreshTabs() {
        int foundIndex = -1;
        // The strip's first child is the row holding one view per tab, so child i matches userList
        // entry i.
        LinearLayout tabs = (LinearLayout) this.tabs.getChildAt(0);
        onPreUserTab();
        for (int i = 0; i < userList.size(); i++) {
            final AppUser user = userList.get(i);
            onUpdateUserTab(tabs, tabs.getChildAt(i), user);

            // Only the first match is taken, and only while a start user is pending.
            if(foundIndex == -1 && startPageUserID != -1) {
                if(userList.get(i).userID == startPageUserID) {
                    foundIndex = i;
                }
            }
        }
        // The pending ID is cleared after the jump so later refreshes keep whatever page the user
        // has swiped to; if no tab matches, it stays pending for the next refresh.
        if(foundIndex != -1) {
            pager.setCurrentItem(foundIndex);
            startPageUserID = -1;
        }
        onPostUserTab();
    }

    public abstract Fragment onCreateFragment();

    public abstract void onResumePageItem(Fragment fragment);

    public abstract void onPreUserTab();

    public abstract void onUpdateUserTab(LinearLayout patentLayout, View tabView, AppUser user);

    public abstract void onPostUserTab();

    /**
     * Builds one page per userList entry, passing the user's ID under the "USER" argument key, and
     * keeps instantiated fragments by position so refreshPager can reach the live page.
     */
    private class UserTabPagerAdapter extends FragmentStatePagerAdapter {
        private SparseArrayCompat<Fragment> fragmentCache;

        public UserTabPagerAdapter(FragmentManager fm) {
            super(fm);

            fragmentCache = new SparseArrayCompat<Fragment>();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("USER", userList.get(position).userID);

            Fragment mFragment = onCreateFragment();
            mFragment.setArguments(bundle);

            return mFragment;
        }

        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            AppUser user = userList.get(position);

            // When the default user's setting asks for it, titles of users other than the default
            // user append the default user's type name to the user's name.
            if (defaultUser.showTypeInUserTab() && defaultUser.userID != user.userID) {
                return user.getName() + defaultUser.getUserType().getName();
            }

            return userList.get(position).getName();
        }

        //keep the reference of cached fragment
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed from the cache when the pager destroys the page, so getCachedFragment
            // returns null for that position afterwards.
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getCachedFragment(int position) {
            return fragmentCache.get(position);
        }
    }
}
