/*
 * Sets up the information page. Both buttons are styled and wired to this fragment, and the title
 * is the school's name. The information image loads from its CloudFront URL when a setting names
 * one, and the public pages are fetched for the page list. Each button pushes its screen.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PublicPageListFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppSetting;

/**
 * Start page of schools whose login page type is 2: the school's information image, its public
 * pages and the way to the login page. The drawer stays locked.
 */
public class InformationFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);
        view.findViewById(R.id.pagesButton).setOnClickListener(this);
        view.findViewById(R.id.loginButton).setOnClickListener(this);
        UIHelpers.setButtonStyle((Button) view.findViewById(R.id.pagesButton), getContext());
        UIHelpers.setButtonStyle((Button) view.findViewById(R.id.loginButton), getContext());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(application.getCustomer().getName());

        AppSetting setting = AppSetting.defaultSetting();
        // Without a default setting or an information image, the image view keeps whatever the
        // layout gives it.
        if (setting != null && setting.informationImageFile != null) {
            // The stored file name is turned into a CloudFront URL for this activity before
            // ImageLoader fetches it.
            ImageLoader.getInstance().displayImage(CloudFrontHelper.getCloudFrontUrl(getActivity(), setting.informationImageFile),
                    (ImageView) getView().findViewById(R.id.informationImage));
        }
        // The public pages are fetched without a user.
        AppManager.fetchPages((AppManager.CompletionCallback) null);
    }

    @Override
    public void onClick(View v) {
        // Only the pages and login buttons have this listener, so any other id here is the login
        // button.
        if (v.getId() == R.id.pagesButton) {
            pushFragment(new PublicPageListFragment());
        } else {
            pushFragment(new LoginFragment());
        }
    }
}
