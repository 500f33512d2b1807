/*
 * Lists the students of the class passed as a serialized Classes under "class", fetched by its
 * classID through AppManager, and titles the screen with the class name. The flow mirrors the
 * class list: show progress, parse each JSON object into ClassStudents in the callback, then build
 * and attach the adapter on the UI thread. A tap builds a partial AppUser carrying only the
 * student's ID and names and pushes PortfolioSelectYearFragment with it under "appUser".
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
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.account.ClassStudents;
import hk.ralteto.schoolinkdev.models.account.Classes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class PortfolioClassStudentsFragment extends BaseCommonListFragment {

    private ArrayList<ClassStudents> students;
    private ObjectListArrowAdapter adapter;

    /**
     * Read from arguments in onActivityCreated; onResume uses its className, so it relies on that
     * step having run first.
     */
    private Classes selectedClass;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        selectedClass = (Classes)getArguments().getSerializable("class");

        students = new ArrayList<>();

        showProgress();
        AppManager.fetchClassStudents(selectedClass.classID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onResult(JsonElement result) {
                // A null element signals a failed request; routing it through onError hides
                // progress and shows the network error dialog.
                if (result == null) { // success false
                    onError(new Exception("getClassStudents failed"));
                    return;
                }
                JsonArray array = result.getAsJsonArray();

                // Each element must be a JSON object; students keeps array order so taps map back
                // by position.
                for (int i = 0; i < array.size(); i++) {
                    JsonObject o = array.get(i).getAsJsonObject();

                    ClassStudents cs = APIHttpClient.parseObject(o, ClassStudents.class);
                    students.add(cs);
                }

                // View work is posted to the UI thread because the callback carries no guarantee
                // of running there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        adapter = new ObjectListArrowAdapter(getActivity(), students) {
                            @Override
                            public String getLabel(Object object) {
                                ClassStudents s = (ClassStudents)object;
                                // Label is the class number, a space, then the name: class number
                                // 12 with name X gives "12 X".
                                return s.classNumber + " " + s.getName();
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

        setTitle(selectedClass.className);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ClassStudents s = students.get(i);

        // Only the ID and the three name fields are copied; every other AppUser field keeps its
        // default, so the next screen gets a minimal user built from this row.
        AppUser u = new AppUser();
        u.userID = s.userID;
        u.nameEng = s.nameEng;
        u.nameChi = s.nameChi;
        u.nameSChi = s.nameSChi;

        PortfolioSelectYearFragment f = new PortfolioSelectYearFragment();

        Bundle bd = new Bundle();
        // PortfolioSelectYearFragment must read the user from this "appUser" key.
        bd.putSerializable("appUser", u);
        f.setArguments(bd);

        pushFragment(f);
    }

}
