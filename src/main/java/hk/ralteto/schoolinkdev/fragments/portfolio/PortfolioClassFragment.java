/*
 * Fetches the default user's classes through AppManager and lists them by class name; tapping a
 * class pushes PortfolioClassStudentsFragment with that Classes object under "class". A progress
 * indicator shows from the request until the result or error path hides it. JSON is parsed into
 * classes inside the callback, and the adapter is built and attached inside runOnUiThread, so view
 * work happens only there. A null result is routed through onError, which shows the network error
 * dialog.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.account.Classes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class PortfolioClassFragment extends BaseCommonListFragment {

    /**
     * Filled by the fetch callback; onItemClick reads it by position, so its order must match the
     * adapter's.
     */
    private ArrayList<Classes> classes;
    private ObjectListArrowAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppUser defaultUser = AppUser.getDefaultUser();

        classes = new ArrayList<>();

        showProgress();
        AppManager.fetchClasses(defaultUser.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onResult(JsonElement objResp) {
                // A null element is the failure signal from the fetch; sending it through onError
                // reuses the same progress-hide and dialog path.
                if (objResp == null) { // success false
                    onError(new Exception("getClasses failed"));
                    return;
                }
                // Each array element must be a JSON object; parseObject maps each one to a Classes
                // in array order.
                JsonArray array = objResp.getAsJsonArray();

                for (int i = 0; i < array.size(); i++) {
                    JsonObject o = array.get(i).getAsJsonObject();

                    Classes clazz = APIHttpClient.parseObject(o, Classes.class);
                    classes.add(clazz);
                }

                // The callback carries no UI-thread guarantee, so hiding progress and attaching
                // the adapter are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        adapter = new ObjectListArrowAdapter(getActivity(), classes) {
                            @Override
                            public String getLabel(Object object) {
                                // The row label is className alone.
                                Classes c = (Classes)object;
                                return c.className;
                            }
                        };

                        listView.setAdapter(adapter);

                        // With no classes, the text inside the inherited empty view is replaced by
                        // the no-data string.
                        if (classes.size() == 0) {
                            TextView emptyText = (TextView)emptyView.findViewById(R.id.emptyText);
                            emptyText.setText(R.string.no_data);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.portfolio_view_student_records);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Classes c = classes.get(i);

        Bundle bd = new Bundle();
        // The whole Classes object travels as a Serializable, so the next screen needs no lookup
        // to get classID and className.
        bd.putSerializable("class", c);

        PortfolioClassStudentsFragment f = new PortfolioClassStudentsFragment();
        f.setArguments(bd);

        pushFragment(f);
    }

}
