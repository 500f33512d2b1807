/*
 * Shows the booking home list: three fixed entries, then an optional manage entry, then the titles
 * from BookingPages.findAllPages(). On each resume it syncs pages, then fetches pending bookings.
 * The size of the pending list becomes a badge at position 3, and a non-null response adds the
 * manage entry before the page titles are appended. Clicks map the fixed positions to fragments
 * and later positions to pages by subtracting the number of non-page entries.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class BookingMainFragment extends BaseCommonListFragment {

    /**
     * Pages from the last successful sync; its size is used to locate page entries within
     * menuItems.
     */
    private List<BookingPages> pages;
    /**
     * Row titles in display order: three fixed entries, the manage entry if added, then one title
     * per page.
     */
    private ArrayList<String> menuItems;

    /**
     * Number of pending bookings; the badge on position 3 shows it.
     */
    private int unreadCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	menuItems = new ArrayList<String>();
	menuItems.add(getString(R.string.booking_menu_timetable));
	menuItems.add(getString(R.string.booking_menu_new_request));
	menuItems.add(getString(R.string.booking_menu_my_bookings));

	pages = new ArrayList<BookingPages>();
	// pages starts empty, so until the sync finishes the list shows only the fixed entries.
	listView.setAdapter(new BookingMainAdapter());
    }

    @Override
    public void onResume() {
	super.onResume();
	setTitle(R.string.menu_booking);

	showProgress(false);
	// The entries after the three fixed ones are added again below, so a resume does not repeat them.
	menuItems.subList(3, menuItems.size()).clear();
	// pages is replaced only on success; on failure the list keeps only the fixed entries after
	// the trim above.
	BookingManager.syncPages(new AppManager.CompletionCallback() {
	    @Override
	    public void onSuccess() {
		pages = BookingPages.findAllPages();
		loadPendingCount();
	    }

	    @Override
	    public void onFailure() {
		hideProgress();
	    }
	});
    }

    public void loadPendingCount() {
	BookingManager.getPendingBookings(new AppManager.GetJsonCallback() {
	    @Override
	    public void onError(Exception e) {
		hideProgress();
	    }

	    @Override
	    public void onResult(JsonElement json) {
		if (json != null) {
		    // The pending count is the length of the returned array.
		    unreadCount = json.getAsJsonArray().size();
		    runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    // The callback can arrive after the fragment has detached, when getString and the
			    // adapter would have no activity.
			    if (getActivity() != null) {
				// The size check keeps the manage entry from being added twice. This runnable is
				// posted before addPageItems, so the manage entry always lands at index 3, ahead
				// of the page titles.
				if (menuItems.size() == 3) {
				    menuItems.add(getString(R.string.booking_menu_manage_bookings));
				}
				Log.v("SchooLinkLog", unreadCount + "");
				listView.setAdapter(new BookingMainAdapter());
			    }
			}
		    });
		}

		// Page titles are appended even when the response is null; in that case they start at
		// index 3.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			addPageItems();
		    }
		});
		hideProgress();
	    }
	});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
	    int position, long id) {
	// Taps are ignored while the network is unavailable.
	if (application.isNetworkAvailable()) {
	    if (position == 0) {
		pushFragment(new BookingTimetableFragment());
	    } else if (position == 1) {
		pushFragment(new BookingNewRequestFragment());
	    } else if (position == 2) {
		pushFragment(new MyBookingsFragment());
	    } else if (position == 3 && menuItems.size() - pages.size() == 4) {
		pushFragment(new ManageBookingFragment());
	    } else {
		BookingPages page = pages.get(position
			- (menuItems.size() - pages.size()));
		List<BookingPages> subPages = BookingPages
			.findSubPages(page.pageID);
		// A page with children opens as a nested list; a leaf page opens its content.
		if (subPages.size() > 0) {
		    BookingPageListFragment fragment = new BookingPageListFragment();
		    Bundle bundle = new Bundle();
		    bundle.putInt("parentPageID", page.pageID);
		    fragment.setArguments(bundle);
		    pushFragment(fragment);
		} else {
		    BookingPagesFragment fragment = new BookingPagesFragment();
		    Bundle bundle = new Bundle();
		    bundle.putInt("pageID", page.pageID);
		    fragment.setArguments(bundle);
		    pushFragment(fragment);
		}
	    }
	}
    }

    public void addPageItems() {
	// Appends in pages order, so page index i sits at the offset plus i, as onItemClick assumes.
	if (pages.size() > 0) {
	    for (int i = 0; i < pages.size(); i++) {
		BookingPages page = pages.get(i);
		menuItems.add(page.getPageTitle());
	    }
	}
	// A fresh adapter is set instead of notifying the old one, so the list redraws from the
	// current menuItems.
	listView.setAdapter(new BookingMainAdapter());
    }

    public class BookingMainAdapter extends BaseAdapter {

	@Override
	public int getCount() {
	    return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
	    return menuItems.get(position);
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
		view = inflater.inflate(R.layout.listitem_common_arrow, parent,
			false);
		viewHolder = new ViewHolder();
		viewHolder.titleView = (TextView) view
			.findViewById(android.R.id.text1);
		viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
		// The badge is built once per inflated row and kept in the holder, so recycled rows reuse
		// it.
		viewHolder.badge = new BadgeView(application,
			viewHolder.titleView);
		viewHolder.badge.setBadgeBackgroundColor(Color.RED);
		viewHolder.badge.setTextColor(Color.WHITE);
		view.setTag(viewHolder);
	    } else {
		view = convertView;
		viewHolder = (ViewHolder) convertView.getTag();
	    }

	    UIHelpers.setArrowStyle(viewHolder.arrow, getContext());

	    String menuItem = (String) getItem(position);
	    viewHolder.titleView.setText(menuItem);

	    // Only position 3 can show a badge. Every other row hides it explicitly, because a
	    // recycled view may still carry a shown badge.
	    if (position == 3) {
		if (unreadCount > 0) {
		    viewHolder.badge.setText(unreadCount + "");
		    viewHolder.badge.setGravity(Gravity.RIGHT
			    | Gravity.CENTER_VERTICAL);
		    viewHolder.badge.show();
		} else {
		    viewHolder.badge.hide();
		}
	    } else {
		viewHolder.badge.hide();
	    }

	    return view;
	}
    }

    static class ViewHolder {
	public TextView titleView;
	public BadgeView badge;
	public ImageView arrow;
    }
}
