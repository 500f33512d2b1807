package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * Launch screen. It registers the device, then routes to the login page, the landing page or the
 * about page, based on the stored user and customer.
 */
public class StartupFragment extends BaseFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// GA
		tracker.send(new HitBuilders.EventBuilder().setCategory("App").setAction("Open").build());

		getCustomerInfo();
	}

	public static final String EXTRA_MESSAGE = "message";

	/**
	 * With no stored customer, routing waits for the customer info, because checkLoggedIn and
	 * startLoginFragment read application.getCustomer(). If loading fails, a dialog is
	 * shown and closing it finishes the activity. With a stored customer, routing happens at once
	 * and the customer info is refreshed later; a failure then is ignored.
	 */
	public void getCustomerInfo() {
		CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(application);
		if (customerInfo == null) {
			AppManager.syncCustomerInfo(application,
					new AppManager.CompletionCallback() {
						@Override
						public void onSuccess() {
							checkLoggedIn();
						}

						@Override
						public void onFailure() {
							// show error dialog
							UIHelpers.showMessageDialog(getActivity(),
									R.string.network_error_title,
									R.string.network_error_message,
									new Runnable() {
										@Override
										public void run() {
											getActivity().finish();
										}
									});
						}
					});
		} else {

			// Captured before the async call so the success callback updates the toolbar of this
			// same activity.
			final BaseActionBarActivity activity = (BaseActionBarActivity) getActivity();

			AppManager.syncCustomerInfo(application,
					new AppManager.CompletionCallback() {
						@Override
						public void onSuccess() {
							CustomerInfo customerInfo = CustomerInfo
									.getDefaultCustomer(application);
							application.setCustomer(customerInfo);
							activity.updateToolbarStyle();
						}

						@Override
						public void onFailure() {
						}
					});
			// Must be set before checkLoggedIn, which reads it; a later successful refresh
			// replaces it.
			application.setCustomer(customerInfo);
			checkLoggedIn();
		}
	}

	// check if user is logged in and open the matching page
	public void checkLoggedIn() {
		((BaseActionBarActivity) getActivity()).updateToolbarStyle();
		if (AppUser.getDefaultUser() == null) {
			startLoginFragment();
		} else {
			if (application.getCustomer().hasSendMessageModule()) {
				startMainFragment();
			} else {
				startAboutFragment();
			}
		}
	}

	public void startLoginFragment() {

		// Only 0, 1 and 2 switch pages; any other value leaves this fragment on screen.
		if (application.getCustomer().loginPageType == CustomerInfo.LOGIN_PAGE_DEFAULT) {
			LoginFragment fragment = new LoginFragment();
			switchFragment(fragment);
		} else if (application.getCustomer().loginPageType == CustomerInfo.LOGIN_PAGE_PASSWORD) {
			PasswordAccessFragment fragment = new PasswordAccessFragment();
			switchFragment(fragment);
		} else if (application.getCustomer().loginPageType == CustomerInfo.LOGIN_PAGE_INFORMATION) {
			InformationFragment fragment = new InformationFragment();
			switchFragment(fragment);
		}
	}

	public void startMainFragment() {
		goToLanding();
	}

	public void startAboutFragment() {
		enableSlidingMenu();
		AboutSchoolFragment fragment = new AboutSchoolFragment();
		switchFragment(fragment);
	}
}
