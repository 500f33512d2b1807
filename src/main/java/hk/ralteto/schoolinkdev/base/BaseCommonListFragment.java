/*
 * Inflates a shared list layout and wires its ListView to item clicks handled by the subclass,
 * with an empty view shown when the list has no rows. Both views are looked up by the platform
 * list and empty ids, so the layout must contain them, and they are only set after onViewCreated
 * runs.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.R;

public abstract class BaseCommonListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    protected ListView listView;
    protected LinearLayout emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setup the listview
        listView = (ListView) view.findViewById(android.R.id.list);
        // The fragment itself is the click listener, so each concrete subclass supplies
        // onItemClick.
        listView.setOnItemClickListener(this);
        // setup empty view
        emptyView = (LinearLayout) view.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
    }
}
