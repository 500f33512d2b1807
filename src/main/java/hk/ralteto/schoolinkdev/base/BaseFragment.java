/*
 * Forwards navigation, tab, title, progress, drawer and back-button requests to the hosting
 * activity, which must be a BaseActionBarActivity for these casts to succeed. onAttach stores the
 * application, and onActivityCreated then takes its analytics tracker and marks the fragment
 * initialised. UI changes go through runOnUiThread, which drops the runnable when the fragment has
 * no activity or is not added. Each runnable checks the activity again because it may run later,
 * after detachment.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.google.android.gms.analytics.Tracker;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.interfaces.ControlFragmentInterface;

public class BaseFragment extends Fragment implements ControlFragmentInterface {

    /**
     * Becomes true only when onActivityCreated completes while added. Nothing in this class resets
     * it.
     */
    protected boolean _isInitialised = false;
    protected SchooLinkApplication application;
    protected Tracker tracker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // get the application
        application = (SchooLinkApplication) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the fragment was removed before its activity finished creating, setup is skipped:
        // tracker stays null and isInitialised stays false.
        if (!isAdded())
            return;

        // setup tracker
        tracker = application.getTracker();
        // indicate it is initialised
        _isInitialised = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean isInitialised() {
        return _isInitialised;
    }

    /**
     * Each navigation helper does nothing when the fragment has no activity.
     */
    public void switchFragment(Fragment fragment) {
        if (getActivity()!=null)
            ((BaseActionBarActivity)getActivity()).switchContent(fragment);
    }

    public void addFragment(Fragment fragment) {
        if (getActivity()!=null)
            ((BaseActionBarActivity)getActivity()).addContent(fragment);
    }

    @Override
    public void pushFragment(Fragment fragment) {
        if (getActivity()!=null)
            ((BaseActionBarActivity)getActivity()).pushContent(fragment);
    }

    public void popFragment() {
        if (getActivity()!=null)
            ((BaseActionBarActivity)getActivity()).popContent();
    }

    public void showTab(int index) {
        if (getActivity() != null)
            ((BaseActionBarActivity) getActivity()).showTab(index);
    }

    /**
     * Passes -1 as the index, and the activity's showTab decides what that selects.
     */
    public void showTab() {
        if (getActivity() != null)
            ((BaseActionBarActivity) getActivity()).showTab(-1);
    }

    public void hideTab() {
        if (getActivity() != null)
            ((BaseActionBarActivity) getActivity()).hideTab();
    }

    public void setTitle(final String title) {
        // Safe to call from any thread. The title is silently skipped when the fragment is
        // detached.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                    getActivity().setTitle(title);
            }
        });
    }
    public void setTitle(final int resId) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // getString needs an attached fragment, which the activity check inside run covers
                // at the moment it executes.
                if (getActivity()!=null)
                    getActivity().setTitle(getString(resId));
            }
        });
    }

    public void setSubTitle(final String subTitle) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                ((BaseActionBarActivity) getActivity()).setSubTitle(subTitle);
            }
        });
    }
    public void setSubTitle(final int subTitle) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                    ((BaseActionBarActivity) getActivity()).setSubTitle(getString(subTitle));
            }
        });
    }
    /**
     * Has no activity check, so it must only be called while the fragment is attached.
     */
    public ActionBar getActionBar() {
        return ((BaseActionBarActivity) getActivity()).getSupportActionBar();
    }

    public void showProgress() {
        // The default progress indicator cannot be cancelled by the user.
        showProgress(false);
    }

    public void showProgress(final boolean cancelable) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                ((BaseActionBarActivity) getActivity()).showProgress(cancelable);
            }
        });
    }

    public void hideProgress() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                ((BaseActionBarActivity) getActivity()).hideProgress();
            }
        });
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
     * otherwise.
     */
    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null && isAdded())
            getActivity().runOnUiThread(runnable);
    }

    public void enableSlidingMenu() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                ((BaseActionBarActivity) getActivity()).enableDrawer();
            }
        });
    }

    public void disableSlidingMenu() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                ((BaseActionBarActivity) getActivity()).disableDrawer();
            }
        });
    }

    public void showBackButton() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                ((BaseActionBarActivity) getActivity()).showBackButton();
            }
        });
    }

    public void hideBackButton() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                ((BaseActionBarActivity) getActivity()).hideBackButton();
            }
        });
    }

    /**
     * Chooses the landing screen by the customer's flag: when it is true, the activity's main
     * fragment is shown, and when it is false, a new AppMenuFragment is shown. It needs
     * application from onAttach and an attached activity.
     */
    public void goToLanding() {
        if (application.getCustomer().isDefaultLandingPage()) {
            switchFragment(((BaseActionBarActivity) getActivity()).getMainFragment());
        } else {
            // show the menu fragment
            switchFragment(new AppMenuFragment());
        }
    }

    /**
     * Casts to MainActivity, a narrower host type than the other helpers use. Returns false when
     * detached.
     */
    public boolean tabsEnabledForCustomer() {
        if (getActivity()!=null)
            return ((MainActivity)getActivity()).tabsEnabledForCustomer();
        return false;
    }
}
