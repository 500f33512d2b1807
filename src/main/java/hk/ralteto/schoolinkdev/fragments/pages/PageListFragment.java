/*
 * Shows the child pages of one parent page, whose ID arrives in the "parentPageID" argument, and
 * routes a tap on a row by what lies under that row. onCreateView captures the list view,
 * onActivityCreated loads the parent and its children from Pages and attaches the adapter, and
 * onResume titles the screen from the parent, so onResume relies on onActivityCreated having run.
 * A row with children pushes another instance of this fragment one level deeper. A leaf row either
 * fires an ACTION_VIEW intent for its link or pushes PagesFragment.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.PagesAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.List;

public class PageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private ListView listView;

    /**
     * Rows in adapter order; onItemClick indexes this list by the tapped position, so it must stay
     * the same list that was handed to the adapter.
     */
    private List<Pages> subPages;
    private Pages page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_pages, null);
        listView = (ListView)view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bd = getArguments();
        // Both lookups read the same argument; the parent page is kept only to supply the title in
        // onResume.
        page = Pages.findPage(getArguments().getInt("parentPageID"));
        subPages = Pages.findSubPages(bd.getInt("parentPageID"));

        listView.setAdapter(new PagesAdapter(getActivity(), subPages));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(page.getPageTitle());
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Pages p = subPages.get(position);
        // Children are looked up again at tap time rather than stored, so a row drills down only
        // if it has at least one child when tapped.
        List<Pages> sub = Pages.findSubPages(p.pageID);
        if (sub.size() > 0) {
            // go deeper
            Bundle bd = new Bundle();
            bd.putInt("parentPageID", p.pageID);

            PageListFragment f = new PageListFragment();
            f.setArguments(bd);

            pushFragment(f);
        } else {
            // A leaf with openInApp false leaves the app through ACTION_VIEW on its link;
            // openInApp true keeps it inside as a web page.
            if (!p.openInApp) {
                // open in internet browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(p.getPageLink()));
                startActivity(i);
            } else {
                // show webview
                Bundle bd = new Bundle();
                // PagesFragment reads this "pageID" key and decides itself whether to load a link
                // or stored HTML.
                bd.putInt("pageID", p.pageID);

                PagesFragment f = new PagesFragment();
                f.setArguments(bd);

            pushFragment(f);
            }
        }
    }

}
