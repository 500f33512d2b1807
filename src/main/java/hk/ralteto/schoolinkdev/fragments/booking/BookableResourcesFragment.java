/*
 * Lets the user choose one resource per date for a booking request and then submit it. When the
 * activity is created, it takes the request form from the arguments or the saved state, asks the
 * server for the bookable dates, and parses them into bookableDates. It then builds, on the UI
 * thread, a multi-value form section with one picker row per date. Dates without resources become
 * disabled, non-required rows, and the confirm menu item appears only when some date not booked
 * before has resources. Confirming validates the required rows, asks the user again, and posts the
 * form JSON with each enabled row's date tag mapped to its chosen resource ID.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.booking.BookableDates;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookableResourcesFragment extends BaseFormFragment implements
	MultiValueListener {

    /**
     * Holds the per-date rows; submitBooking reads them back from here, so it must be set by
     * initDescriptor before a submit.
     */
    private SectionDescriptor selectedDatesSection;

    /**
     * Dates from the latest server response, in server order; initDescriptor makes one row per
     * entry in this order.
     */
    private List<BookableDates> bookableDates;

    /**
     * Request parameters, sent as JSON both to fetch dates and to create the booking; while null,
     * nothing is fetched and no form is built.
     */
    protected BookingRequestForm form;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// The fragment must be given arguments. Saved state is read afterwards, so a restored form
	// replaces the one from the arguments.
	if (getArguments().containsKey("form")) {
	    form = (BookingRequestForm) getArguments().getSerializable(
		    "form");
	}
	if (savedInstanceState != null) {
	    form = (BookingRequestForm) savedInstanceState
		    .getSerializable("form");
	}

	// With no form from either source, the screen stays without rows or a menu.
	if (this.form != null) {
	    showProgress(false);
	    // Created before the request starts, and onResult clears it first, so only the latest
	    // response's dates remain.
	    bookableDates = new ArrayList<BookableDates>();
	    BookingManager.getBookableDates(form.toJson(), new AppManager.GetJsonCallback() {

		@Override
		public void onResult(JsonElement json) {
		    hideProgress();
		    bookableDates.clear();
		    // The response must be a JSON array whose elements are objects, each parsed into one
		    // BookableDates.
		    JsonArray json_array = json.getAsJsonArray();
		    for (int i = 0; i < json_array.size(); i++) {
			BookableDates b = APIHttpClient.parseObject(json_array.get(i).getAsJsonObject(),
				BookableDates.class);
			bookableDates.add(b);
		    }

		    // initDescriptor builds views and the FormManager, so it is posted to the UI thread
		    // rather than run in the network callback.
		    runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    initDescriptor();
			}
		    });
		}

		@Override
		public void onError(Exception e) {
		    hideProgress();
		}
	    });
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Saved so that onActivityCreated can restore the same request after recreation.
	outState.putSerializable("form", this.form);
    }

    @Override
    public void onResume() {
	super.onResume();
	setTitle(R.string.booking_confirm_booking);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	super.onCreateOptionsMenu(menu, inflater);
	// Reuses the booking menu and retitles its single action button as the confirm action.
	inflater.inflate(R.menu.booking, menu);
	MenuItem confirmButton = menu.findItem(R.id.actionButton);
	confirmButton.setTitle(R.string.booking_confirm);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// The click is reported as handled even when validation fails; the failure is shown by the
	// dialog in validateSelection.
	if (item.getItemId() == R.id.actionButton) {
	    if (validateSelection()) {
		submitBooking();
	    }
	    return true;
	} else {
	    return super.onOptionsItemSelected(item);
	}
    }

    @Override
    public HashMap<String, Object> buildCellConfig() {
	HashMap<String, Object> cellConfig = super.buildCellConfig();
	// Registers this fragment for multi-value events, which is how onDeleteButtonClicked gets
	// called for the rows.
	cellConfig.put("FORM_MULTI_VALUE_LISTENER", this);
	cellConfig.put("FORM_COLOR_LABEL", Color.BLACK);
	cellConfig.put("FORM_COLOR_LABEL_DISABLED", Color.WHITE);
	return cellConfig;
    }

    @Override
    public void onDeleteButtonClicked(RowDescriptor row, Runnable action) {
	// A row with no value is removed at once; otherwise the user confirms through a dialog naming
	// the row's tag, and the delete runs only on confirm.
	if (row.getValue() == null) {
	    action.run();
	} else {
	    UIHelpers.showConfirmDialog(getActivity(),
		    getString(R.string.confirm_delete_title),
		    String.format(getString(R.string.confirm_delete_message_parameter),
			    row.getTag()), action);
	}
    }

    @Override
    public void initDescriptor() {
	// The base descriptor is created first; the dates section is appended to it here, and nothing
	// else is set up until all rows exist.
	super.initDescriptor();

	selectedDatesSection = SectionDescriptor.newInstance(
		"selectedDates", getString(R.string.booking_selected_dates));
	selectedDatesSection.setMultivalueSection(true);
	// No add button: the rows come only from the server's dates.
	selectedDatesSection.setCanAddValue(false);
	formDescriptor.addSection(selectedDatesSection);

	// anyAvailable becomes false as soon as any date has bookedBefore set. allAvailable becomes
	// false as soon as any date without bookedBefore has at least one resource. Example: date A
	// booked before, date B unbooked with 2 resources gives false and false, so the dialog shows
	// and the menu is enabled.
	boolean anyAvailable = true;
	boolean allAvailable = true;

	for (int i = 0; i < bookableDates.size(); i++) {
	    final BookableDates date = bookableDates.get(i);

	    if (date.bookedBefore) {
		anyAvailable = false;
	    } else {
		if (date.availableResources.size() > 0) {
		    allAvailable = false;
		}
	    }
	}
	for (int i = 0; i < bookableDates.size(); i++) {
	    final BookableDates date = bookableDates.get(i);
	    // The calendar date is the row's tag, initial title and default value; the tag later
	    // becomes the JSON key and appears in error and delete messages.
	    RowDescriptor row = RowDescriptor.newInstance(date.calendarDate,
		    "selectorPickerDialog", date.calendarDate);
	    // The picker is fed the captured date's own resource list, so each row offers only that
	    // date's resources.
	    DataSource ds = new DataSource() {
		@Override
		public void loadData(DataSourceListener listener) {
		    listener.onDataSourceLoaded(date.availableResources);
		}
	    };
	    row.setDataSource(ds);
	    // Each row gets its own config copy so that its background colour does not leak into the
	    // other rows.
	    HashMap<String, Object> cellConfig = buildCellConfig();
	    cellConfig.put("BACKGROUND_COLOR", Color.WHITE);

	    // A date with no resources cannot be picked: the row is disabled and not required, so
	    // validation passes it and submitBooking skips it. It gets a translucent red background.
	    if (date.availableResources.size() == 0) {
		row.setRequired(false);
		row.setDisabled(true);
		if (date.bookedBefore) {
		    row.setTitle(String.format("%s (%s) \n%s",
			    date.calendarDateDisplay(),
			    date.bookedPerson,
			    getString(R.string.booking_booked)));
		} else {
		    row.setTitle(String.format("%s\n%s",
			    date.calendarDateDisplay(),
			    getString(R.string.booking_not_bookable)));
		}
		cellConfig.put("BACKGROUND_COLOR", 0x99FF0000);
	    } else {
		row.setRequired(true);

		// A form.resourceID of -1 gives the "press to select" title; any other value gives either
		// the available title or the earlier booker's name.
		if (form.resourceID != -1) {
		    if (!date.bookedBefore) {
			row.setTitle(String.format("%s\n%s",
				date.calendarDateDisplay(),
				getString(R.string.booking_available)));
		    } else {
			row.setTitle(String.format("%s (%s) \n%s",
				date.calendarDateDisplay(),
				date.bookedPerson,
				getString(R.string.booking_booked)));
			// A date booked before that still has resources stays enabled and required but gets a
			// translucent amber background.
			cellConfig.put("BACKGROUND_COLOR",
				0x99F7DD89);
		    }
		} else {
		    row.setTitle(String.format("%s\n%s",
			    date.calendarDateDisplay(),
			    getString(R.string.booking_press_to_select)));
		}
		// The first resource is preselected, so a selectable row starts out valid and holds a
		// BookingResources value.
		row.setValue(new Value<BookingResources>(
			date.availableResources.get(0)));
	    }
	    selectedDatesSection.addRow(row, cellConfig);
	}
	// The FormManager is created only after every row is added, and it attaches the descriptor to
	// the list view.
	formManager = new FormManager();
	formManager.setup(formDescriptor, formListView, getActivity());

	// Shown once per build whenever at least one date was booked before.
	if (!anyAvailable) {
	    UIHelpers.showMessageDialog(getActivity(),
		    R.string.booking_not_all_avail_title,
		    R.string.booking_not_all_avail_message,
		    null);
	}

	if (!allAvailable) {
	    // The options menu, and with it the confirm button, appears only if some date not booked
	    // before has resources.
	    setHasOptionsMenu(true);
	}

    }

    public boolean validateSelection() {
	// Only the first error is shown, with its row tag (the date) put into the message; submission
	// waits until it is resolved.
	List<RowValidationError> validationErrors = formDescriptor
		.getFormValidation(getActivity()).getRowValidationErrors();
	if (validationErrors.size() > 0) {
	    RowDescriptor firstError = validationErrors.get(0)
		    .getRowDescriptor();
	    UIHelpers.showMessageDialog(getActivity(),
		    getString(R.string.error_title),
		    String.format(getString(R.string.booking_error_select_resource),
			    firstError.getTag()),
		    null);
	    return false;
	}
	return true;
    }

    public void submitBooking() {
	UIHelpers.showConfirmDialog(getActivity(),
		R.string.booking_confirm,
		R.string.booking_confirm_message,
		new Runnable() {
		    @Override
		    public void run() {
			// This runs only after the user confirms the dialog.
			showProgress(false);
			JsonObject selectionsJson = new JsonObject();

			for (RowDescriptor row : selectedDatesSection
				.getRows()) {
			    // Disabled rows hold no value and are left out. With two enabled rows, the result
			    // is an object with two date keys, each mapped to an object with one resourceID.
			    if (row.getDisabled()) {
				continue;
			    }
			    BookingResources res = (BookingResources)
				    row.getValue().getValue();
			    JsonObject child = new JsonObject();
			    child.addProperty("resourceID", res.resourceID);

			    selectionsJson.add(
				    row.getTag(),
				    child);
			}
			// The booking request carries the original form JSON plus the selections serialized as
			// a string.
			BookingManager.createBooking(form.toJson(),
				selectionsJson.toString(),
				new AppManager.GetJsonCallback() {
				    @Override
				    public void onError(Exception e) {
					hideProgress();
					UIHelpers.showMessageDialog(getActivity(),
						R.string.booking_failed,
						R.string.booking_failed_message,
						null);
				    }

				    @Override
				    public void onResult(JsonElement json) {
					hideProgress();
					// A null body and a false "success" show the same dialog as onError.
					if (json != null) {
					    JsonObject j = json.getAsJsonObject();
					    // A body whose "success" is true must also carry a "data" object with an
					    // integer "resultCode".
					    if (j.get("success").getAsBoolean()) {
						JsonObject data = j.get("data").getAsJsonObject();
						int resultCode = data.get("resultCode")
							.getAsInt();
						// Code 0 shows the success message and any other code shows the pending
						// message. Both return to BookingMainFragment after the dialog is
						// dismissed.
						if (resultCode == 0) {
						    UIHelpers.showMessageDialog(getActivity(),
							    R.string.booking_success,
							    R.string.booking_success_message,
							    new Runnable() {
								@Override
								public void run() {
								    switchFragment(new BookingMainFragment());
								}
							    });
						} else {
						    UIHelpers.showMessageDialog(getActivity(),
							    R.string.booking_success,
							    R.string.booking_pending_message,
							    new Runnable() {
								@Override
								public void run() {
								    switchFragment(new BookingMainFragment());
								}
							    });
						}
					    } else {
						UIHelpers.showMessageDialog(getActivity(),
							R.string.booking_failed,
							R.string.booking_failed_message,
							null);
					    }
					} else {
					    UIHelpers.showMessageDialog(getActivity(),
						    R.string.booking_failed,
						    R.string.booking_failed_message,
						    null);
					}
				    }
				});
		    }
		});
    }
}
