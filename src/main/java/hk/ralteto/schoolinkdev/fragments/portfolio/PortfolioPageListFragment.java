/*
 * Lists the child pages of one portfolio page, named by the parentPageID argument, and lets the
 * user drill down. Tapping an entry that has children opens another instance of this fragment for
 * it, so nesting of any depth is walked one level per screen. A leaf opens PortfolioPagesFragment
 * with its pageID. The subPages field backs both the adapter and the click handler, so list
 * positions map straight to pages.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;

import java.util.List;

public class PortfolioPageListFragment extends BaseListFragment implements ListView.OnItemClickListener {
    private ListView listView;
    private List<PortfolioPages> subPages;
    private PortfolioPages parentPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_pages, null);
        // The layout's list uses the platform list ID, and it is kept here so the fragment can set
        // its own adapter and click listener.
        listView = (ListView)  v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = this.getArguments();
        // Both lookups use the same parentPageID. The argument bundle is required, since it is
        // read without a null check.
        parentPage = PortfolioPages.findPage(getArguments().getInt("parentPageID"));
        subPages = PortfolioPages.findSubPages(bundle.getInt("parentPageID"));

        listView.setAdapter(new PagesAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is the parent page's title and is set again on every resume.
        setTitle(parentPage.getPageTitle());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PortfolioPages page = subPages.get(position);
        // This local list shadows the field and only decides where to navigate. The field keeps
        // backing the adapter.
        List<PortfolioPages> subPages = PortfolioPages.findSubPages(page.pageID);
        if (subPages.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("parentPageID", page.pageID);
            PortfolioPageListFragment pagesFragment = new PortfolioPageListFragment();
            pagesFragment.setArguments(bundle);
            pushFragment(pagesFragment);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("pageID", page.pageID);
            PortfolioPagesFragment pagesFragment = new PortfolioPagesFragment();
            pagesFragment.setArguments(bundle);
            pushFragment(pagesFragment);
        }
    }

    public class PagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return subPages.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself and a constant ID. Pages are read from subPages by
            // position instead.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are looked up only for newly inflated rows. Recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);

                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                holder.categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
                holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            UIHelpers.setArrowStyle(holder.arrowIcon, getContext());

            PortfolioPages page = subPages.get(position);
            holder.titleText.setText(page.getPageTitle());
            // Every row shows the sub-page icon, whether or not that page has children of its own.
            holder.categoryIcon.setImageResource(R.drawable.ic_subpage);

            return convertView;
        }
    }

    static class ViewHolder {
        TextView titleText;
        ImageView arrowIcon;
        ImageView categoryIcon;
    }
}
