/*
 * Shows the portfolio landing menu for the signed-in user and, when a userID argument is given,
 * for a viewed student. Menu labels are held in menuItems as plain strings. onItemClick picks an
 * action by comparing the tapped label with each string resource, so the labels double as
 * identifiers. buildMenu adds the fixed entries only after the SLP sections request returns, and
 * addPageTitles then appends page titles from a second request. Because of this, pages and
 * menuItems must stay aligned for the page branch of onItemClick to find the right page. Each
 * selection pushes a new fragment, passing user or page IDs in its arguments.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PortfolioMainFragment extends BaseCommonListFragment implements Serializable {
    /**
     * Visible labels in list order: the fixed entries first, then one title for each entry in
     * pages.
     */
    private ArrayList<String> menuItems;
    /**
     * Top-level pages whose titles end menuItems. The list is replaced, not appended to, when the
     * page fetch succeeds.
     */
    private List<PortfolioPages> pages;
    /**
     * viewedUser stays null unless a userID argument is supplied. When set, it adds the viewed
     * student's own entries and is passed on to child screens.
     */
    public AppUser loginUser, viewedUser;

    SharedPreferences preferences;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("userID")) {
            viewedUser = AppUser.findUser(getArguments().getInt("userID"));
        }

        loginUser = AppUser.getDefaultUser();

        menuItems = new ArrayList<String>();
        // Starts empty so that addPageTitles and the offset in onItemClick work before the page
        // fetch completes.
        pages = new ArrayList();

        // The menu is built only after sections arrive, because the new-request entry depends on
        // them. On failure the network error dialog is shown and buildMenu never runs.
        PortfolioManager.getSlpSections(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onResult(JsonElement jsonElement) {
                // buildMenu sets the ListView adapter, which has to happen on the UI thread, so
                // parsing and menu building are posted there.
                PortfolioMainFragment.this.runOnUiThread(new Runnable() {
                    public void run() {
                        JsonArray jsonArray = jsonElement.getAsJsonArray();

                        boolean showStudentCreation = false;

                        // Stops at the first section with isStudentUpload == 1, since one such
                        // section is enough to offer the new-request entry.
                        for (int i = 0; i < jsonArray.size(); ++i) {
                            PortfolioSection section = APIHttpClient.parseObject(jsonArray.get(i).getAsJsonObject(), PortfolioSection.class);

                            if (section.isStudentUpload == 1) {
                                showStudentCreation = true;
                                break;
                            }

                        }

                        buildMenu(showStudentCreation);
                    }
                });

            }
        });
    }

    /**
     * Appends fixed entries in a set order: the login user's entries, then the viewed user's, then
     * the staff entry. Both users can add a view-record entry, so that label can appear twice, and
     * either copy matches the same branch in onItemClick.
     */
    public void buildMenu(boolean showStudentCreation) {
        CustomerInfo customer = application.getCustomer();

        if (loginUser.canApplyPortfolio()) {
            menuItems.add(getString(R.string.portfolio_view_record));

            // The new-request entry needs both a student-upload section and the customer flag that
            // shows activity creation to students.
            if (showStudentCreation && customer.portfolioCreateActivityShowToStudentsInApp) {
                menuItems.add(getString(R.string.portfolio_new_request));
            }

            if (customer.portfolioStudentDescriptionsShowToStudentsInApp) {
                menuItems.add(getString(R.string.portfolio_self_account_chi));
                menuItems.add(getString(R.string.portfolio_self_account_eng));
            }
        }

        if (viewedUser != null && viewedUser.canApplyPortfolio()) {
            menuItems.add(getString(R.string.portfolio_view_record));

            if (customer.portfolioStudentDescriptionsShowToStudentsInApp) {
                menuItems.add(getString(R.string.portfolio_self_account_chi));
                menuItems.add(getString(R.string.portfolio_self_account_eng));
            }
        }

        if (loginUser.canManagePortfolio()) {
            menuItems.add(getString(R.string.portfolio_view_student_records));
        }

        // Shows the fixed entries right away. The adapter is set again once the page titles
        // arrive.
        listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));

        PortfolioManager.fetchPortfolioPages(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                // pages is replaced before addPageTitles runs, so the appended titles and the
                // offset used in onItemClick come from the same list.
                pages = PortfolioPages.findAllPages();

                PortfolioMainFragment.this.runOnUiThread(new Runnable() {
                    public void run() {
                        addPageTitles();
                    }
                });
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A settings row for the customer supplies the menu name, otherwise the default string is
        // used. With a viewed user X, a menu name M gives the title "M - X".
        PortfolioSettings set = PortfolioSettings.findByCustomer(application.getCustomer().customerID);

        String menuName = (set != null ? set.getMenuName() : getString(R.string.menu_portfolio));
        if (viewedUser == null) {
            setTitle(menuName);
        } else {
            setTitle(menuName + " - " + viewedUser.getName());
        }
    }

    /**
     * Appends every page title after the existing entries and rebuilds the adapter. Each call
     * appends the titles again, so it should run once for each page fetch.
     */
    public void addPageTitles() {
        if (pages.size() > 0) {
            for (int i = 0; i < pages.size(); i++) {
                PortfolioPages pageItem = pages.get(i);
                menuItems.add(pageItem.getPageTitle());
            }
        }

        listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored until the application reports ready.
        if (application.isReady()) {
            if (menuItems.get(position).equals(getString(R.string.portfolio_new_request))) {
                preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                // Removes any stored "prizesList" entry from the activity's private preferences
                // before a new request opens. commit writes synchronously.
                preferences.edit().remove("prizesList").commit();

                // Pushed with no arguments, so PortfolioNewRequest falls back to the default user
                // as the applicant.
                pushFragment(new PortfolioNewRequest());
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_view_record))) {
                PortfolioSelectYearFragment selectYear = new PortfolioSelectYearFragment();

                // Only a viewed student's ID is passed. No ID is passed for the login user.
                if (viewedUser != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("userID", viewedUser.userID);
                    selectYear.setArguments(bundle);
                }

                pushFragment(selectYear);
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_self_account_chi))) {
                openSelfAccountView();
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_self_account_eng))) {
                openSelfAccountViewEng();
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_view_student_records))) {
                pushFragment(new PortfolioClassFragment());
            } else {
                // page titles are appended after the fixed menu entries
                PortfolioPages page = pages.get(position - (menuItems.size() - pages.size()));

                // A page with sub-pages opens a nested page list keyed by parentPageID. A leaf
                // page opens its content screen keyed by pageID.
                List<PortfolioPages> subPages = PortfolioPages.findSubPages(page.pageID);
                if (subPages.size() > 0) {
                    PortfolioPageListFragment pagesFragment = new PortfolioPageListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("parentPageID", page.pageID);
                    pagesFragment.setArguments(bundle);
                    pushFragment(pagesFragment);
                } else {
                    PortfolioPagesFragment pagesFragment = new PortfolioPagesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("pageID", page.pageID);
                    pagesFragment.setArguments(bundle);
                    pushFragment(pagesFragment);
                }
            }
        }
    }

    /**
     * viewUserID is the viewed student when there is one, otherwise the login user. loginUserID is
     * always the login user.
     */
    public void openSelfAccountView() {
        SelfAccountViewFragment selfAccountViewFragment = new SelfAccountViewFragment();

        Bundle bundle = new Bundle();

        if (viewedUser != null) {
            bundle.putInt("viewUserID", viewedUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        } else {
            bundle.putInt("viewUserID", loginUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        }

        selfAccountViewFragment.setArguments(bundle);

        pushFragment(selfAccountViewFragment);
    }

    /**
     * Uses the same argument rules as openSelfAccountView, for the English self-account screen.
     */
    public void openSelfAccountViewEng() {
        SelfAccountViewEngFragment selfAccountViewEngFragment = new SelfAccountViewEngFragment();

        Bundle bundle = new Bundle();

        if (viewedUser != null) {
            bundle.putInt("viewUserID", viewedUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        } else {
            bundle.putInt("viewUserID", loginUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        }

        selfAccountViewEngFragment.setArguments(bundle);

        pushFragment(selfAccountViewEngFragment);
    }
}
