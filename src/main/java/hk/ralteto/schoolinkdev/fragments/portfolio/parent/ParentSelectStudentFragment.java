/*
 * Lists the users returned by AppUser.getRelatedUsers as tappable rows and opens a
 * PortfolioMainFragment for the tapped user, passing that user's ID as the "userID" argument. The
 * list is captured once in onActivityCreated into users, and the inner UserAdapter reads that
 * field for its count, its items and the row text. A tap is checked against a fresh call to
 * getRelatedUsers, so a user missing from that result opens nothing.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio.parent;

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
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;

public class ParentSelectStudentFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private ArrayList<AppUser> users;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		/* Inflate the layout for this fragment */
        View rootView = inflater.inflate(R.layout.fragment_parentselectstudentlist,
                container, false);

        // The layout must hold a ListView with the android.R.id.list id, because
        // onActivityCreated, which runs after this method, uses listView.
        this.listView = (ListView)rootView.findViewById(android.R.id.list);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Snapshot of the related users, with the cast assuming getRelatedUsers returns an
        // ArrayList; adapter positions index into this snapshot, not into later results.
        this.users = (ArrayList<AppUser>)AppUser.getRelatedUsers();
        this.listView.setOnItemClickListener(this);
        this.listView.setAdapter(new UserAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(R.string.menu_portfolio);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // contains relies on AppUser equality; e.g. a tap at position 1 takes users.get(1) and
        // opens it only if the current related users still include it.
        if (AppUser.getRelatedUsers().contains(this.users.get(position))) {
            PortfolioMainFragment fragment = new PortfolioMainFragment();
            Bundle args = new Bundle();
            args.putInt("userID", this.users.get(position).userID);
            fragment.setArguments(args);
            this.pushFragment(fragment);
        }
    }

    private class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ParentSelectStudentFragment.this.users.size();
        }

        @Override
        public Object getItem(int position) {
            return ParentSelectStudentFragment.this.users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids run from 0 to getCount() minus 1.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Rows are recycled: a view is inflated and its holder stored as the tag only when
            // none is offered; otherwise the tag returns the child views without a new lookup.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow,
                        parent, false);

                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setBackgroundResource(R.drawable.listitem_background);
                convertView.setTag(holder);

            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }

            // Applied on every bind, since a recycled row keeps whatever style it was given
            // before.
            UIHelpers.setArrowStyle(holder.arrow, getContext());
			AppUser user = (AppUser) this.getItem(position);
			// A null user leaves whatever text a recycled row already shows.
			if (user != null)
				holder.textView.setText(user.getName());
            return convertView;
        }
    }

    /**
     * Caches the two child views of a row so that binding skips the view lookup.
     */
    static class ViewHolder {
        TextView textView;
        ImageView arrow;
    }
}
