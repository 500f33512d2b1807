/*
 * Lists the parent's related users and opens the course screen for the one tapped. onCreateView
 * finds the list view, and onActivityCreated then fills the students field from
 * AppUser.getRelatedUsers and attaches the inner adapter and this click listener, so the list view
 * must exist before the data is attached. The adapter and the click handler both read the same
 * students list by position. A tap passes the chosen user's ID to CourseMainFragment under the key
 * "userID".
 */
package hk.ralteto.schoolinkdev.fragments.course.user.parent;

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
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;

public class ParentSelectStudentListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener {
	private ListView listView;
	/**
	 * Filled once in onActivityCreated; the adapter and the click handler both index into it, so
	 * list positions and indices here always line up.
	 */
	private ArrayList<AppUser> students;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView =
		        inflater.inflate(R.layout.fragment_parentselectstudentlist, container, false);

		listView = (ListView) rootView.findViewById(android.R.id.list);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast assumes getRelatedUsers returns an ArrayList; any other List type fails here
		// with a ClassCastException.
		students = (ArrayList<AppUser>) AppUser.getRelatedUsers();
		listView.setOnItemClickListener(this);
		listView.setAdapter(new UserAdapter());
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setTitle(R.string.menu_course);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The related users are fetched again and checked with contains, which compares with
		// equals, so a student no longer related at tap time opens nothing.
		if (AppUser.getRelatedUsers().contains(students.get(position))) {
			CourseMainFragment nextFragment = new CourseMainFragment();
			Bundle args = new Bundle();
			args.putInt("userID", students.get(position).userID);
			nextFragment.setArguments(args);

			pushFragment(nextFragment);
		}

	}

	private class UserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return students.size();
		}

		@Override
		public Object getItem(int position) {
			return students.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Child views are looked up only when a new row is inflated; a recycled row reuses the
			// holder stored in its tag, so findViewById is not repeated.
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.listitem_common_arrow, parent, false);

				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(android.R.id.text1);
				holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow);

				convertView.setBackgroundResource(R.drawable.listitem_background);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Applied on every bind rather than only at inflation, so recycled rows also get the
			// arrow style.
			UIHelpers.setArrowStyle(holder.arrowImage, getContext());
			AppUser user = (AppUser) getItem(position);
			if (user != null) {
				holder.nameText.setText(user.getName());
			}
			return convertView;
		}
	}

	static class ViewHolder {
		TextView nameText;
		ImageView arrowImage;
	}
}
