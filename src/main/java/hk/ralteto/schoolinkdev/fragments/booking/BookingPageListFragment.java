/*
 * Lists the child pages of the page whose ID arrives as the "parentPageID" argument, titled with
 * that parent's title. A tap on a child pushes another instance of this fragment if the child has
 * its own children, or BookingPagesFragment to display it if not, so each nesting level adds one
 * fragment to the stack.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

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
import hk.ralteto.schoolinkdev.models.booking.BookingPages;

import java.util.List;

public class BookingPageListFragment extends BaseListFragment implements
	AdapterView.OnItemClickListener {

    /**
     * The list from this fragment's own layout, set in onCreateView and used from
     * onActivityCreated on.
     */
    private ListView listView;
    private BookingPages parentPage;
    /**
     * Children of parentPage, in lookup order; adapter positions index this list directly.
     */
    private List<BookingPages> subPages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// The view is inflated without a parent and returned for the framework to attach.
	View view = inflater.inflate(R.layout.list_pages, null);
	listView = (ListView) view.findViewById(android.R.id.list);
	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	Bundle bundle = getArguments();
	// Both lookups use the same argument; a missing key reads as 0, because Bundle.getInt defaults
	// to 0.
	parentPage = BookingPages.findPage(getArguments().getInt("parentPageID"));
	subPages = BookingPages.findSubPages(bundle.getInt("parentPageID"));
	listView.setAdapter(new PagesAdapter());
	listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
	super.onResume();
	// The title is set on each resume, so it is restored when the user returns from a pushed
	// child.
	setTitle(parentPage.getPageTitle());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	BookingPages page = subPages.get(position);
	// This local shadows the field and holds the tapped page's own children, which decide between
	// a nested list and the content view.
	List<BookingPages> subPages = BookingPages.findSubPages(page.pageID);
	if (subPages.size() > 0) {
	    Bundle bundle = new Bundle();
	    bundle.putInt("parentPageID", page.pageID);
	    BookingPageListFragment fragment = new BookingPageListFragment();
	    fragment.setArguments(bundle);
	    pushFragment(fragment);
	} else {
	    Bundle bundle = new Bundle();
	    bundle.putInt("pageID", page.pageID);
	    BookingPagesFragment fragment = new BookingPagesFragment();
	    fragment.setArguments(bundle);
	    pushFragment(fragment);
	}
    }

    public class PagesAdapter extends BaseAdapter {

	@Override
	public int getCount() {
	    return subPages.size();
	}

	@Override
	public Object getItem(int position) {
	    // Returns the position, not the page; getView reads subPages itself.
	    return position;
	}

	@Override
	public long getItemId(int position) {
	    return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	    ViewHolder viewHolder;
	    if (convertView == null) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.listitem_pages, parent, false);
		viewHolder = new ViewHolder();
		viewHolder.titleView = (TextView) view
			.findViewById(android.R.id.text1);
		viewHolder.categoryIcon = (ImageView)
			view.findViewById(R.id.categoryIcon);
		viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
		view.setTag(viewHolder);
	    } else {
		view = convertView;
		viewHolder = (ViewHolder) convertView.getTag();
	    }
	    UIHelpers.setArrowStyle(viewHolder.arrow, getContext());

	    BookingPages page = subPages.get(position);
	    viewHolder.titleView.setText(page.getPageTitle());

	    // Every row shows the same sub-page icon, whatever the page's type.
	    viewHolder.categoryIcon.setImageResource(R.drawable.ic_subpage);
	    return view;
	}
    }

    static class ViewHolder {
	public TextView titleView;
	public ImageView categoryIcon;
	public ImageView arrow;
    }
}
