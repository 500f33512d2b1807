/*
 * Builds the emergency menu: three localized titles in a list, each leading to its own screen.
 * onActivityCreated fills menuItems and sets the adapter, whose rows show each title with an
 * arrow. onItemClick maps the tapped position to the fragment to push.
 */
package hk.ralteto.schoolinkdev.fragments.emergency;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.io.Serializable;
import java.util.ArrayList;

public class EmergencyMainFragment extends BaseCommonListFragment implements Serializable {

	/**
	 * Order matters: index 0 is send, 1 is sent records and 2 is acknowledged records, matching
	 * the case numbers in onItemClick.
	 */
	private ArrayList<String> menuItems;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Init

		menuItems = new ArrayList<String>();

		menuItems.add(getString(R.string.emergency_send_emergency));
		menuItems.add(getString(R.string.emergency_record));
		menuItems.add(getString(R.string.emergency_receiving_record));

		listView.setAdapter(new EmergencyMainAdapter());
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.menu_emergency);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps do nothing unless the application reports that it is authorized, and positions
		// outside 0 to 2 fall to the empty default case.
		if (application.isAuthorized()) {
			switch (position) {
				case 0:
					pushFragment(new SendEmergencyFragment());
					break;

				case 1:
					pushFragment(new EmergencySentRecordsFragment());
					break;

				case 2:
					pushFragment(new EmergencyAcknowledgedRecordsFragment());
					break;

				default:
					break;
			}
		}
	}

	public class EmergencyMainAdapter extends BaseAdapter {
		public EmergencyMainAdapter() {

		};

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
			ViewHolder holder = null;
			// A new row is inflated and its holder built only here; recycled rows get their holder
			// back from the view tag.
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.listitem_common_arrow, parent, false);

				holder = new ViewHolder();
				holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);

				// Badge attached to the title text
				holder.badgeView = new BadgeView(application, holder.titleText);
				// The badge colours are set only when the row is first created, because recycled
				// rows keep their holder's badge.
				holder.badgeView.setBadgeBackgroundColor(Color.RED);
				holder.badgeView.setTextColor(Color.WHITE);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The arrow style and title are set on every bind, so a recycled row shows the title
			// for its current position.
			UIHelpers.setArrowStyle(holder.arrowView, getContext());
			String item = (String) getItem(position);
			holder.titleText.setText(item);

			return convertView;
		}
	}

	class ViewHolder {
		TextView titleText;
		ImageView arrowView;
		BadgeView badgeView;
	}

}
