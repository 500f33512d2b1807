/*
 * Builds a booking request form on screen with the qmbform descriptor library and hands the
 * finished request to the next screen. On first creation it loads semesters, then timetable days,
 * then resource types, in a chain of network calls, and only then builds the descriptor. Picking a
 * resource type rebuilds the resource, destination, time type, time or period rows and the
 * recurring section. Picking a resource updates the footer, the first bookable date and the
 * consecutive section. Every value change is cached by tag, so rows rebuilt later restore earlier
 * choices. The action button validates the form, packs the values into a BookingRequestForm and
 * pushes BookableResourcesFragment.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.DateHelper;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingPeriods;
import hk.ralteto.schoolinkdev.models.booking.BookingRecurringRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingResourceTypes;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;
import hk.ralteto.schoolinkdev.models.booking.BookingSemesters;
import hk.ralteto.schoolinkdev.models.booking.BookingTimetableDays;
import hk.ralteto.schoolinkdev.models.booking.NumberOption;
import hk.ralteto.schoolinkdev.models.booking.StringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.joda.time.DateTime;

/**
 * Acts as its own form listener for row clicks, row additions and removals, and value changes. It
 * is also the multi-value listener that buildCellConfig registers with the cells, which is how
 * onDeleteButtonClicked is reached.
 */
public class BookingNewRequestFragment extends BaseFormFragment implements
        OnFormRowClickListener, OnFormRowChangeListener, OnFormRowValueChangedListener, MultiValueListener {


    /**
     * Created once in onActivityCreated and refilled with clear and add, so the data source
     * closure in initDescriptor always hands out the current contents of this same list.
     */
    private ArrayList<BookingResourceTypes> resourceTypes;
    /**
     * Rebuilt on each resource type fetch. Index 0 is always a synthetic "any" entry with
     * resourceID -1, and the server rows follow it.
     */
    private ArrayList<BookingResources> resources;
    private ArrayList<BookingTimetableDays> timetableDays;
    /**
     * A non-null value means the lookup data is already loaded, and onActivityCreated then skips
     * the network chain. Its endDate caps every date picker through buildCellConfig, so it must be
     * set before any descriptor is built.
     */
    private BookingSemesters semesters;

    private SectionDescriptor generalSection;
    /**
     * Each of the nullable row and section fields below is null exactly when that row or section
     * is not in the form. Every teardown removes the item and then nulls the field, and the later
     * checks rely on this.
     */
    private RowDescriptor resourceRow;
    private RowDescriptor destinationRow;
    private RowDescriptor purposeRow;
    private RowDescriptor remarksRow;

    private SectionDescriptor dateSection;
    private RowDescriptor calendarDateRow;
    private RowDescriptor timeTypeRow;
    /**
     * Only one pair is in use at a time: the start and end period rows for booking by period, or
     * the start and end time rows for booking by time. clearTimeRows drops whichever pair exists.
     */
    private RowDescriptor startPeriodRow;
    private RowDescriptor endPeriodRow;
    private RowDescriptor startTimeRow;
    private RowDescriptor endTimeRow;

    private SectionDescriptor recurringSection;
    private RowDescriptor isRecurringRow;
    /**
     * Non-null only while the recurring switch is on. validateForm uses its presence to decide
     * whether at least one weekday must be checked.
     */
    private SectionDescriptor weekDaysSection;
    private RowDescriptor repeatUntilRow;
    private RowDescriptor repeatEndDateRow;

    private SectionDescriptor consecutiveSection;
    private RowDescriptor consecutiveRow;
    private RowDescriptor consecutiveDaysRow;

    /**
     * Each name serves as the tag, the title and the cache key of a weekday checkbox row. The same
     * names are also the strings joined into weekDayTypes on submit.
     */
    private List<String> weekDayNames = DateHelper.getWeekDays();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When semesters survived from an earlier creation, the form is rebuilt directly from the
        // loaded lists without going back to the network.
        if(semesters != null){
            initDescriptor();
        }else{
            showProgress(false);
            // The lists are created before any request goes out, so the callbacks and the data
            // source closures always have a list to fill or read.
            resourceTypes = new ArrayList<>();
            resources = new ArrayList<>();
            timetableDays = new ArrayList<>();
            // The order matters. Semesters are fetched first because buildCellConfig reads
            // semesters.endDate while the descriptor is built, and loadResourceTypes, which ends
            // in initDescriptor, runs only after the timetable days succeed.
            BookingManager.getSemesters(new AppManager.GetJsonCallback() {
                @Override
                public void onResult(JsonElement json) {
                    semesters = APIHttpClient.parseObject(json.getAsJsonObject(), BookingSemesters.class);
                    BookingManager.getTimetableDays(new AppManager.GetJsonCallback() {
                        @Override
                        public void onResult(JsonElement json) {
                            // Cleared first so a repeated load replaces the old entries instead of
                            // appending duplicates.
                            timetableDays.clear();
                            JsonArray array = json.getAsJsonArray();
                            for(int i = 0; i < array.size(); i++){
                                BookingTimetableDays item = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingTimetableDays.class);
                                timetableDays.add(item);
                            }
                            loadResourceTypes();
                        }

                        @Override
                        public void onError(Exception e) {
                            // Any failure stops the chain here with a dialog. No descriptor is
                            // built, so the form stays empty.
                            hideProgress();
                            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    hideProgress();
                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The options menu is turned on only while the fragment is resumed and turned off again in
        // onPause.
        setTitle(R.string.booking_menu_new_request);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.booking, menu);

        MenuItem item = menu.findItem(R.id.actionButton);
        // Reuses the shared booking menu but relabels its single action button as the "next" step.
        item.setTitle(R.string.booking_next);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.actionButton){
            // Submission happens only after validation passes. The event is consumed either way,
            // so a failed validation does not fall through to super.
            if(validateForm()){
                submitForm();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public HashMap<String, Object> buildCellConfig() {
        // Starts from the base configuration, then limits date pickers to today through the
        // semester end date, parsed as "yyyy-MM-dd". Time pickers step in 1-hour and 5-minute
        // units. Registering this fragment as the multi-value listener routes delete taps to
        // onDeleteButtonClicked.
        HashMap<String, Object> config = super.buildCellConfig();
        config.put("FORM_DATE_PICKER_MIN_DATE", new Date());
        config.put("FORM_DATE_PICKER_MAX_DATE", DateTimeHelper.getFormattedDateTime(semesters.endDate, "yyyy-MM-dd").toDate());
        config.put("FORM_TIME_PICKER_HOUR_INTERVAL", 1);
        config.put("FORM_TIME_PICKER_MINUTE_INTERVAL", 5);
        config.put("FORM_MULTI_VALUE_LISTENER", this);
        return config;
    }

    /**
     * -- [ Row Events ] --
     */

    @Override
    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
    }

    @Override
    public void onRowAdded(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
        // Scrolls only when a weekday row is added to the weekday section, so those rows come into
        // view.
        if(sectionDescriptor.getTag().equals("recurringWeekDays")){
            this.scrollToBottom();
        }
    }

    @Override
    public void onRowRemoved(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
        // Drops the cached value of a removed row, so the value is not replayed later. For
        // example, removing resourceRow on a resource type change also forgets resourceID.
        String tag = rowDescriptor.getTag();
        if(this.hasValue(tag)){
            formValues.remove(tag);
        }
    }


    @Override
    public void onRowChanged(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
        // Only the recurring switch triggers a scroll, because turning it on adds rows and a
        // section below it.
        if(rowDescriptor.getTag().equals("isRecurring")){
            this.scrollToBottom();
        }
    }

    @Override
    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
        String tag = rowDescriptor.getTag();
        // The value is cached before dispatch, so handlers that read getValue, such as
        // updateTimeRows reading resourceTypeID, already see the new choice.
        this.setValue(tag, newValue);
        if(tag.equals("resourceTypeID")){
            onResourceTypeSelected(rowDescriptor, newValue);
        }else if(tag.equals("resourceID")){
            onResourceSelected(rowDescriptor, newValue);
        }else if(tag.equals("calendarDate")){
            // A new calendar date and a new time type both need the time rows rebuilt. For booking
            // by period, a new date means fetching periods again.
            updateTimeRows(rowDescriptor, newValue);
        }else if(tag.equals("timeType")){
            updateTimeRows(rowDescriptor, newValue);
        }else if(tag.equals("isRecurring")){
            onRecurringChanged(rowDescriptor, newValue);
        }else if(tag.equals("isConsecutive")){
            onConsecutiveChanged(rowDescriptor, newValue);
        }else if(tag.equals("repeatUntil")){
            onRepeatUntilChanged(rowDescriptor, newValue);
        }
    }

    @Override
    public void onDeleteButtonClicked(RowDescriptor rowDescriptor, Runnable runnable) {
        // A row with no value is removed at once by running the runnable. Otherwise the runnable
        // is handed to a confirm dialog, and the message shows the value, which is cast to String.
        if(rowDescriptor.getValue() == null){
            // Empty row: delete without confirmation
            runnable.run();
        }else{
            UIHelpers.showConfirmDialog(getActivity(),
                    getString(R.string.confirm_delete_title),
                    String.format(getString(R.string.confirm_delete_message_parameter), (String) rowDescriptor.getValue().getValue()),
                    runnable);
        }
    }

    /**
     * -- [ Descriptor ] --
     */

    public void loadResourceTypes(){
        // Loads the resource types available to the default user's ID. This is the last step of
        // the chain started in onActivityCreated.
        BookingManager.getResourceTypes(AppUser.getDefaultUser().userID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement json) {
                // Cleared before parsing, so reloading the types replaces the shared list's
                // contents.
                resourceTypes.clear();
                JsonArray array = json.getAsJsonArray();
                for(int i = 0; i < array.size(); i++){
                    BookingResourceTypes resourceType = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingResourceTypes.class);
                    resourceTypes.add(resourceType);
                }
                hideProgress();

                // Parsing happens in the callback, but initDescriptor is posted to the UI thread
                // because it builds the form and attaches it to the list view.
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
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }
        });
    }

    @Override
    public void initDescriptor(){
        // The base setup runs first, and then the general and date sections are added to its
        // formDescriptor.
        super.initDescriptor();

        // [ General Section ]
        generalSection = SectionDescriptor.newInstance(
                "general",
                getString(R.string.booking_general_information)
        );
        formDescriptor.addSection(generalSection);

        // The cached value of the row is restored if present. Its data source returns the shared
        // resourceTypes list each time the picker opens.
        RowDescriptor resourceTypeRow = RowDescriptor.newInstance(
                "resourceTypeID",
                "selectorPickerDialog",
                getString(R.string.booking_resource_type),
                getValue("resourceTypeID")
        );
        resourceTypeRow.setDataSource(new DataSource<BookingResourceTypes>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(resourceTypes);
            }
        });
        resourceTypeRow.setRequired(true);
        generalSection.addRow(resourceTypeRow);

        purposeRow = RowDescriptor.newInstance(
                "bookingPurpose",
                "textInline",
                getString(R.string.booking_purpose),
                getValue("bookingPurpose")
        );
        generalSection.addRow(purposeRow);

        remarksRow = RowDescriptor.newInstance(
                "remarks",
                "textViewInline",
                getString(R.string.booking_remarks),
                getValue("remarks")
        );
        generalSection.addRow(remarksRow);


        // [ Date Section ]
        dateSection = SectionDescriptor.newInstance(
                "datetime",
                getString(R.string.booking_date_settings)
        );
        formDescriptor.addSection(dateSection);

        // Defaults to today unless a date is cached. The next updateFirstBookableDate(null) call
        // resets the value to today in either case.
        calendarDateRow = RowDescriptor.newInstance(
                "calendarDate",
                "date",
                getString(R.string.booking_calendar_date),
                hasValue("calendarDate") ? getValue("calendarDate") : new Value<Date>(new Date())
        );
        calendarDateRow.setRequired(true);
        // With no resource chosen yet, the date picker minimum is today and the maximum is the
        // semester end.
        updateFirstBookableDate(null);
        dateSection.addRow(calendarDateRow);

        // The manager is created only after the sections and rows exist so that setup renders
        // them. The listeners are attached right after setup.
        formManager = new FormManager();
        formManager.setup(this.formDescriptor, this.formListView, this.getActivity(), false);
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowChangeListener(this);
        formManager.setOnFormRowValueChangedListener(this);

        // Restore value
        if(this.hasValue("resourceTypeID")){
            // Replays the cached resource type selection, which rebuilds the resource row, the
            // time rows and the recurring section as if the user had picked it again.
            this.onResourceTypeSelected(resourceTypeRow, getValue("resourceTypeID"));
        }
    }

    protected void updateFirstBookableDate(BookingResources resource){
        // With no resource, the first date is now. Otherwise the resource's first bookable date
        // becomes both the row's value and the picker minimum.
        Date firstDate = new Date();
        if(resource != null){
            firstDate = resource.getFirstBookableDate();
        }
        calendarDateRow.setValue(new Value<Date>(firstDate));
        // A fresh base configuration is built so that the time intervals and the listener stay
        // set, and only the minimum date is overridden.
        HashMap<String, Object> config = buildCellConfig();
        config.put("FORM_DATE_PICKER_MIN_DATE", firstDate);
        config.put("FORM_DATE_PICKER_MAX_DATE", DateTimeHelper.getFormattedDateTime(semesters.endDate, "yyyy-MM-dd").toDate());
        calendarDateRow.setCellConfig(config);
    }

    protected void scrollToBottom(){
        // Posted so the scroll runs after the list has laid out the new rows. The target is three
        // items above the end; for example, with 20 adapter items it scrolls to position 17.
        formListView.post(new Runnable() {
            @Override
            public void run() {
                formListView.smoothScrollToPosition(formListView.getAdapter().getCount() - 3);
            }
        });
    }


    /**
     * -- [ Descriptor: Resource Type ] --
     */


    public void onResourceTypeSelected(final RowDescriptor rowDescriptor, Value<?> value){
        // Reset rows
        final BookingResourceTypes resourceType = (BookingResourceTypes) value.getValue();
        // Removing the old resource and destination rows also drops their cached values through
        // onRowRemoved.
        if(resourceRow != null){
            generalSection.removeRow(resourceRow);
            resourceRow = null;
        }
        if(destinationRow != null){
            generalSection.removeRow(destinationRow);
            destinationRow = null;
        }
        // Starts the footer with the type's remarks. onResourceSelected later appends the
        // resource's remarks.
        generalSection.setFooterTitle(resourceType.remarks);
        // The remarks row becomes required only when the type's remarksField is 1. Any other value
        // makes it optional.
        remarksRow.setRequired(resourceType.remarksField == 1);

        // Get resources
        this.showProgress(false);
        // This request is asynchronous. The time type, time rows and recurring section below are
        // rebuilt first, and the resource row appears only when the response arrives.
        BookingManager.getResources(resourceType.resourceTypeID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement json) {
                resources.clear();
                // The synthetic "any" entry with resourceID -1 is always listed first, and its
                // label is formatted with the type's name.
                BookingResources any = new BookingResources();
                any.resourceID = -1;
                any.resourceName = String.format(getString(R.string.booking_any), resourceType.getName());
                resources.add(any);
                JsonArray array = json.getAsJsonArray();
                for(int i = 0; i < array.size(); i++){
                    BookingResources resource = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingResources.class);
                    resources.add(resource);
                }
                hideProgress();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resourceRow = RowDescriptor.newInstance(
                                "resourceID",
                                "selectorPickerDialog",
                                getString(R.string.booking_resource),
                                getValue("resourceID")
                        );
                        resourceRow.setRequired(true);
                        // Inserted at index 1, right under the type row. The destination row, when
                        // the type has that field, goes to index 2 after it, pushing purpose and
                        // remarks down.
                        generalSection.addRow(resourceRow, 1);
                        resourceRow.setDataSource(new DataSource<BookingResources>() {
                            @Override
                            public void loadData(DataSourceListener dataSourceListener) {
                                dataSourceListener.onDataSourceLoaded(resources);
                            }
                        });

                        // Add destination row after resource row
                        if(resourceType.hasDestinationField()){
                            destinationRow = RowDescriptor.newInstance(
                                    "destination",
                                    "textInline",
                                    getString(R.string.booking_destination),
                                    getValue("destination")
                            );
                            generalSection.addRow(destinationRow, 2);
                        }

                        // Restore selected resource value
                        if(hasValue("resourceID")){
                            // Replays a cached resource choice, if one survived, to refresh the
                            // footer, the first bookable date and the consecutive section.
                            onResourceSelected(rowDescriptor, getValue("resourceID"));
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }
        });


        // Add timeType row when both schedule types are allowed
        if(timeTypeRow != null){
            // The time type row is rebuilt from scratch for every type. It exists only when the
            // type allows both scheduling modes.
            dateSection.removeRow(timeTypeRow);
            timeTypeRow = null;
        }
        if(resourceType.scheduleType.equals("both")){
            timeTypeRow = RowDescriptor.newInstance(
                    "timeType",
                    "selectorPickerDialog",
                    getString(R.string.booking_time_type),
                    getValue("timeType")
            );
            timeTypeRow.setDataSource(new DataSource<NumberOption>() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    // The options come from BookingRequests.timeTypes, and their NumberOption
                    // values are compared with the TIME_TYPE constants in updateTimeRows.
                    dataSourceListener.onDataSourceLoaded(BookingRequests.timeTypes(getActivity()));
                }
            });
            timeTypeRow.setRequired(true);
            dateSection.addRow(timeTypeRow);
        }
        // With no resource known yet for the new type, the calendar goes back to today before the
        // time rows are rebuilt for the type's schedule mode.
        updateFirstBookableDate(null);
        updateTimeRows(rowDescriptor, value);


        // Add recurringSetting section
        if(recurringSection != null){
            // All three repeat-related sections are torn down before deciding which ones the new
            // type needs. Only the recurring section is re-added here; the consecutive one is
            // re-added in onResourceSelected.
            formDescriptor.removeSection(recurringSection);
            recurringSection = null;
        }
        if(weekDaysSection != null){
            formDescriptor.removeSection(weekDaysSection);
            weekDaysSection = null;
        }
        if(consecutiveSection != null){
            formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
        }
        if(resourceType.repeatMode.equals("recurring")){
            recurringSection = SectionDescriptor.newInstance(
                    "recurringSetting",
                    getString(R.string.booking_recurring_settings)
            );
            formDescriptor.addSection(recurringSection);

            isRecurringRow = RowDescriptor.newInstance(
                    "isRecurring",
                    "booleanSwitch",
                    getString(R.string.booking_is_recurring),
                    hasValue("isRecurring") ? getValue("isRecurring") : new Value<>(false)
            );
            recurringSection.addRow(isRecurringRow);
            if(hasValue("isRecurring")){
                // Restores the cached switch state, which re-adds the repeat-until row and the
                // weekday section when it was on.
                onRecurringChanged(rowDescriptor, getValue("isRecurring"));
            }

        }
    }

    /**
     * -- [ Descriptor: Time Rows ] --
     */

    public void clearTimeRows(){
        // Removes whichever of the four rows exist. It does nothing when none are present.
        if(startPeriodRow != null){
            dateSection.removeRow(startPeriodRow);
            startPeriodRow = null;
        }
        if(endPeriodRow != null){
            dateSection.removeRow(endPeriodRow);
            endPeriodRow = null;
        }
        if(startTimeRow != null){
            dateSection.removeRow(startTimeRow);
            startTimeRow = null;
        }
        if(endTimeRow != null){
            dateSection.removeRow(endTimeRow);
            endTimeRow = null;
        }
    }

    public void addTimeRows(){
        // Clearing first keeps the time pair from being added twice. Both rows default to the
        // current time unless a value is cached.
        clearTimeRows();
        startTimeRow = RowDescriptor.newInstance(
                "startTime",
                "time",
                getString(R.string.booking_start_time),
                hasValue("startTime") ? getValue("startTime") : new Value<Date>(new Date())
        );
        startTimeRow.setRequired(true);
        dateSection.addRow(startTimeRow);

        endTimeRow = RowDescriptor.newInstance(
                "endTime",
                "time",
                getString(R.string.booking_end_time),
                hasValue("endTime") ? getValue("endTime") : new Value<Date>(new Date())
        );
        endTimeRow.setRequired(true);
        dateSection.addRow(endTimeRow);
    }

    public void fetchPeriods(){
        this.showProgress(false);
        // The date is sent as "yyyy-MM-dd". The type and resource IDs are added only when cached;
        // choosing "any" sends resourceID -1.
        Date calendarDate = (Date) calendarDateRow.getValue().getValue();
        String calendarDateString = new DateTime(calendarDate).toString("yyyy-MM-dd");

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("calendarDate", calendarDateString);
        if(this.hasValue("resourceTypeID")){
            BookingResourceTypes resourceType = (BookingResourceTypes) getValue("resourceTypeID").getValue();
            builder.add("resourceTypeID", Integer.toString(resourceType.resourceTypeID));
        }
        if(this.hasValue("resourceID")){
            BookingResources resource = (BookingResources) getValue("resourceID").getValue();
            builder.add("resourceID", Integer.toString(resource.resourceID));
        }

        BookingManager.getPeriods(builder.build(), new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement json) {
                hideProgress();
                final JsonArray array = json.getAsJsonArray();
                // An empty period list shows an error and adds no rows. The time rows were already
                // cleared by updateTimeRows, so the date section ends with no time choice.
                if(array.size() == 0){
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_period, null);
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The rows are added on the UI thread because the callback may deliver
                            // the result on another thread.
                            addPeriodRows(array);
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }
        });
    }

    public void addPeriodRows(JsonArray array){
        if(array.size() > 0){
            // One parsed list backs both the start and end pickers, so both offer the same
            // periods. The rows are appended at the end of the date section.
            final ArrayList<BookingPeriods> periods = new ArrayList<>();
            for(int i = 0; i < array.size(); i++){
                BookingPeriods item = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingPeriods.class);
                periods.add(item);
            }
            startPeriodRow = RowDescriptor.newInstance(
                    "startPeriodID",
                    "selectorPickerDialog",
                    getString(R.string.booking_start_period),
                    getValue("startPeriodID")
            );
            startPeriodRow.setDataSource(new DataSource<BookingPeriods>() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(periods);
                }
            });
            startPeriodRow.setRequired(true);
            dateSection.addRow(startPeriodRow);

            endPeriodRow = RowDescriptor.newInstance(
                    "endPeriodID",
                    "selectorPickerDialog",
                    getString(R.string.booking_end_period),
                    getValue("endPeriodID")
            );
            endPeriodRow.setDataSource(new DataSource<BookingPeriods>() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(periods);
                }
            });
            endPeriodRow.setRequired(true);
            dateSection.addRow(endPeriodRow);
        }
    }

    public void updateTimeRows(final RowDescriptor rowDescriptor, final Value<?> value){
        // Always clears first, then stops early when no type is cached, when no date is set, or,
        // for a type allowing both modes, when no time type is chosen yet.
        clearTimeRows();
        if(!this.hasValue("resourceTypeID")) return;
        final BookingResourceTypes resourceType = (BookingResourceTypes) getValue("resourceTypeID").getValue();

        Date calendarDate = (Date) calendarDateRow.getValue().getValue();
        if(calendarDate == null) return;

        if(resourceType.scheduleType.equals("both")){
            // The time type row has a null value until the user picks one, so nothing is shown
            // before that choice.
            if(timeTypeRow.getValue() == null) return;
            NumberOption timeType = (NumberOption) timeTypeRow.getValue().getValue();
            // A period choice fetches periods from the server, and the time rows appear only when
            // the response arrives. A specific time choice adds the time rows at once.
            if(timeType.value == BookingRequests.TIME_TYPE_TIMETABLE_PERIOD){
                // By Period
                this.fetchPeriods();
            }else if(timeType.value == BookingRequests.TIME_TYPE_SPECIFIC_TIME){
                // By Time
                addTimeRows();
            }
        }else if(resourceType.scheduleType.equals("byTime")){
            // Show time rows
            addTimeRows();
        }else if(resourceType.scheduleType.equals("byPeriod")){
            // By Period
            this.fetchPeriods();
        }
    }


    /**
     * -- [ Form Events ] --
     */
    public void onResourceSelected(RowDescriptor rowDescriptor, Value<?> value){
        // value must hold a BookingResources, and a resource type must already be cached.
        final BookingResources resource = (BookingResources) value.getValue();
        final BookingResourceTypes resourceType = (BookingResourceTypes) getValue("resourceTypeID").getValue();

        // Combines the remarks when both exist: the type's remarks, a blank line, then the
        // resource's. With only one present, that one is shown.
        if(resource.remarks != null){
            if(resourceType.remarks != null){
                generalSection.setFooterTitle(resourceType.remarks + "\n\n" + resource.remarks);
            }else{
                generalSection.setFooterTitle(resource.remarks);
            }
        }else{
            generalSection.setFooterTitle(resourceType.remarks);
        }

        // Update first bookable date in calendarDate
        updateFirstBookableDate(resource);

        // Add consecutiveSetting section
        if(consecutiveSection != null){
            // The consecutive section is rebuilt for each resource. It is added only for the
            // "consecutive" repeat mode and when maxBookingDays exceeds 1; with maxBookingDays 1
            // there is no section, and submitForm applies the same check.
            formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
        }
        if(resourceType.repeatMode.equals("consecutive")){
            if(resource.maxBookingDays > 1){
                consecutiveSection = SectionDescriptor.newInstance(
                        "consecutiveSetting",
                        getString(R.string.booking_consecutive_settings)
                );
                formDescriptor.addSection(consecutiveSection);

                consecutiveRow = RowDescriptor.newInstance(
                        "isConsecutive",
                        "booleanSwitch",
                        getString(R.string.booking_is_consecutive),
                        hasValue("isConsecutive") ? getValue("isConsecutive") : new Value<>(false)
                );
                consecutiveSection.addRow(consecutiveRow);
            }
            // Re-applies a cached consecutive choice so the day count row reappears, when the
            // resource has the section.
            if(consecutiveSection != null && hasValue("isConsecutive")){
                onConsecutiveChanged(rowDescriptor, getValue("isConsecutive"));
            }
        }
    }

    public void onRecurringChanged(RowDescriptor rowDescriptor, Value<?> value){
        // Everything added by an earlier "on" state is torn down first, so switching off leaves
        // only the switch row in the section.
        if(weekDaysSection != null){
            formDescriptor.removeSection(weekDaysSection);
            weekDaysSection = null;
        }
        if(repeatUntilRow != null){
            recurringSection.removeRow(repeatUntilRow);
            repeatUntilRow = null;
        }
        if(repeatEndDateRow != null){
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }
        // Unboxes the value, so the value must hold a Boolean.
        boolean isRecurring = (boolean) value.getValue();
        if(isRecurring == true){
            repeatUntilRow = RowDescriptor.newInstance(
                    "repeatUntil",
                    "selectorPickerDialog",
                    getString(R.string.booking_repeat_until),
                    getValue("repeatUntil")
            );
            repeatUntilRow.setDataSource(new DataSource<StringOption>() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(BookingRecurringRequests.untilTypes(getActivity()));
                }
            });
            repeatUntilRow.setRequired(true);
            recurringSection.addRow(repeatUntilRow);

            weekDaysSection = SectionDescriptor.newInstance(
                    "recurringWeekDays",
                    getString(R.string.booking_recurring_weekdays)
            );
            formDescriptor.addSection(weekDaysSection);
            // Adds one checkbox per weekday name, restoring each cached tick or defaulting to
            // unchecked.
            for(int i = 0; i < weekDayNames.size(); i++){
                String weekday = weekDayNames.get(i);
                RowDescriptor weekdayRow = RowDescriptor.newInstance(
                        weekday,
                        "booleanCheck",
                        weekday,
                        hasValue(weekday) ? getValue(weekday) : new Value<>(false)
                );
                weekDaysSection.addRow(weekdayRow);

            }
            if(hasValue("repeatUntil")){
                // Restores the cached repeat-until choice, which re-adds the end date row when it
                // was a specific date.
                onRepeatUntilChanged(repeatUntilRow, getValue("repeatUntil"));
            }
        }
    }

    public void onConsecutiveChanged(RowDescriptor rowDescriptor, Value<?> value){
        if(consecutiveDaysRow != null){
            // The old day count row is removed first, so the choices always match the current
            // resource.
            consecutiveSection.removeRow(consecutiveDaysRow);
            consecutiveDaysRow = null;
        }
        boolean isConsecutive = (boolean) value.getValue();
        // The day count row is added only when the switch is on and a resource is cached, because
        // its choices depend on that resource.
        if(isConsecutive == true && this.hasValue("resourceID")){
            consecutiveDaysRow = RowDescriptor.newInstance(
                    "consecutiveDays",
                    "selectorPickerDialog",
                    getString(R.string.booking_consecutive_days),
                    getValue("consecutiveDays")
            );
            consecutiveDaysRow.setDataSource(new DataSource<NumberOption>() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    // The options are built each time the picker loads, from the currently cached
                    // resource. For maxBookingDays 3 this gives "1 Day", "2 Days" and "3 Days",
                    // with values 1 to 3.
                    BookingResources resource = (BookingResources) getValue("resourceID").getValue();
                    ArrayList<NumberOption> options = new ArrayList<>();
                    for(int i = 1; i <= resource.maxBookingDays; i++){
                        String name = String.format(i == 1 ? "%d Day" : "%d Days", i);
                        options.add(new NumberOption(name, i));
                    }
                    dataSourceListener.onDataSourceLoaded(options);
                }
            });
            consecutiveDaysRow.setRequired(true);
            consecutiveSection.addRow(consecutiveDaysRow);
        }
    }

    public void onRepeatUntilChanged(RowDescriptor rowDescriptor, Value<?> value){
        if(repeatEndDateRow != null){
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }
        StringOption repeatUntil = (StringOption) value.getValue();
        // An end date row is shown only for the "specificDate" option. For other options the old
        // row stays removed.
        if(repeatUntil.value.equals("specificDate")){
            HashMap<String, Object> config = buildCellConfig();
            // The end date defaults to now and, when a resource is cached, to its first bookable
            // date, which also becomes the picker minimum. Otherwise the minimum stays at today
            // from buildCellConfig.
            Date minDate = new Date();
            if(this.hasValue("resourceID")){
                BookingResources resource = (BookingResources) getValue("resourceID").getValue();
                minDate = resource.getFirstBookableDate();
                config.put("FORM_DATE_PICKER_MIN_DATE", minDate);
            }

            repeatEndDateRow = RowDescriptor.newInstance(
                    "repeatEndDate",
                    "date",
                    getString(R.string.booking_end_date),
                    hasValue("repeatEndDate") ? getValue("repeatEndDate") : new Value<>(minDate)
            );
            recurringSection.addRow(repeatEndDateRow);
            // The configuration is applied after the row is added to the section.
            repeatEndDateRow.setCellConfig(config);
        }
    }

    /**
     * -- [ Form Submission ] --
     */
    public boolean validateForm(){
        // Only the first validation error picks the message shown to the user.
        List<RowValidationError> errors = formDescriptor.getFormValidation(getActivity()).getRowValidationErrors();
        if(errors.size() > 0){
            RowDescriptor descriptor = errors.get(0).getRowDescriptor();
            // Purpose is checked before the failing row is examined, so whenever any row error
            // exists and purpose is blank, the purpose message wins.
            if(purposeRow.getValue() == null || ((String) purposeRow.getValue().getValue()).isEmpty()){
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_purpose, null);
            }else if(descriptor.getTag().equals("destination") && (destinationRow != null &&
                    (destinationRow.getValue() == null || ((String) destinationRow.getValue().getValue()).isEmpty()))){
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_destination, null);
            }else if(descriptor.getTag().equals("remarks") && (remarksRow != null &&
                    (remarksRow.getValue() == null || ((String) remarksRow.getValue().getValue()).isEmpty()))){
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_remarks, null);
            }else{
                // The fallback message is formatted with the failing row's title.
                UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), String.format(getString(R.string.booking_error_general), descriptor.getTitle()), null);
            }

            return false;
        }
        // A recurring request needs a weekday: the weekday rows are optional checkboxes, so no row error reports it.
        if(weekDaysSection != null){
            for(RowDescriptor row : weekDaysSection.getRows()){
                // Returns at the first checked day. With none checked, the weekday error is shown
                // and the form is rejected.
                if((Boolean) row.getValue().getValue()) return true;
            }
            UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_weekdays, null);
            return false;
        }
        return true;
    }

    public void submitForm(){
        // Values are read from the descriptor's rows here, not from the tag cache. The casts below
        // assume the required rows are filled, which validateForm has checked.
        Map<String, Object> values = formDescriptor.getFormValues();

        BookingResourceTypes resourceType = (BookingResourceTypes) values.get("resourceTypeID");
        BookingResources resource = (BookingResources) values.get("resourceID");
        BookingRequestForm form = new BookingRequestForm();
        form.bookingPurpose = (String) values.get("bookingPurpose");
        form.destination = (String) values.get("destination");
        form.remarks = (String) values.get("remarks");
        form.resourceTypeID = resourceType.resourceTypeID;


        form.resourceID = resource.resourceID;
        form.calendarDate = (new DateTime(values.get("calendarDate"))).toString("yyyy-MM-dd");
        // A type allowing both modes takes the picked time type. Otherwise the time type follows
        // the type's fixed schedule mode.
        if(resourceType.scheduleType.equals("both")){
            NumberOption timeType = (NumberOption) values.get("timeType");
            form.timeType = timeType.value;
        }else{
            if(resourceType.scheduleType.equals("byPeriod")){
                form.timeType = BookingRequests.TIME_TYPE_TIMETABLE_PERIOD;
            }else if(resourceType.scheduleType.equals("byTime")){
                form.timeType = BookingRequests.TIME_TYPE_SPECIFIC_TIME;
            }
        }
        // Joda treats a null instant as the current time, so in period mode these strings carry
        // the current hour and minute.
        DateTime startTime = new DateTime(values.get("startTime"));
        DateTime endTime = new DateTime(values.get("endTime"));
        form.startTime = startTime.toString("HH:mm:00");
        form.endTime = endTime.toString("HH:mm:00");
        BookingPeriods startPeriod = (BookingPeriods) values.get("startPeriodID");
        BookingPeriods endPeriod = (BookingPeriods) values.get("endPeriodID");
        // Period IDs are set only when a start period was chosen. Both period rows are required
        // together, so the end period is read alongside it.
        if(startPeriod != null){
            form.startPeriodID = startPeriod.periodID;
            form.endPeriodID = endPeriod.periodID;
        }
        // Both flags default to false and are switched on only for the matching repeat mode below.
        form.isRecurring = false;
        form.isConsecutive = false;

        if(resourceType.repeatMode.equals("recurring")){
            form.isRecurring = (boolean)values.get("isRecurring");
            if(form.isRecurring){
                try{
                    List<String> weekdays = new ArrayList<>();
                    for(int i = 0; i < weekDayNames.size(); i++){
                        String weekday = weekDayNames.get(i);
                        // Ticks are read from the tag cache and joined with commas; two ticked
                        // names A and B give "A,B". Any exception leaves an empty string.
                        if(this.hasValue(weekday) && (Boolean) getValue(weekday).getValue()){
                            weekdays.add(weekday);
                        }
                    }
                    form.weekDayTypes = TextUtils.join(",", weekdays);
                }catch(Exception e){
                    form.weekDayTypes = "";
                    e.printStackTrace();
                }
                form.repeatUntil = ((StringOption)values.get("repeatUntil")).value;
                // The end date is formatted even for other repeat-until choices. With no date set,
                // Joda uses the current date.
                form.repeatEndDate = (new DateTime(values.get("repeatEndDate"))).toString("yyyy-MM-dd");
            }
        }else if(resourceType.repeatMode.equals("consecutive")){
            // Mirrors the condition in onResourceSelected, so isConsecutive is read only when the
            // switch row could exist.
            if(resource.maxBookingDays > 1){
                form.isConsecutive = (boolean)values.get("isConsecutive");
                if(form.isConsecutive){
                    form.consecutiveDays = ((NumberOption)values.get("consecutiveDays")).value;
                }
            }
        }
        Bundle bundle = new Bundle();
        // The form travels serialized under the key "form". No request is sent here; the next
        // fragment receives the form and continues.
        bundle.putSerializable("form", form);

        BookableResourcesFragment fragment = new BookableResourcesFragment();
        fragment.setArguments(bundle);
        this.pushFragment(fragment);
    }
}
