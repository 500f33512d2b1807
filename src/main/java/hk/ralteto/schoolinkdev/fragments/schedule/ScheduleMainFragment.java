/*
 * Menu screen for the schedule section, built on BaseCommonListFragment's listView.
 * onActivityCreated fills menuItems with a single label, the substitution entry, and binds
 * ScheduleMainAdapter, which renders each label with an arrow and a hidden badge. A tap opens
 * MySubstitutionFragment only when the application reports a logged-in user and the tapped row is
 * position 0.
 */
package hk.ralteto.schoolinkdev.fragments.schedule;

import android.graphics.Color;
import android.os.Bundle;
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

import java.util.ArrayList;

public class ScheduleMainFragment extends BaseCommonListFragment {

    /**
     * Row labels in display order; a row's position is its index here, and that position is what
     * onItemClick matches on.
     */
    private ArrayList<String> menuItems;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.menuItems = new ArrayList<>();
        // This becomes position 0, which onItemClick ties to MySubstitutionFragment, so any new
        // entry must keep that order or update the check there.
        menuItems.add(this.getString(R.string.schedule_my_substitution));
        this.listView.setAdapter(new ScheduleMainAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(R.string.menu_schedule);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When no user is logged in, taps do nothing.
        if (application.isLoggedIn()) {
            if (position == 0) {
                pushFragment(new MySubstitutionFragment());
            }
        }
    }

    public class ScheduleMainAdapter extends BaseAdapter {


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
            // Every row reports id 0; onItemClick goes by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow,
                        parent, false);

                holder.label = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                // The badge is made once per inflated row, attached to the label, and reused
                // whenever that row is recycled.
                holder.badge = new BadgeView(application, holder.label);
                holder.badge.setBadgeBackgroundColor(Color.RED);
                holder.badge.setTextColor(Color.WHITE);
                convertView.setTag(holder);

            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }
            UIHelpers.setArrowStyle(holder.arrow, getContext());
            String str = (String) this.getItem(position);
            holder.label.setText(str);
            // Hidden on every bind, so no row shows a badge.
            holder.badge.hide();
            return convertView;
        }
    }

    static class ViewHolder {
        TextView label;
        ImageView arrow;
        BadgeView badge;
    }
}
