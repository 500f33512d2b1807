/*
 * ListFragment counterpart of the common base fragment with a smaller set of helpers.
 * onActivityCreated takes the application and its analytics tracker and marks the fragment
 * initialised. Navigation, tab, title and progress requests are forwarded to the hosting
 * BaseActionBarActivity. Title and progress changes are posted through runOnUiThread, which drops
 * them while the fragment is detached.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

import com.google.android.gms.analytics.Tracker;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.interfaces.ControlFragmentInterface;

public abstract class BaseListFragment extends ListFragment implements ControlFragmentInterface {
    /**
     * True only after onActivityCreated has run while the fragment was added.
     */
    protected boolean initialised = false;

    protected SchooLinkApplication application;
    protected Tracker tracker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application is fetched here, not in onAttach, so both application and tracker stay
        // null if this returns early.
        if (!isAdded())
            return;
        // get the application
        application = (SchooLinkApplication) getActivity().getApplication();
        // setup tracker
        tracker = application.getTracker();
        // indicate it is initialised
        initialised = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unlike the tab helpers, this has no activity check, so switchFragment and pushFragment must
     * only be called while attached.
     */
    public void switchFragment(Fragment fragment) {
        ((BaseActionBarActivity)getActivity()).switchContent(fragment);
    }

    @Override
    public void pushFragment(Fragment fragment) {
        ((BaseActionBarActivity)getActivity()).pushContent(fragment);
    }

    public void showTab() {
        // Calls the activity's no-argument showTab rather than passing an index.
        if (getActivity()!=null)
            ((BaseActionBarActivity)getActivity()).showTab();
    }

    public void hideTab() {
        if (getActivity()!=null)
            ((BaseActionBarActivity)getActivity()).hideTab();
    }

    public void setTitle(final String title) {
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
                if (getActivity()!=null)
                    getActivity().setTitle(getString(resId));
            }
        });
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
                    ((BaseActionBarActivity)getActivity()).showProgress(cancelable);
            }
        });
    }

    public void hideProgress() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (getActivity()!=null)
                    ((BaseActionBarActivity)getActivity()).hideProgress();
            }
        });
    }

    public void runOnUiThread(Runnable runnable) {
        if (getActivity() !=null && isAdded())
            getActivity().runOnUiThread(runnable);
    }
}
