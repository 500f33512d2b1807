/*
 * Lets the user send an emergency report: they pick a floor, a location on that floor and a
 * situation, and the action button submits them. onActivityCreated fetches floors and situations
 * over the network. Only when they arrive does initDescriptor build the floor and situation rows
 * on the UI thread, so those data sources never see unloaded lists. Choosing a floor triggers
 * onFloorChanged, which drops any old location row, fetches that floor's locations and inserts a
 * new location row between floor and situation. Submitting reads the location and situation form
 * values and posts them with the default user's ID.
 */
package hk.ralteto.schoolinkdev.fragments.emergency;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.EmergencyManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.emergency.EmergencyFloorType;
import hk.ralteto.schoolinkdev.models.emergency.EmergencyLocationType;
import hk.ralteto.schoolinkdev.models.emergency.EmergencySituationType;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SendEmergencyFragment extends BaseFormFragment
        implements OnFormRowClickListener, OnFormRowValueChangedListener {

	private SectionDescriptor section;
	private RowDescriptor floorRow;
	/**
	 * Null before any floor is picked and while a newly picked floor's locations are still
	 * loading.
	 */
	private RowDescriptor locationRow;
	private RowDescriptor situationRow;
	AppUser user;
	/**
	 * Filled by loadFormData and read by the floor and situation pickers' data sources when they
	 * open.
	 */
	private List<EmergencyFloorType> floors;
	private List<EmergencySituationType> situations;
	/**
	 * Replaced on every floor change; the location picker's data source reads whatever list is
	 * here when it opens.
	 */
	private List<EmergencyLocationType> locations;

	public boolean isSubmitting = false;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		user = AppUser.getDefaultUser();

		loadFormData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.emergency, menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.menu_emergency);

		// The options menu with the submit button is enabled only while the fragment is resumed,
		// because onPause turns it off again.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		setHasOptionsMenu(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.actionButton) {
			Map<String, Object> formValues = formDescriptor.getFormValues();
			try {
				// A missing location or situation makes get return null, and the method call then
				// throws a NullPointerException, which is caught below to show the blank-field
				// dialog. For example, picking a floor but no location leads to that dialog.
				int locationID = ((EmergencyLocationType) formValues.get("location")).getLocationID();
				int situationID = ((EmergencySituationType) formValues.get("situation")).getSituationID();
				// The integer userID becomes a String by concatenation with an empty string.
				sendEmergency(user.userID + "", locationID, situationID);
			} catch (NullPointerException e1) {
				showNullBlockDialog();
			}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void initDescriptor() {
		super.initDescriptor();
		System.out.println("it works");
		section = SectionDescriptor.newInstance("emergency", getString(R.string.menu_emergency));
		formDescriptor.addSection(section);

		// Floor
		floorRow = RowDescriptor.newInstance("floor", "selectorPickerDialog",
		        getString(R.string.emergency_location), getValue("floor"));
		floorRow.setDataSource(new DataSource<EmergencyFloorType>() {
			@Override
			public void loadData(DataSourceListener listener) {
				listener.onDataSourceLoaded(floors);
			}
		});
		floorRow.setRequired(true);
		section.addRow(floorRow);

		// Situation
		situationRow = RowDescriptor.newInstance("situation", "selectorPickerDialog",
		        getString(R.string.emergency_situation), getValue("situation"));
		situationRow.setDataSource(new DataSource<EmergencySituationType>() {
			@Override
			public void loadData(DataSourceListener listener) {
				listener.onDataSourceLoaded(situations);
			}
		});
		situationRow.setRequired(true);
		section.addRow(situationRow);


		formManager = new FormManager();
		// The form manager is created only after the rows have been added, and it binds them to
		// formListView.
		formManager.setup(formDescriptor, formListView, getActivity(), false);
		formManager.setOnFormRowClickListener(this);
		formManager.setOnFormRowValueChangedListener(this);
	}

	@Override
	public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
		String rowTag = rowDescriptor.getTag();

		// Location values are not stored through setValue, so a rebuilt location row starts from
		// whatever getValue returns for "location".
		if (rowTag.equals("location"))
			return;

		setValue(rowTag, newValue);

		// Only a floor change reloads locations; a situation change is just stored.
		if (rowTag.equals("floor")) {
			onFloorChanged(rowDescriptor, newValue);
		}

	}

	@Override
	public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
	}


	public void onFloorChanged(final RowDescriptor rowDescriptor, Value<?> newValue) {
		// Remove classroom row
		if (locationRow != null) {
			// The previous floor's location row is blanked and removed before the new floor's
			// locations are requested.
			locationRow.setValue(new Value<String>(""));
			section.removeRow(locationRow);
			locationRow = null;
		}

		Map<String, Object> formValues = formDescriptor.getFormValues();
		EmergencyFloorType f = (EmergencyFloorType) formValues.get("floor");
		// The callback parses the locations where it runs and adds the row inside runOnUiThread,
		// so form changes happen on the UI thread.
		EmergencyManager.getEmergencyLocations(f.getFloorID(), new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception e) {
				UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
			}

			@Override
			public void onResult(JsonElement json) {
				JsonArray jsonArray = json.getAsJsonArray();
				locations = new ArrayList<EmergencyLocationType>();
				for (int i = 0; i < jsonArray.size(); i++) {
					EmergencyLocationType t =
					        APIHttpClient.parseObject(jsonArray.get(i).getAsJsonObject(), EmergencyLocationType.class);
					locations.add(t);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Init ClasseRow
						locationRow =
						        RowDescriptor.newInstance("location", "selectorPickerDialog",
						                getString(R.string.emergency_classroom), getValue("location"));
	
						locationRow.setDataSource(new DataSource<EmergencySituationType>() {
							@Override
							public void loadData(DataSourceListener listener) {
								listener.onDataSourceLoaded(locations);
							}
						});
	
						locationRow.setRequired(true);
						// Index 1 places the location row after floor (index 0) and before
						// situation, which moves to index 2.
						section.addRow(locationRow, 1);
					}
				});
			}
		});



	}

	public void loadFormData() {
		showProgress();
		// The progress indicator stays up until the response has been parsed and the form built,
		// or until an error hides it and shows a network dialog.
		EmergencyManager.getEmergencyFloorsSituations(user.userID, new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception e) {
				hideProgress();
				UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
			}

			@Override
			public void onResult(JsonElement json) {
				System.out.println(json);
				floors = new ArrayList<EmergencyFloorType>();
				situations = new ArrayList<EmergencySituationType>();
				// For floors
				JsonArray jsonArray = json.getAsJsonObject().get("floors").getAsJsonArray();
	
				// The response is an object holding "floors" and "situations" arrays, and each
				// element is parsed into its model type.
				for (int i = 0; i < jsonArray.size(); i++) {
					EmergencyFloorType t =
					        APIHttpClient.parseObject(jsonArray.get(i).getAsJsonObject(), EmergencyFloorType.class);
					floors.add(t);
				}
	
				// For situations
				jsonArray = json.getAsJsonObject().get("situations").getAsJsonArray();
	
				for (int i = 0; i < jsonArray.size(); i++) {
					EmergencySituationType s =
					        APIHttpClient.parseObject(jsonArray.get(i).getAsJsonObject(), EmergencySituationType.class);
					situations.add(s);
				}
	
				runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						initDescriptor();
						hideProgress();
						
					}
				});

				
			}
		});
	}

	public void sendEmergency(String userID, int locationID, int situationID) {
		EmergencyManager.insertEmergencyRecord(userID, locationID, situationID,
		        new AppManager.GetJsonCallback() {

			        @Override
			        public void onError(Exception e) {
				        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
			        }

			        @Override
			        public void onResult(JsonElement json) {
				        Log.v("SchooLinkLog", "" + json);
				        // Only a response whose "data" field is true shows the success message,
				        // and closing it switches to MainFragment; a false value shows no dialog.
				        if(json.getAsJsonObject().get("data").getAsBoolean()){
				        	UIHelpers.showMessageDialog(getActivity(), R.string.menu_emergency, R.string.emergency_sending_successful,new Runnable() {
								@Override
								public void run() {
									switchFragment(new MainFragment());
									
								}
							});
				        }
			        }

		        });
	}
	public void showNullBlockDialog(){
		// Shown when location or situation is missing; its callback does nothing, so the user
		// stays on the form.
		UIHelpers.showMessageDialog(getActivity(), R.string.menu_emergency, R.string.emergency_have_null_block,new Runnable() {
			@Override
			public void run() {
				
			}
		});
	}
}
