/*
 * Hosts one content frame inside a navigation drawer, with a toolbar and a tab strip, and gives
 * subclasses calls to change what that frame shows. switchContent clears the back stack and
 * replaces the frame; when the drawer is open, that change waits until the drawer has closed.
 * pushContent and addContent add back stack entries instead. onBackStackChanged then swaps the
 * drawer indicator for a back arrow, and the back key walks web history, notification screens and
 * the landing page in a fixed order. The fields mContent, mNextContent, mChangeContent,
 * backStackCount and isOpenFromNotification are shared by all of these paths, and the tab state is
 * saved and restored across recreation.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.OnTabSelectedListener;
import android.support.design.widget.TabLayout.Tab;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.SettingsFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveRecordsMainFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.messages.PhotoViewFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.TabData;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses choose what appears first by overriding getStartupFragment, getMainFragment and
 * getLoginFragment, and they register tabs through addTabItem before setUpTablayout runs.
 */
public class BaseActionBarActivity extends AppCompatActivity implements
		OnTabSelectedListener, OnBackStackChangedListener {

	protected Tracker tracker;
	/**
	 * Set to 0 by showNextContent just before it pops the whole stack, so that onBackStackChanged
	 * keeps the mContent it has already chosen. The starting value of -1 lets the very first stack
	 * change read the frame.
	 */
	private int backStackCount = -1;
	/**
	 * When true, the toolbar navigation button and the back key go through
	 * backPageFromNotification instead of the normal back handling.
	 */
	protected boolean isOpenFromNotification = false;

	/**
	 * Index i holds the text, image and badge count for tab position i. The list is serialized
	 * into the saved state, so TabData must stay Serializable.
	 */
	protected ArrayList<TabData> tabDatas = new ArrayList<TabData>();
	protected TabLayout mTabLayout;
	protected int mSelectedTab = 0;
	protected boolean tabShowing = false;

	protected Toolbar mToolbar;

	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected MenuListFragment mFrag;

	/**
	 * mNextContent is the fragment waiting to be shown, and mChangeContent records that one is
	 * waiting. showNextContent uses both and then clears them.
	 */
	protected Fragment mNextContent, mContent;
	protected boolean mChangeContent;

	protected SchooLinkApplication application;

	private CharSequence mTitle;
	private CharSequence mSubTitle;
	protected ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


			// The layout must be set before any of the findViewById calls below.
			setContentView(R.layout.activity_main);

			application = (SchooLinkApplication) this.getApplication();

			tracker = application.getTracker();

			// Both network clients get this activity here. APIHttpClient is shut down again in
			// onDestroy.
			APIHttpClient.getInstance().configure(this);
			
			RestClient.getRestClient().configure(this);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			getSupportFragmentManager().addOnBackStackChangedListener(this);

			mTitle = getTitle();

			// toolbar

			mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
			// Leaves the tab layout empty so that setUpTablayout, which only builds tabs when none
			// exist, fills it from tabDatas.
			mTabLayout.removeAllTabs();

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);

			mToolbar.setLogo(R.drawable.toolbar_icon);
			mToolbar.setContentInsetStartWithNavigation(0);// for cancel the
			// padding of
			// logo

			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
					mToolbar, R.string.drawer_open, R.string.drawer_close) {

				@Override
				public void onDrawerClosed(View v) {
					super.onDrawerClosed(v);
					// Completes a switchContent call that was made while the drawer was open.
					showNextContent();
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					// Refreshes the menu list each time the drawer opens.
					mFrag.onResume();

				}

			};
			mDrawerToggle.setToolbarNavigationClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A notification screen, a back stack entry or a web page means the button is
					// showing a back arrow, so it acts as back; otherwise it opens or closes the
					// drawer.
					if (isOpenFromNotification ||
					getSupportFragmentManager().getBackStackEntryCount() > 0 || mContent instanceof BaseWebFragment) {
						onBackPressed();
					} else {
						toggleDrawer();
					}

				}
			});
			mDrawerLayout.setDrawerListener(mDrawerToggle);

			// The drawer starts locked closed until a content screen or openFromNotification
			// unlocks it.
			disableDrawer();

			updateToolbarStyle();

			mFrag = (MenuListFragment) getSupportFragmentManager().findFragmentById(
					R.id.menuFragment);

			mProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
		

		
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// These keys are read back in onPostCreate when the activity is recreated.
		bundle.putBoolean("isOpenFromNotification", isOpenFromNotification);
		bundle.putInt("selectedTab", mSelectedTab);
		bundle.putBoolean("tabShowing", tabShowing);
		bundle.putSerializable("tabDatas", tabDatas);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		APIHttpClient.getInstance().shutdown();
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(mTitle);
		}
	}

	public void setSubTitle(CharSequence title) {
		mSubTitle = title;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(mSubTitle);

		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle's icon is synced here because the drawer state has been restored by this
		// point.
		mDrawerToggle.syncState();
		// A fresh start either opens the notification target or the startup fragment. A recreation
		// restores the fields instead, because the fragment manager has already put the old
		// fragment back in the frame.
		if (savedInstanceState == null) {
			if (!openFromNotification(getIntent())) {
				switchContent(getStartupFragment());
			}
			setUpTablayout();
		} else {
			isOpenFromNotification = savedInstanceState
					.getBoolean("isOpenFromNotification");
			mSelectedTab = savedInstanceState.getInt("selectedTab");
			tabShowing = savedInstanceState.getBoolean("tabShowing");
			// The tab fields are restored before setUpTablayout, because it uses mSelectedTab and
			// tabShowing to decide which tab is added already selected.
			tabDatas = (ArrayList<TabData>) savedInstanceState.getSerializable("tabDatas");

			setUpTablayout();
			// Fields are reset on recreation, so the current fragment is read back from the frame.
			mContent = getSupportFragmentManager().findFragmentById(
					R.id.frame_content);
			if (tabShowing) {
				showTab();
			} else {
				hideTab();
			}
			enableDrawer();
			checkDrawerStatus();
			// checkDrawerStatus may unlock the drawer, so the login, password and information
			// screens are locked again, as in onBackStackChanged.
			if (mContent != null && (mContent.getClass() == LoginFragment.class
					|| mContent.getClass() == PasswordAccessFragment.class
					|| mContent.getClass() == InformationFragment.class)) {
				disableDrawer();
			}
			updateToolbarStyle();

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackStackChanged() {
		// After showNextContent has reset the count to 0, the frame can still hold the outgoing
		// fragment while the pop runs, so mContent is left as already set.
		if (backStackCount != 0) {
			mContent = getSupportFragmentManager().findFragmentById(R.id.frame_content);
			if (mContent != null) {
				if (backStackCount > getSupportFragmentManager().getBackStackEntryCount()) {
				} else {
				}
			}
		}
		// The entry count decides between the back arrow and the drawer indicator. The login,
		// password and information screens stay locked even at the root, because hideBackButton
		// unlocks the drawer.
		backStackCount = getSupportFragmentManager().getBackStackEntryCount();
		if (backStackCount > 0) {
			showBackButton();
		} else {
			hideBackButton();
			if (mContent != null) {
				Class fragClass = mContent.getClass();
				if (fragClass == LoginFragment.class
						|| fragClass == PasswordAccessFragment.class
						|| fragClass == InformationFragment.class) {
					disableDrawer();
				}
			}
		}
		updateToolbarStyle();

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openFromNotification(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Any visible progress bar is dropped whenever the user goes back.
		hideProgress();
		System.out.println("notification: "+isOpenFromNotification);
			if (isOpenFromNotification) {
			backPageFromNotification();
		}else if (mContent instanceof BaseWebFragment ) {
			// A true result means the chrome client consumed the press, for example to leave
			// full-screen video, so nothing else happens.
			if(((BaseWebFragment) mContent).webChromeClient.handleBackPress()){
				// Custom full screen fragment will handle itself
			}
			else{
				VideoEnabledWebView webView=((BaseWebFragment) mContent).webView;
				// The web view's own history is used up before the app leaves the page.
				if(webView.canGoBack()){
					//webview go back first
					webView.goBack();
				}else{
					// all webview performed.
					checkBackToMainPage();
				}
			}
		} else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}  else {
			checkBackToMainPage();
		}
	}


	public void backPageFromNotification(){
		if(mContent!=null){
			Log.v("SchooLinkLog", "backPageFromNotification:"+ mContent.toString());
		}

		// A photo opened from a notification keeps isOpenFromNotification set, and the back arrow
		// is shown again after the move to the main page. Every other case clears the flag so that
		// normal back handling resumes.
		if (mContent instanceof PhotoViewFragment) {
			checkBackToMainPage();
			showBackButton();
		}else if(mContent instanceof LeaveRecordsMainFragment){
			isOpenFromNotification=false;
			switchContent(new LeaveRecordsMainFragment());
		}else if(mContent instanceof ChatMessageFragment){
			isOpenFromNotification=false;
			switchContent(new ChatListFragment());
			if(application.getCustomer().isDefaultLandingPage()){
				// Index 1 is the tab that the chat notification branch of openFromNotification
				// also marks as selected.
				showTab(1);// show tab
			}
			hideBackButton();

		}else{
			isOpenFromNotification=false;
			showMainPage();
			hideBackButton();
		}
	}

	public void checkBackToMainPage(){
		// Only acts at the root of the stack with a signed-in user, where it swaps in the landing
		// page instead of leaving the app. For example, with a default landing page, no
		// send-message module and ChatListFragment showing, the third branch switches to
		// AboutSchoolFragment. If already on the landing page, control falls to the system back,
		// which pops the stack or finishes the activity.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && AppUser.getDefaultUser() != null) {
			if(!(mContent instanceof AppMenuFragment) && !application.getCustomer().isDefaultLandingPage()){
				// Moves the menu's checked row back to the first entry so that it matches the
				// landing page.
				mFrag.currentTab = 0;
				mFrag.getListView().setItemChecked(mFrag.currentTab, true);
				switchContent(new AppMenuFragment());
				return;
			}else if ( !(mContent instanceof MainFragment) && !(mContent instanceof ChatListFragment) && application.getCustomer().isDefaultLandingPage() && application.getCustomer().hasSendMessageModule()) {
				mFrag.currentTab = 0;
				mFrag.getListView().setItemChecked(mFrag.currentTab, true);
				switchContent(getMainFragment());
				return;
			} else if ( !(mContent instanceof AboutSchoolFragment) && application.getCustomer().isDefaultLandingPage() && !application.getCustomer().hasSendMessageModule()) {
				mFrag.currentTab = 0;
				mFrag.getListView().setItemChecked(mFrag.currentTab, true);
				switchContent(new AboutSchoolFragment());
				return;
			}
		}

		super.onBackPressed();
	}

	/**
	 * Returns true when the intent picked the first screen, so onPostCreate skips the startup
	 * fragment. A JSON failure for teacher leave or chat, or an unknown chat group, falls through
	 * to false.
	 */
	protected boolean openFromNotification(Intent intent) {
		// The flags are checked in a fixed order, and the first one that is true picks the screen.
		if (intent.getExtras() != null) {
			Bundle extras = intent.getExtras();

			if (extras.getBoolean("OPEN_FROM_NOTIFICATION", false)) {
				if (extras.containsKey("Message")) {
					if (AppUser.getDefaultUser() !=null) {
						if (application != null && application.isNetworkAvailable()) {

							// This is always true here, because the same flag was just tested.
							isOpenFromNotification = extras.getBoolean(
									"OPEN_FROM_NOTIFICATION", false);
							Fragment flexibleMessageFragment = new FlexibleMessageDetailFragment();

							flexibleMessageFragment.setArguments(extras);
							switchContent(flexibleMessageFragment);
							showBackButton();

							tracker.send(new HitBuilders.EventBuilder()
									.setCategory("Message")
									.setAction("OpenNotification")
									.setValue(System.currentTimeMillis())
									.build());

						} else {
							// Offline, a dialog is shown and the main page replaces it once the
							// dialog is dismissed.
							UIHelpers.showMessageDialog(this,
									R.string.network_error_title,
									R.string.network_error_message,
									new Runnable() {

										@Override
										public void run() {
											showMainPage();
										}
									});

						}
					}

					// Without a user, false lets the startup fragment show the login page.
					return AppUser.getDefaultUser() != null;
				} else {
					// A message notification without a Message extra opens the main page instead.
					showMainPage();
					return true;
				}
			} else if (extras.getBoolean("OPEN_FROM_LEAVE_NOTIFICATION", false)) {
				// Both branches open the leave list, but only one with a LeaveApplication extra
				// routes the next back press through backPageFromNotification.
				if (extras.containsKey("LeaveApplication")) {
					isOpenFromNotification = extras.getBoolean(
							"OPEN_FROM_LEAVE_NOTIFICATION", false);

					switchContent(new LeaveRecordsMainFragment());
					return true;
				} else {
					switchContent(new LeaveRecordsMainFragment());
					return true;
				}
			} else if (extras.getBoolean("OPEN_FROM_BOOKING", false)) {
				switchContent(new BookingMainFragment());
				enableDrawer();
				return true;
			} else if (extras.getBoolean("OPEN_FROM_SCHEDULE", false)) {
				switchContent(new ScheduleMainFragment());
				enableDrawer();
				return true;
			}else if (extras.getBoolean("OPEN_FROM_CHAT", false)) {
					// Set before parsing, so the chat tab index is kept even if the group lookup
					// fails.
					mSelectedTab = 1;
					try {
						// The chat extra is a JSON string that must contain an integer groupID. A
						// missing key throws JSONException, which is printed and ends in false.
						JSONObject chat = new JSONObject(extras.getString("chat"));
						System.out.println(chat);
						int groupID = chat.getInt("groupID");
						ChatGroups chatGroups = ChatGroups
								.getGroup(groupID);
						// A group that is not found returns false at the end, and the startup
						// fragment is shown.
						if(chatGroups!=null) {

							isOpenFromNotification = extras.getBoolean("OPEN_FROM_CHAT", false);

							Bundle bundle = new Bundle();
							bundle.putSerializable("chatGroup", chatGroups);
							bundle.putBoolean("openFromNotification", true);

							ChatMessageFragment chatMessageFragment = new ChatMessageFragment();
							chatMessageFragment.setArguments(bundle);
							switchContent(chatMessageFragment);
							showBackButton();
							return true;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
			}else if (extras.getBoolean("OPEN_FROM_CONTACT", false)) {
				switchContent(new ContactRecordMainFragment());
				enableDrawer();
				return true;
			}else if (extras.getBoolean("OPEN_FROM_TEACHER_LEAVE", false)) {
				try {
					// The teacherLeave extra is JSON, and its leaveReactUrl is passed on as the
					// fragment's argument.
					JSONObject chat = new JSONObject(extras.getString("teacherLeave"));
					String leaveReactUrl = chat.getString("leaveReactUrl");

					Bundle bundle = new Bundle();
					bundle.putString("leaveReactUrl", leaveReactUrl);

					TeacherLeaveMainFragment teacherLeaveMainFragment = new TeacherLeaveMainFragment();
					teacherLeaveMainFragment.setArguments(bundle);
					switchContent(teacherLeaveMainFragment);
					enableDrawer();
					return true;
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public void checkDrawerStatus() {
		// A notification screen always shows the back arrow. Otherwise the arrow depends on
		// whether the back stack has entries.
		if (!isOpenFromNotification) {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				showBackButton();
			} else {
				hideBackButton();
			}
		} else {
			showBackButton();
		}
	}

	/*
	 * Switch Controller
	 */
	public void toggleDrawer() {
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	/**
	 * syncState redraws the toggle icon after the indicator setting changes, and disableDrawer
	 * does the same.
	 */
	public void enableDrawer() {
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		mDrawerToggle.syncState();
	}

	public void disableDrawer() {
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerToggle.syncState();
	}

	/*
	 * Navigator controller
	 */
	public void hideBackButton() {
		// Unlike enableDrawer, this also clears the action bar's up and home display, and it
		// unlocks the drawer too.
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		mDrawerToggle.syncState();
	}

	public void showBackButton() {
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		final ActionBar actionBar = getSupportActionBar();
		AppSetting setting = AppSetting.defaultSetting();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			// The back arrow is tinted with the title bar text color from the app setting, when
			// one exists, so it stays readable on a custom toolbar.
			if (setting != null && setting.titleBarTextColor != null) {
				Drawable resIcon = mToolbar.getNavigationIcon();
				int titleColor = UIHelpers
						.getColorFromString(setting.titleBarTextColor);
				if (resIcon != null) {
					resIcon.setColorFilter(titleColor,
							PorterDuff.Mode.SRC_ATOP);
					actionBar.setHomeAsUpIndicator(resIcon);
				}
			}
		}

		// The drawer is locked closed while the arrow shows, so a swipe cannot open it over a
		// pushed screen.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerToggle.syncState();
	}

	protected void showNextContent() {
		// Does nothing unless switchContent queued a fragment.
		if (mChangeContent) {
			backStackCount = 0;
			mContent = mNextContent;
			try {
				// With a null name and the INCLUSIVE flag, every back stack entry is removed, so
				// the new fragment becomes the root.
				if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					getSupportFragmentManager().popBackStackImmediate(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				FragmentTransaction trans = getSupportFragmentManager()
						.beginTransaction();
				trans.replace(R.id.frame_content, mContent);
				trans.commit();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mNextContent = null;
			mChangeContent = false;
			updateToolbarStyle();
		}
	}

	public void switchContent(Fragment fragment) {
		// The new fragment is queued unless one of the same class is already shown. Settings,
		// pages and the page list are always queued again. For example, switchContent(new
		// ChatListFragment()) while a ChatListFragment is showing queues nothing, so the runnable
		// only closes the drawer or does nothing.
		if (mContent == null || mContent.getClass() != fragment.getClass()
				|| fragment.getClass() == SettingsFragment.class
				|| fragment.getClass() == PagesFragment.class || fragment.getClass() == PageListFragment.class) {
			mNextContent = fragment;
			mChangeContent = true;
		}
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Closing the drawer leads to showNextContent through onDrawerClosed, so the swap
				// happens once the drawer has closed rather than under it.
				if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					showNextContent();
				}
			}
		});

	}

	public void pushContent(final Fragment fragment) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// mContent is updated before the commit. The back stack entry then makes
				// onBackStackChanged show the back arrow.
				mContent = fragment;
				try {
					FragmentTransaction trans = getSupportFragmentManager()
							.beginTransaction();
					trans.replace(R.id.frame_content, fragment);
					trans.addToBackStack(null);
					trans.commit();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			}
		});

	}

	public void addContent(final Fragment fragment) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {
					FragmentTransaction trans = getSupportFragmentManager()
							.beginTransaction();
					// Hiding instead of replacing keeps the previous fragment in the frame, and
					// popping the entry shows it again.
					trans.hide(mContent);
					trans.add(R.id.frame_content, fragment);
					trans.addToBackStack(null);
					trans.commit();
					mContent = fragment;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			}
		});

	}

	public void popContent() {
		// Runs asynchronously, and onBackStackChanged updates mContent once the pop is done.
		getSupportFragmentManager().popBackStack();
	}

	public void reloadMenu() {
		mFrag.onResume();
	}

	public void showProgress(boolean animate) {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		mProgressBar.setVisibility(View.GONE);

	}

	/*
	 * Fragments
	 */
	public void showMainPage() {
		// The landing page chosen here matches the one checkBackToMainPage restores.
		if (application.getCustomer().isDefaultLandingPage()) {
			switchContent(getMainFragment());
		} else {
			switchContent(new AppMenuFragment());
		}

	}

	public StartupFragment getStartupFragment() {
		return new StartupFragment();
	}

	public MainFragment getMainFragment() {
		return new MainFragment();
	}

	public LoginFragment getLoginFragment() {
		return new LoginFragment();
	}

	/*
	 * DrawerLayout, TabLayout
	 */
	@Override
	public void onTabSelected(Tab tab) {
		// The tab's custom view comes from getTabView. The drawable is copied and mutated so that
		// tinting this tab does not recolor other users of the same image.
		ImageView icon = (ImageView) tab.getCustomView().findViewById(R.id.imageView);
		Drawable drawable = icon.getDrawable().getConstantState().newDrawable();
		drawable = drawable.mutate();
		drawable.setColorFilter(UIHelpers.getArrowColor(BaseActionBarActivity.this),PorterDuff.Mode.SRC_IN);
		icon.setImageDrawable(drawable);
		((TextView) tab.getCustomView().findViewById(R.id.textView)).setTextColor(UIHelpers.getArrowColor(BaseActionBarActivity.this));
		// Recorded so that the choice survives in saved state and in setUpTablayout.
		mSelectedTab = tab.getPosition();
	}

	@Override
	public void onTabUnselected(Tab tab) {
		ImageView icon = (ImageView) tab.getCustomView().findViewById(R.id.imageView);
		Drawable drawable = icon.getDrawable().getConstantState().newDrawable();
		drawable = drawable.mutate();
		// Unselected tabs go back to black for both the icon and the label.
		drawable.setColorFilter(Color.BLACK,PorterDuff.Mode.SRC_IN);
		icon.setImageDrawable(drawable);
		((TextView) tab.getCustomView().findViewById(R.id.textView)).setTextColor(Color.BLACK);
	}

	@Override
	public void onTabReselected(Tab tab) {

	}

	public void setUpTablayout() {
		// Tabs are only built from data, and only once, so repeated calls do not add duplicates.
		// For example, with three entries, mSelectedTab 1 and tabShowing true, only the second tab
		// is added already selected.
		if (tabDatas.size()>0 && mTabLayout.getTabCount() == 0) {

			// The listener is set before the tabs are added, so it also receives the selection
			// made while they are added.
			mTabLayout.setOnTabSelectedListener(this);

			for (int i = 0; i < tabDatas.size(); i++) {
				mTabLayout.addTab(
						mTabLayout.newTab().setCustomView(getTabView(i)),
						(i == mSelectedTab && tabShowing));
			}

		}
	}

	public View getTabView(int position) {
		// Inflated without a parent because TabLayout attaches the view itself.
		View view = LayoutInflater.from(this).inflate(R.layout.tablayout_format, null);
		TextView textView= (TextView) view.findViewById(R.id.textView);
		textView.setText(tabDatas.get(position).getText());
		ImageView imageView= (ImageView) view.findViewById(R.id.imageView);
		imageView.setImageResource(tabDatas.get(position).getImage());

		return view;
	}

	public void addTabItem(int str, int img) {
		// New tabs start with a badge count of 0, so no badge is shown.
		tabDatas.add(new TabData(str, img, 0));
	}

	public void showTab(int tab) {
		// Does nothing until tabs exist. A tab index of -1, or any index out of range, only makes
		// the strip visible without changing the selection.
		if(mTabLayout.getTabCount()>0) {
			mTabLayout.setVisibility(View.VISIBLE);
			tabShowing = true;
			if(tab>-1 && tab<mTabLayout.getTabCount()) {
				Tab selectedTag = mTabLayout.getTabAt(tab);
				if (selectedTag != null)
					selectedTag.select();
			}
		}

	}

	public void showTab() {
		showTab(-1);
	}

	public void hideTab() {
		mTabLayout.setVisibility(View.GONE);
		tabShowing = false;
	}

	public void clearTabs(){
		hideTab();
		mTabLayout.removeAllTabs();
		tabDatas.clear();
		mSelectedTab = 0;

	}

	public void setTabBadge(int tabIndex, int count){
		// Only the stored count changes here; refreshTabs must run for the badge to appear. An
		// index at or past the end is ignored.
		if (tabIndex < tabDatas.size()) {
			TabData tabData = tabDatas.get(tabIndex);
			tabData.setBadgeCount(count);
			tabDatas.set(tabIndex, tabData);
		}

	}

	public void refreshTabs(){
		// Expects tabDatas to have at least as many entries as the layout has tabs.
		for(int tabIndex=0;tabIndex<mTabLayout.getTabCount();tabIndex++){
			View view= mTabLayout.getTabAt(tabIndex).getCustomView();
			View badgeviewContainer=view.findViewById(R.id.badgeViewContainer);
			// Each tab's BadgeView is created once and cached in its custom view's tag.
			BadgeView badgeView=(BadgeView) view.getTag();
			if(badgeView==null){
				badgeView=new BadgeView(this,badgeviewContainer);
				badgeView.setBadgePosition(5);
				badgeView.setBadgeMargin(100, 0);
				badgeView.hide();
				view.setTag(badgeView);
			}

			TabData tabData=tabDatas.get(tabIndex);
			// A count of 0 hides the badge, and any other count is shown as its decimal text.
			if(tabData.getBadgeCount()==0){
				badgeView.hide();
			}
			else{
				badgeView.setText(tabData.getBadgeCount() + "");
				badgeView.show();
			}
		}
	}


	/*
	 * ToolBar
	 */
	public void updateToolbarStyle(){
		// Posted to the UI thread so that mContent is read when the style is applied. The last
		// argument is true only for the main page and the app menu.
		if (mToolbar != null) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					UIHelpers.setToolBarStyle(BaseActionBarActivity.this, mToolbar,
							mDrawerToggle,
							(mContent instanceof MainFragment)||(mContent instanceof AppMenuFragment));

				}
			});


		}
	}

}
