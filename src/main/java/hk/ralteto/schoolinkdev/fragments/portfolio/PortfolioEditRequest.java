/*
 * Shows an existing portfolio activity as a form, lets the user edit or delete it, and sends the
 * changes to the server through PortfolioManager. onCreate copies the fragment arguments into
 * fields and seeds formValues with absolute attachment URLs. onActivityCreated builds seven
 * school-year options around the stored start and end years and then calls loadSections. When the
 * sections arrive, onSectionsLoaded fetches the category types, loadCategories fetches the
 * categories already linked to this activity, and loadRoles follows; initDescriptor reads those
 * lists to build every form section, disabling rows unless isEditable holds. Saving takes a
 * snapshot of the form values, validates it and posts a multipart body, while deleting first asks
 * for confirmation.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.ImageDelegate;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.MultiValueDelegate;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BasePortfolioFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryRecord;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 * Registered with FormManager as both the row-click and the value-change listener at the end of
 * initDescriptor.
 */
public class PortfolioEditRequest extends BasePortfolioFormFragment implements OnFormRowValueChangedListener,OnFormRowClickListener {

    /**
     * The default user, read once in onCreate; canApplyPortfolio on it decides both the options
     * menu and whether rows are editable.
     */
    AppUser user;
    /**
     * Raw argument strings for the record being edited; they become the initial row values in
     * initDescriptor.
     */
    String activityId,sectionId,activityName,activityNameChi,prizeNameEng,prizeNameChi,location,startYear,
            endYear,organization,activityDescriptionChi;
    /**
     * Stored end date as "yyyy-MM-dd" text; endDate holds the parsed result, or null when the text
     * is missing or unparsable.
     */
    String endDateText;
    Date endDate;
    /**
     * Snapshot of the form values taken by submitForm, read by validateForm and then sent by
     * buildMultipartBody.
     */
    Map<String, Object> editedValues;
    /**
     * Reset to true at each submit; any failed check in validateForm clears it and stops the
     * upload.
     */
    boolean valid = true;
    /**
     * Scratch flag for the category loop in initDescriptor: true once a record matched the current
     * type.
     */
    boolean categoryMatched = false;
    private List<PortfolioCategoryRecord> categoryRecords;
    private List<YearStringOption> startYearOptions;
    private List<YearStringOption> endYearOptions;
    /**
     * Section ID from the arguments. The options menu appears only when it equals sectionId.
     */
    int mainSectionId = -1;
    /**
     * ID of the stored participating role, or -1 when the argument is absent; roleIndex and role
     * are found from it in initDescriptor.
     */
    int roleId;
    int roleIndex;
    PortfolioRole role;
    ArrayList<String> attachments;
    /**
     * Listener handed over by the attachment row's image picker; it is kept until onGetImage
     * delivers the chosen image and then cleared.
     */
    ImageDelegateListener pendingImageListener;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = AppUser.getDefaultUser();

        // Without arguments every field stays null, and the later parseInt calls on startYear,
        // endYear and sectionId cannot succeed, so this fragment needs its arguments.
        if(getArguments() != null) {
            activityId = getArguments().getString("activityID");
            sectionId = getArguments().getString("sectionID");
            activityName = getArguments().getString("activityName");
            activityNameChi = getArguments().getString("activityNameChi");
            activityDescriptionChi = getArguments().getString("activityDescriptionChi");
            prizeNameEng = getArguments().getString("prizeNameEng");
            prizeNameChi = getArguments().getString("prizeNameChi");
            location = getArguments().getString("location");
            startYear = getArguments().getString("startYear");
            endYear = getArguments().getString("endYear");
            endDateText = getArguments().getString("endDate");
            // A missing roleID maps to -1, which initDescriptor treats as "no stored role".
            if (getArguments().getString("roleID") != null) {
                roleId = Integer.parseInt(getArguments().getString("roleID"));
            } else {
                roleId = -1;
            }
            organization = getArguments().getString("organization");
            // Unlike roleID there is no null check, so the mainSectionID argument must be present
            // and numeric.
            mainSectionId = Integer.parseInt(getArguments().getString("mainSectionID"));
            attachments = getArguments().getStringArrayList("attachments");

            //add attachment to form values
            {
                Map<String,Object> attachmentMap = new HashMap<>();

                // Keys are numbered from 1: three stored paths give attachment1, attachment2 and
                // attachment3, each turned into an absolute URL. The attachments list must not be
                // null here.
                for(int i = 0; i < attachments.size(); i++) {
                    attachmentMap.put("attachment" + (i+1), APIHttpClient.getAbsoluteUrl(attachments.get(i)));
                }

                // initDescriptor reads this entry back through hasValue and getRawValue to create
                // one image row per attachment.
                formValues.put("attachments", attachmentMap);
            }
        }

        if (endDateText != null) {
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // On a parse error the exception is only printed and endDate stays null, so the
                // end date row starts empty and no picker limits are set.
                endDate = date.parse(endDateText);
            } catch (ParseException e) {
                System.out.println(e);
            }
        }

        // Created empty here and filled in onActivityCreated, which clears them first so a
        // repeated call does not duplicate options.
        startYearOptions = new ArrayList<>();
        endYearOptions = new ArrayList<>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startYearOptions.clear();
        endYearOptions.clear();
        int startYearInt = Integer.parseInt(startYear);
        int endYearInt = Integer.parseInt(endYear);
        YearStringOption object;
        // Seven options from year-3 to year+3, each labelled as a school year. For startYear N the
        // labels run from "N-3 - N-2" to "N+3 - N+4", and index 3 holds N itself, which
        // initDescriptor uses as the row's default.
        for (int i = startYearInt-3; i < startYearInt+4; i++) {
            String str = String.format("%d - %d", i,i+1);
            object = new YearStringOption(str,i);
            startYearOptions.add(object);
        }
        for (int i = endYearInt-3; i < endYearInt+4; i++) {
            String str = String.format("%d - %d", i,i+1);
            object = new YearStringOption(str,i);
            endYearOptions.add(object);
        }
        // Must come after the year options are built, because the form built later reads index 3
        // of both lists.
        loadSections();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Save and delete appear only for users allowed to apply, and only when the record's
        // section is the main section passed in.
        if (user.canApplyPortfolio()) {
            System.out.println("section: " + mainSectionId + " Integer.parseInt(sectionID): " + Integer.parseInt(sectionId));
            if (mainSectionId == Integer.parseInt(sectionId))
                inflater.inflate(R.menu.edit_portfolio,menu);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_edit_request);
        // Turned on here and off in onPause so the save and delete items show only while this
        // fragment is in front.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Save runs validation and upload; delete only opens the confirmation dialog. Either way
        // the item is also passed to the superclass.
        if(item.getItemId() == R.id.saveButton) {
            submitForm();
        } else if(item.getItemId() == R.id.deleteButton) {
            showDeleteDialog();
        }
        return super.onOptionsItemSelected(item);
    }


    public boolean isEditable() {
        // True only when the user may apply, at least one portfolio section is loaded, and the
        // first loaded section has the same ID as this record's section.
        return user.canApplyPortfolio() && portfolioSections.size() > 0 && portfolioSections.get(0).sectionID == Integer.parseInt(sectionId);
    }

    /**
     * Adds a row whose enabled state follows isEditable, set explicitly in both directions.
     */
    public void addEditableRow(SectionDescriptor section, RowDescriptor row) {
        if(!isEditable()) {
            row.setDisabled(true);
        } else {
            row.setDisabled(false);
        }

        section.addRow(row);
    }

    @Override
    public void initDescriptor()
    {
        super.initDescriptor();
        // Index 0 is inside school and index 1 outside school; the location mapping below relies
        // on this order.
        schoolOptions = new ArrayList<>();
        schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_inside),0));
        schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_outside),1));


        attachmentSection = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));

        // A multivalue section lets the user add more rows; each added row gets an image delegate
        // that stores the listener and opens the picture chooser, and onGetImage later completes
        // it.
        attachmentSection.setMultivalueSection(true);
        attachmentSection.setmMultiValueDelegate(new MultiValueDelegate() {
            @Override
            public void onAddedRow(RowDescriptor row) {
                row.setImageDelegate(new ImageDelegate() {
                    @Override
                    public void pickImage(final ImageDelegateListener listener) {
                        pendingImageListener = listener;
                        showChoosePictureDialog();
                    }
                });
            }
        });

        formDescriptor.addSection(attachmentSection);


        // Rebuilds one image row per stored attachment, keyed attachment1, attachment2 and so on.
        // Because the map is a HashMap, the row order follows its iteration order rather than the
        // number in the key. With no stored attachments a single empty row keyed "attachment" is
        // added instead.
        if(hasValue("attachments")) {
            HashMap<String,Object> map = (HashMap<String,Object>)getRawValue("attachments");

            if(map.size() > 0) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    RowDescriptor row = RowDescriptor.newInstance(entry.getKey(), "image", getString(R.string.portfolio_choose_picture), new Value(entry.getValue()));
                    addEditableRow(attachmentSection, row);
                }
            } else {
                RowDescriptor row = RowDescriptor.newInstance("attachment", "image",  getString(R.string.portfolio_choose_picture));
                addEditableRow(attachmentSection, row);
            }
        } else {
            RowDescriptor row = RowDescriptor.newInstance("attachment", "image",  getString(R.string.portfolio_choose_picture));
            addEditableRow(attachmentSection, row);
        }


        activitySection = SectionDescriptor.newInstance("general", getString(R.string.portfolio_general_information));
        formDescriptor.addSection(activitySection);
        // Only "InsideSchool" (option 0) and "OutsideSchool" (option 1) are mapped; any other
        // value leaves locationRow as it was. The location row is always disabled, even when
        // the record is editable.
        if (location.equals("InsideSchool")) {
            locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog", getString(R.string.portfolio_location), new Value(schoolOptions.get(0)));
        } else if (location.equals("OutsideSchool")) {
            locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog", getString(R.string.portfolio_location), new Value(schoolOptions.get(1)));
        }
        locationRow.setDisabled(true);
        activitySection.addRow(locationRow);

        //activity name row
        activityNameRow = RowDescriptor.newInstance("programmeNameEng", "textViewInline", getString(R.string.portfolio_programme_name_eng), new Value(activityName));
        if (!isEditable()) activityNameRow.setDisabled(true);
        activitySection.addRow(activityNameRow);

        programmeNameChiRow = RowDescriptor.newInstance("programmeNameChi", "textViewInline", getString(R.string.portfolio_programme_name_chi),new Value(activityNameChi));
        if (!isEditable()) programmeNameChiRow.setDisabled(true);
        activitySection.addRow(programmeNameChiRow);

        organisationRow = RowDescriptor.newInstance("organisation", "textViewInline", getString(R.string.portfolio_organisation),new Value(organization));
        if (!isEditable()) organisationRow.setDisabled(true);
        activitySection.addRow(organisationRow);

        prizeSection = SectionDescriptor.newInstance("optional", getString(R.string.portfolio_optional_information));
        formDescriptor.addSection(prizeSection);

        descriptionRow = RowDescriptor.newInstance("description", "textViewInline", getString(R.string.portfolio_description), new Value(activityDescriptionChi));
        if (!isEditable()) descriptionRow.setDisabled(true);
        prizeSection.addRow(descriptionRow);

        prizeNameEngRow = RowDescriptor.newInstance("prizeNameEng", "textViewInline", getString(R.string.portfolio_prizes_name),new Value(prizeNameEng));
        if (!isEditable()) prizeNameEngRow.setDisabled(true);

        prizeSection.addRow(prizeNameEngRow);

        prizeNameChiRow = RowDescriptor.newInstance("prizeNameChi", "textViewInline", getString(R.string.portfolio_prizes_name_chi),new Value(prizeNameChi));
        if (!isEditable()) prizeNameChiRow.setDisabled(true);

        prizeSection.addRow(prizeNameChiRow);

        this.categorySection = SectionDescriptor.newInstance("category", getString(R.string.portfolio_category));
        formDescriptor.addSection(categorySection);

        // For every category type, a checkbox keyed by its English string is added, ticked when
        // some stored record has the same categoryID. Matching types also get ticked set to true,
        // which the category check in validateForm reads. categoryRecords must already be filled
        // by loadCategories.
        for (int i = 0; i < categoryTypes.size(); i++) {
            categoryMatched = false;
            for (int j = 0; j < categoryRecords.size(); j++) {
                if (categoryTypes.get(i).categoryID == categoryRecords.get(j).categoryID) {
                    categoryTypes.get(i).ticked = true;
                    RowDescriptor checkBox = RowDescriptor.newInstance(categoryTypes.get(i).getEngString(),"booleanCheck", categoryTypes.get(i).toString(),new Value<>(true));
                    if (!isEditable()) checkBox.setDisabled(true);
                    categorySection.addRow(checkBox);
                    categoryMatched = true;
                    break;
                }
            }
            if (!categoryMatched) {
                RowDescriptor checkBox = RowDescriptor.newInstance(categoryTypes.get(i).getEngString(),"booleanCheck", categoryTypes.get(i).toString(),new Value<>(false));
                if (!isEditable()) checkBox.setDisabled(true);
                categorySection.addRow(checkBox);
            }
        }

        roleSection = SectionDescriptor.newInstance("participatingRole", getString(R.string.portfolio_participating_role));
        formDescriptor.addSection(roleSection);

        // Looks up the stored role by ID. With roleId -1 or no matching role, role keeps its
        // current value, which is null unless set earlier, and the picker starts empty.
        if (roleId > -1) {
            for (int i = 0; i < portfolioRoles.size(); i++) {
                if (portfolioRoles.get(i).roleID == roleId) {
                    roleIndex = i;
                    role = portfolioRoles.get(roleIndex);
                    break;
                }
            }
        }

        participatingRoleRow = RowDescriptor.newInstance("participatingRole", "selectorPickerDialog", getString(R.string.portfolio_participating_role), new Value(role));
        // The picker lists portfolioRoles directly, so it shows whatever the role list holds when
        // the dialog opens.
        participatingRoleRow.setDataSource(
                new DataSource<SchoolStringOption>() {
                    @Override
                    public void loadData(final DataSourceListener dataSourceListener) {
                        dataSourceListener.onDataSourceLoaded(portfolioRoles);
                    }
                }
        );
        participatingRoleRow.setRequired(true);
        if (!isEditable()) participatingRoleRow.setDisabled(true);
        roleSection.addRow(participatingRoleRow);


        yearSection = SectionDescriptor.newInstance("date", getString(R.string.portfolio_start_date));
        formDescriptor.addSection(yearSection);

        // Index 3 is the stored start year itself (see onActivityCreated), so the picker opens on
        // the saved value with three years on either side.
        startYearRow = RowDescriptor.newInstance("startSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_start_school_year), new Value(startYearOptions.get(3)));
        startYearRow.setDataSource(
                new DataSource<SchoolStringOption>() {
                    @Override
                    public void loadData(final DataSourceListener dataSourceListener) {
                        dataSourceListener.onDataSourceLoaded(startYearOptions);
                    }
                }
        );
        startYearRow.setRequired(true);
        if (!isEditable()) startYearRow.setDisabled(true);
        yearSection.addRow(startYearRow);

        // Same layout as the start year: index 3 is the stored end year.
        endYearRow = RowDescriptor.newInstance("endSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_end_school_year),new Value(endYearOptions.get(3)));
        endYearRow.setDataSource(
                new DataSource<SchoolStringOption>() {
                    @Override
                    public void loadData(final DataSourceListener dataSourceListener) {
                        dataSourceListener.onDataSourceLoaded(endYearOptions);
                    }
                }
        );
        endYearRow.setRequired(true);
        if (!isEditable()) endYearRow.setDisabled(true);

        yearSection.addRow(endYearRow);

        endDateRow = RowDescriptor.newInstance("endDate", "date", getString(R.string.portfolio_end_date), new Value(endDate));
        endDateRow.setRequired(true);
        if (!isEditable()) endDateRow.setDisabled(true);

        yearSection.addRow(endDateRow);

        // Picker limits are only set when a stored end date was parsed.
        if(endDate != null) {
            applyDateLimits(endDate);
        }

        formManager = new FormManager();
        // Binds the finished descriptor to the list view; rows added after this point would not be
        // part of this setup.
        formManager.setup(formDescriptor, formListView, getActivity());

        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowValueChangedListener(this);

        // Ends the progress indicator that stays up while sections, categories and roles load.
        hideProgress();
    }

    /**
     * Restricts the end date picker to a window of three years before and four years after the
     * given date. For a date in year Y the picker allows the same month and day from Y-3 to Y+4.
     * The limits are added to the config from buildCellConfig and set on endDateRow, so that row
     * must already exist.
     */
    protected void applyDateLimits(Date date) {
        Calendar minCal = Calendar.getInstance();
        minCal.setTime(date);
        minCal.add(Calendar.YEAR, -3);

        Calendar maxCal = Calendar.getInstance();
        maxCal.setTime(date);
        maxCal.add(Calendar.YEAR, 4);

        HashMap<String, Object> cellConfig = buildCellConfig();
        cellConfig.put("FORM_DATE_PICKER_MIN_DATE", minCal.getTime());
        cellConfig.put("FORM_DATE_PICKER_MAX_DATE", maxCal.getTime());
        endDateRow.setCellConfig(cellConfig);
    }

    @Override
    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {

    }

    public void submitForm() {
        // validateForm reads editedValues, so the snapshot must be taken first.
        editedValues = formDescriptor.getFormValues();
        // Cleared before validation so that a failure from an earlier submit does not block this
        // one.
        valid = true;

        validateForm();


        if (valid) {
            showProgress(false);
            // The base class turns the edited values into form parts; the user and activity IDs
            // are added afterwards so the server can tell which record to update.
            MultipartBody.Builder builder = buildMultipartBody(editedValues);
            builder.addFormDataPart("userID", Integer.toString(user.userID));
            builder.addFormDataPart("activityID", activityId);

            PortfolioManager.updatePortfolioActivity(builder.build(), new AppManager.GetJsonCallback() {
                @Override
                public void onError(final Exception e) {
                    hideProgress();
                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                }

                @Override
                public void onResult(final JsonElement result) {

                    if(result != null) {
                        JsonObject object = null;
                        System.out.println(result);
                        object = result.getAsJsonObject();
                        // Only an explicit "success": true counts as saved. The dialog's Runnable
                        // pops this fragment once the user dismisses it.
                        if (object.get("success") != null && object.get("success").getAsBoolean()) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    UIHelpers.showMessageDialog(getActivity(),
                                            R.string.portfolio_success,
                                            R.string.portfolio_form_save_success, new Runnable() {
                                                @Override
                                                public void run() {
                                                    popFragment();
                                                }
                                            });
                                }
                            });
                            // Returns so the error handling below runs only for a null result, a
                            // missing success field or a false success.
                            return;
                        }
                    }
                    // success false, no success field or no result
                    hideProgress();
                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                }
            });
        }
    }

    public void loadCategories() {
        categoryRecords = new ArrayList<>();
        // Builds a filter that keeps only category records whose activityID equals this activity.
        // activityId is inserted without quotes, so the query is valid JSON only when the ID is
        // numeric text.
        PortfolioManager.getSlpCategoryMap("?filter=[{\"property\": \"activityID\", \"value\" :" + activityId + ", \"operator\": \"==\"}]", new AppManager.GetJsonCallback() {
            @Override
            public void onError(final Exception e) {
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }
            @Override
            public void onResult(final JsonElement result) {
                System.out.println(result);
                // Each array element is parsed into a record; categoryRecords was reset at the
                // start of this call, so records from an earlier load are dropped.
                JsonArray array = result.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    PortfolioCategoryRecord record = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), PortfolioCategoryRecord.class);
                    categoryRecords.add(record);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Roles are loaded only after both category lists are ready, keeping the
                        // three requests in sequence.
                        loadRoles();
                    }
                });
            }
        });
    }

    @Override
    public void onSectionsLoaded() {
        // Starts the load chain: category types, then this activity's category records, then
        // roles. categoryTypes is replaced before the request so the parsed types are not added to
        // an old list.
        categoryTypes = new ArrayList<>();

        PortfolioManager.getSlpCategories(new AppManager.GetJsonCallback() {
            @Override
            public void onError(final Exception e) {
                e.printStackTrace();
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onResult(final JsonElement result) {
                // A null result is treated like a network error so the user sees the same dialog.
                if (result == null) { // success false
                    onError(new Exception("SLPCategories failed"));
                    return;
                }
                JsonArray array = result.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    PortfolioCategoryType type = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), PortfolioCategoryType.class);
                    categoryTypes.add(type);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Moved to the UI thread before the next request starts.
                        loadCategories();
                    }
                });
            }
        });
    }

    public void deleteRecord(String id) {
        showProgress(false);
        // Sends the request to the activity's own path, "/" followed by its ID. On success the
        // confirmation dialog's Runnable swaps to the portfolio main fragment.
        PortfolioManager.getSlpActivities("/" + id, new AppManager.GetJsonCallback() {
            @Override
            public void onError(final Exception e) {
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onResult(final JsonElement result) {
                if (result.getAsJsonObject().get("success").getAsBoolean()) {
                    UIHelpers.showMessageDialog(getActivity(),
                            R.string.portfolio_success,
                            R.string.portfolio_delete_success, new Runnable() {
                                @Override
                                public void run() {
                                    switchFragment(new PortfolioMainFragment());
                                }
                            });
                } else {
                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                }
            }
        });
        hideProgress();
    }

    protected void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.portfolio_confirm_delete_text);
        builder.setTitle(R.string.portfolio_delete);
        // Only the positive button deletes; dismissing or cancelling leaves the record untouched.
        builder.setPositiveButton(R.string.portfolio_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                deleteRecord(activityId);
            }
        });

        builder.setNegativeButton(R.string.portfolio_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void validateForm() {


        // An empty or missing attachment list fails at once with the no-attachment dialog.
        // Otherwise the checks run in order and stop at the first failure, so at most one dialog
        // is shown: missing start or end year, start year after end year, then missing names,
        // organisation, location and role.
        if (editedValues.get("attachments") != null && ((List<String>)editedValues.get("attachments")).size() != 0) {
            if (editedValues.get("startSchoolYear") == null) {
                System.out.println("startyear fail");
                valid = false;
                showNullBlockDialog();
            } else if (editedValues.get("endSchoolYear") == null) {
                System.out.println("endyear fail");
                valid = false;
                showNullBlockDialog();
            } else if (((YearStringOption) editedValues.get("startSchoolYear")).value > ((YearStringOption) editedValues.get("endSchoolYear")).value) {
                System.out.println("year fail");
                valid = false;
                showNumberFailDialog();
            } else if (editedValues.get("programmeNameEng") == null) {
                System.out.println("activityeng fail");
                valid = false;
                showNullBlockDialog();
            } else if (editedValues.get("programmeNameChi") == null) {
                System.out.println("activitychi fail");
                valid = false;
                showNullBlockDialog();
            } else if (editedValues.get("organisation") == null) {
                System.out.println("organisat fail");
                valid = false;
                showNullBlockDialog();
            } else if (editedValues.get("location") == null) {
                System.out.println("location fail");
                valid = false;
                showNullBlockDialog();
            } else if (editedValues.get("participatingRole") == null) {
                System.out.println("role fail");
                valid = false;
                showNullBlockDialog();
            }
        } else {
            valid = false;
            showNoAttachmentDialog();
        }

        // At least one category must be ticked. untickedCount counts unticked types, and
        // reaching the full size fails the form. With no category types the loop never runs and
        // the check passes.
        if (valid) {
            untickedCount = 0;
            for (int i = 0; i < categoryTypes.size(); i++) {
                if (!categoryTypes.get(i).ticked) {
                    untickedCount++;
                }
                if (untickedCount == categoryTypes.size()) {
                    valid = false;
                    showNullBlockDialog();
                    System.out.println("category fail");
                }
            }
        }
    }

    @Override
    public void onGetImage(String val) {
        pendingImageListener.onPickImage(val);
        pendingImageListener = null;
    }
}
