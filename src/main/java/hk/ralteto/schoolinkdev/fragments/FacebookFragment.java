/*
 * Loads the URL passed as the "FB_URL" argument into the inherited web view, with loadFromLink set
 * so that links stay in the view.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;

public class FacebookFragment extends BaseWebFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.school_facebook);

        String url = getArguments().getString("FB_URL");

        loadFromLink = true;

        webView.loadUrl(url);

    }
}
