/*
 * Shows a table of the selected student's check-in and check-out times for one month, moved back
 * and forth by the prev and next buttons. monthOffset counts months from the current one.
 * updateMonthLabel and loadRecords each derive the same month from it. Selecting a student sets
 * selectedId and loads records. Each load replaces the records list on the UI thread, and
 * renderRecords then redraws the whole table from a header row. The progress indicator is shown
 * before a load and hidden by its callbacks.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseRecordsFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CheckInRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CheckInRecordsFragment extends BaseRecordsFragment implements View.OnClickListener {
    private TableLayout tableLayout;
	private Button prevButton;
	private Button nextButton;
	private TextView monthText;

	/**
	 * User ID of the student whose records load; it keeps its earlier value, 0 at first, when the
	 * selection is -1.
	 */
	private int selectedId;
	/**
	 * Set together with the label, for example "03" and the year for March; a two-digit month
	 * comes from %02d.
	 */
	private String monthParam;
	private String yearParam;
	private List<CheckInRecords> records;

	/**
	 * Months relative to the current month: 0 is this month, -1 last month, 1 next month.
	 */
	private int monthOffset = 0;

	public CheckInRecordsFragment()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		View fragement = inflater.inflate(R.layout.fragment_attendance, container, false);
		return fragement;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tableLayout = (TableLayout) view.findViewById(R.id.tableLayout);
		prevButton = (Button) view.findViewById(R.id.prevButton);
		prevButton.setOnClickListener(this);
		nextButton = (Button) view.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this);
		monthText = (TextView) view.findViewById(R.id.monthText);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateMonthLabel();

		// The label is set first, and progress stays visible until a load callback hides it.
		showProgress();
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(R.string.menu_attendance_record);
	}

	@Override
	public void onStudentSelected(int position) {
		// -1 is not a list position, so the previous selectedId is kept; the load still runs.
		if(position!=-1){
			selectedId=userIds.get(position);
		}
		loadRecords();
	}

    public void updateMonthLabel() {
		// Starts from today's date on every call, so with an offset of -2 in February the result
		// is December of the previous year, monthParam "12", and a label of "Dec" plus that year.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, monthOffset);
		monthParam=String.format("%02d",cal.get(Calendar.MONTH)+1);
		yearParam=Integer.toString(cal.get(Calendar.YEAR));
		monthText.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT,Locale.US) + " " + yearParam);
    }

    public void loadRecords(){
		// The month is recomputed from monthOffset in the same way as updateMonthLabel, so the
		// request matches the label shown.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, monthOffset);
		AppManager.fetchCheckInRecords(selectedId, cal, new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception e) {
                hideProgress();
				// The table no longer shows another month's rows under this month's label.
				runOnUiThread(new Runnable() {
					public void run() {
						records=new ArrayList<>();
						renderRecords();
					}
				});
				// The dialog follows the queued clearing of the table, so the empty table and the
				// error appear together.
				UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

			@Override
			public void onResult(JsonElement data) {
				// Records are replaced wholesale, on the UI thread once built (two loads may be under
				// way at once); null data leaves only the header row.
				final List<CheckInRecords> loaded=new ArrayList<>();
				if (data != null) {
					// data must be a JSON array of objects, each mapped to one CheckInRecords; an
					// empty array leaves only the header row.
					JsonArray array = data.getAsJsonArray();
					if (array.size() > 0) {
						for (int i=0;i<array.size();i++) {
							JsonObject object=array.get(i).getAsJsonObject();
							CheckInRecords record= APIHttpClient.parseObject(object,
									CheckInRecords.class);
							loaded.add(record);
						}
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						records=loaded;
						renderRecords();
					}
				});
				// Progress is hidden whether or not any rows arrived.
				hideProgress();
			}
		});
	}

	public void renderRecords(){
		runOnUiThread(new Runnable() {
			public void run() {
				// The table is rebuilt from nothing: all rows are removed, then the header is
				// added, then one row per record in the order received.
				tableLayout.removeAllViews();
				addRecordRow(getString(R.string.attendance_record_date),
						getString(R.string.attendance_go_to_school_time),
						getString(R.string.attendance_leave_school_time));
				for(CheckInRecords record:records){
					addRecordRow(record.checkInDate,record.checkInTime,record.checkOutTime);
					hideProgress();
				}
			}
		});
	}

	/**
	 * Builds one row of three centred 16dp cells for date, arrival and leave time; it adds views
	 * to tableLayout, so callers run it on the UI thread.
	 */
	public void addRecordRow(String date,String arrivalTime,String leaveTime){
		TableRow tableRow = new TableRow(getActivity());
		tableRow.setPadding(10,10,10,10);

		TextView dateTextView = new TextView(getActivity());
		dateTextView.setText(date);
		dateTextView.setGravity(Gravity.CENTER);
		dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		TextView arrivalTextView = new TextView(getActivity());
		arrivalTextView.setText(arrivalTime);
		arrivalTextView.setGravity(Gravity.CENTER);
		arrivalTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		TextView leaveTextView = new TextView(getActivity());
		leaveTextView.setText(leaveTime);
		leaveTextView.setGravity(Gravity.CENTER);
		leaveTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		tableRow.addView(dateTextView);
		tableRow.addView(arrivalTextView);
		tableRow.addView(leaveTextView);

        TableLayout.LayoutParams tableRowParam = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        tableLayout.addView(tableRow, tableRowParam);
	}

	@Override
	public void onClick(View v) {
		// Both buttons follow the same order: move the offset, relabel, show progress, then load,
		// so the label already names the target month while its rows load.
		if (v.getId() == R.id.prevButton) {
			monthOffset--;
			updateMonthLabel();
			showProgress();
			loadRecords();
		} else if (v.getId() == R.id.nextButton) {
			monthOffset++;
			updateMonthLabel();
			showProgress();
			loadRecords();
		}
	}
}
