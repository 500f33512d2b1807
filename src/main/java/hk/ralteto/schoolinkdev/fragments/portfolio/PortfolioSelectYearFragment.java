/*
 * Lists the school years of a user's portfolio and opens the records for the year that is tapped.
 * The user comes from the arguments, or the default user if the arguments name none. The years are
 * fetched over the network and parsed into the years list off the UI thread. The adapter is then
 * built on the UI thread. A tap pushes PortfolioViewFragment with the chosen year and user, under
 * the argument keys that fragment reads.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class PortfolioSelectYearFragment extends BaseCommonListFragment {

    /**
     * Filled only by the fetch callback. Its order is the adapter's order, so a list position
     * indexes it directly.
     */
    private ArrayList<PortfolioYear> years;
    private ObjectListArrowAdapter adapter;
    /**
     * The user whose years are listed. It is also passed on to the view fragment, so both screens
     * show the same person.
     */
    private AppUser user;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        user = AppUser.getDefaultUser();

        // "userID" takes precedence over "appUser". If neither key is present, the default user
        // set above stays.
        if (getArguments() != null) {

            if (getArguments().containsKey("userID")) {
                int userID = getArguments().getInt("userID");
                user = AppUser.findUser(userID);
            }

            else if (getArguments().containsKey("appUser")) {
                user = (AppUser) getArguments().getSerializable("appUser");
            }

        }

        // create array list for portfolio years
        years = new ArrayList<PortfolioYear>();

        showProgress();
        PortfolioManager.getPortfolioYears(user.userID, new AppManager.GetJsonCallback() {

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onResult(JsonElement json) {
                // A null result is turned into an error, so the progress indicator is hidden and
                // the network error dialog is shown, just as for a failed request.
                if (json == null) { // success false or not 200
                    onError(new Exception("getPortfolioYears failed"));
                    return;
                }
                JsonArray array = json.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject obj = array.get(i).getAsJsonObject();
                    PortfolioYear year = APIHttpClient.parseObject(obj, PortfolioYear.class);

                    years.add(year);
                }

                // Parsing is done in the callback, but hiding progress and setting the adapter
                // touch views, so they run on the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideProgress();

                        adapter = new ObjectListArrowAdapter(getActivity(), years) {

                            @Override
                            public String getLabel(Object obj) {
                                PortfolioYear year = (PortfolioYear) obj;
                                // Each row shows the year's name as its label.
                                return year.getName();
                            }
                        };
                        listView.setAdapter(adapter);
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it is shown again when this fragment returns to the
        // front after the pushed view is popped.
        setTitle(R.string.portfolio_select_year);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight to years, because the adapter was built from this same list.
        PortfolioYear year = years.get(position);

        Bundle bundle = new Bundle();
        bundle.putSerializable("year", year);
        bundle.putSerializable("appUser", user);

        PortfolioViewFragment fragment = new PortfolioViewFragment();
        fragment.setArguments(bundle);

        pushFragment(fragment);
    }
}
