/*
 * Shows one MessageTypeFragment per user page. It shows the tab bar on resume when tabs apply and
 * hides it on pause. The user tab hooks are left empty, so the user tabs get no extra setup.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import hk.ralteto.schoolinkdev.base.BaseUserTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageTypeFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The messages landing page: one page of message types per user. While it shows, the messages
 * and chat tabs show too when the school uses them.
 */
public class MainFragment extends BaseUserTabFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Selects tab 0, the messages tab, only when the tabs apply.
        if (tabsEnabledForCustomer())
            showTab(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideTab();
    }

    @Override
    public Fragment onCreateFragment() {
        return new MessageTypeFragment();
    }

    /**
     * Reloads the visible page's message types and unread counts, once that page is set up.
     */
    @Override
    public void onResumePageItem(Fragment fragment) {
        MessageTypeFragment page = (MessageTypeFragment) fragment;
        // A page that is not yet initialised has nothing to reload.
        if (page.isInitialised())
            page.reloadMessageTypes();
    }

    @Override
    public void onPreUserTab() {
    }

    @Override
    public void onUpdateUserTab(LinearLayout patentLayout, View tabView, AppUser user) {
    }

    @Override
    public void onPostUserTab() {
    }
}
