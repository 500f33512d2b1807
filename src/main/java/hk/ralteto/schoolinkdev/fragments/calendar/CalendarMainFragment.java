/*
 * Shows a month calendar above a list of that month's events. onActivityCreated embeds a Caldroid
 * calendar, attaches the list adapter, then fetches all calendar items from the server. A
 * successful response replaces calendarItemsByDate; collectCalendarDates then colours each event
 * date in the calendar, and the list is refreshed. The adapter reads only the list stored under
 * getSelectedDateKey, so a month change followed by a notify swaps the rows shown. The map is
 * created before the adapter is attached because getCount reads it directly.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.CalendarItem;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalendarMainFragment extends BaseFragment {

    private ListView calendarList;
    private CalendarMainAdapter adapter = null;
    /**
     * Items grouped under string keys, and the adapter finds a month's items only when the key
     * equals getSelectedDateKey. It starts empty, and each successful fetch replaces it as a whole
     * rather than merging into it.
     */
    private HashMap<String, List<CalendarItem>> calendarItemsByDate;
    private CaldroidFragment caldroidFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onActivityCreated relies on this field, so the layout must contain a ListView with the
        // platform list id.
        calendarList = (ListView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.calendar_title);

        calendarItemsByDate = new HashMap<String, List<CalendarItem>>();

        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added to pass the month numbered 1 to 12.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putBoolean("enableSwipe", true);
        args.putBoolean("sixWeeksInCalendar", true);
        args.putBoolean("squareTextViewCell", false);
        caldroidFragment.setArguments(args);
        // The list follows the month the calendar shows
        caldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Notifying makes getCount and getView read the map again under the new month's
                // key.
                adapter.notifyDataSetChanged();
            }
        });

        // The commit runs asynchronously, so the calendar view may not exist yet when the
        // following lines run.
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        adapter = new CalendarMainAdapter();
        calendarList.setAdapter(adapter);

        // An exception or a response without success leaves the current map and calendar marks
        // unchanged.
        APIHttpClient.getJsonObject("/api/getCalendars", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object obj) {
                handleResponse(statusCode, (JsonObject) obj);
            }

            @Override
            public void onException(int statusCode, Exception e) {

            }

            public void handleResponse(int statusCode, JsonObject response) {
                Boolean success = response.get("success").getAsBoolean();
                if (success) {
                    // The map is replaced here, and only the view work is posted to the UI thread.
                    calendarItemsByDate = CalendarItem.handlJsonArray(response.getAsJsonArray("data"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            collectCalendarDates();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.calendar_title);
    }

    /**
     * Collects the calendarDate of each item in every month's list and keeps duplicates, so a day
     * with two events has its background set twice.
     */
    public void collectCalendarDates() {
        ArrayList<String> foundDates = new ArrayList<String>();
        Iterator it = calendarItemsByDate.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List> pair = (Map.Entry<String, List>) it.next();

            for (CalendarItem calendarItem : (List<CalendarItem>) pair.getValue()) {
                foundDates.add(calendarItem.calendarDate);
            }
        }
        // Dates with events are marked in the calendar
        for (String date : foundDates) {
            // Each date string must be in yyyy-MM-dd form to be parsed.
            caldroidFragment.setBackgroundDrawableForDateTime(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorAccent)),
                    CalendarHelper.getDateTimeFromString(date, "yyyy-MM-dd"));
        }
        caldroidFragment.refreshView();
    }

    // Key of the month shown in the calendar, formatted as year-MM
    public String getSelectedDateKey() {
        // For example, month 3 becomes "03" after the year because %02d pads single digits, while
        // months 10 to 12 are unchanged.
        return caldroidFragment.getYear() + "-" + String.format("%02d", caldroidFragment.getMonth());
    }

    public class CalendarMainAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            String dateKey = getSelectedDateKey();
            // A month with no entry in the map shows an empty list.
            if (calendarItemsByDate.containsKey(dateKey)) {
                return calendarItemsByDate.get(dateKey).size();
            } else {
                return 0;
            }
        }

        /**
         * Returns the position itself and getItemId returns zero, because getView reads rows
         * straight from the map.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated, and they store their two text views in a ViewHolder tag
            // that recycled rows reuse.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_calendar, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.eventText = (TextView) convertView.findViewById(android.R.id.text1);
                holder.dateText = (TextView) convertView.findViewById(R.id.calendarDate);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Assumes the current key is present, which holds whenever getCount returned a
            // non-zero count for the same key and map.
            CalendarItem data = calendarItemsByDate.get(getSelectedDateKey()).get(position);

            holder.eventText.setText(data.calendarEvent);
            holder.dateText.setText(data.calendarDate);

            return convertView;
        }
    }

    /**
     * Caches a row's event and date views so that getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
        TextView eventText;
        TextView dateText;
    }
}
