/*
 * Lists every page that Pages.findAllPages(true) returns as the entry level of the page tree and
 * routes taps the same way PageListFragment does. The list view is captured in onViewCreated and
 * filled in onActivityCreated, which also applies the app background to it. A tap on a page with
 * children pushes PageListFragment with that page as the parent; a leaf opens its link through an
 * ACTION_VIEW intent, or pushes PagesFragment when it opens in the app.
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
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.List;

public class PublicPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private ListView listView;

    /**
     * Rows in adapter order; onItemClick maps a tapped position straight back into this list.
     */
    private List<Pages> pages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_pages, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured here rather than in onCreateView; onActivityCreated runs after onViewCreated,
        // so the field is set before it is used there.
        listView = (ListView)view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pages = Pages.findAllPages(true);

        listView.setAdapter(new PagesAdapter(getActivity(), pages));
        listView.setOnItemClickListener(this);

        UIHelpers.setAppBackground(application, listView);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Pages p = pages.get(position);
        // Child lookup happens at tap time, so whether a row drills down follows the current data,
        // not the data when the list was built.
        List<Pages> sub = Pages.findSubPages(p.pageID);
        if (sub.size() > 0) {
            // go deeper
            Bundle bd = new Bundle();
            bd.putInt("parentPageID", p.pageID);

            // Deeper levels use PageListFragment, which reads "parentPageID"; this fragment serves
            // only the top level.
            PageListFragment f = new PageListFragment();
            f.setArguments(bd);

            pushFragment(f);
        } else {
            if (!p.openInApp) {
                // open in internet browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(p.getPageLink()));
                // Hands the link to whatever app handles ACTION_VIEW for that URI.
                startActivity(i);
            } else {
                // show webview
                Bundle bd = new Bundle();
                // PagesFragment reads this "pageID" key and picks link or stored HTML from the
                // page's type.
                bd.putInt("pageID", p.pageID);

                PagesFragment f = new PagesFragment();
                f.setArguments(bd);

                pushFragment(f);
            }
        }
    }

}
