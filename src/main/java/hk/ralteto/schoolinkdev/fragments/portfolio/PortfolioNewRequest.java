/*
 * Builds and submits the form a student uses to create a new portfolio activity record: picture
 * attachments, names, organisation, categories, role and school years. onActivityCreated resolves
 * the applicant and the year options and calls the inherited loadSections. onSectionsLoaded
 * fetches categories and then calls loadRoles. initDescriptor turns categoryTypes, portfolioRoles,
 * yearOptions and schoolOptions into form sections. The toolbar action calls submitRequest, which
 * reads the values into submittedValues, runs validateForm to set formValid, and only then posts a
 * multipart request with the applicant's ID. Image picks travel from a row's ImageDelegate through
 * imageListener to onGetImage.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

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
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

public class PortfolioNewRequest extends BasePortfolioFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener {
    /**
     * The user whose userID is sent with the request. It is set once in onActivityCreated.
     */
    AppUser applicant;
    /**
     * Listener of the attachment row waiting for a picture. Only one pick can be pending, because
     * each new pick overwrites it.
     */
    ImageDelegateListener imageListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lookup order is a userID argument, then a serialized appUser argument. With no arguments
        // at all, the default user applies.
        if (getArguments() != null) {
            if (getArguments().containsKey("userID")) {
                applicant = AppUser.findUser(getArguments().getInt("userID"));
            } else if (getArguments().containsKey("appUser")) {
                Bundle bundle = getArguments();
                applicant = (AppUser) bundle.getSerializable("appUser");
            }
        } else {
            applicant = AppUser.getDefaultUser();
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        yearOptions = new ArrayList<YearStringOption>();
        String yearString;
        YearStringOption option;
        // Builds seven school-year options from Y-3 to Y+3, where Y is the current year. Each
        // label reads "start - start+1", and its value is the start year, which validateForm
        // compares.
        for (int i = year - 3; i < year + 4; i++) {
            yearString = String.format("%d - %d", i, i + 1);
            option = new YearStringOption(yearString, i);
            yearOptions.add(option);
        }

        loadSections();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.portfolio, menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.portfolio_new_request);
        // The action button exists only while this screen is resumed. onPause removes it so it
        // does not stay for the next fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        setHasOptionsMenu(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submission is started only by this button. The click still passes on to the superclass.
        if (item.getItemId() == R.id.actionButton) {
            submitRequest();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initDescriptor() {
        super.initDescriptor();

        int i;
        schoolOptions = new ArrayList<SchoolStringOption>();
        // Location options: index 0 is inside school with value 0, and index 1 is outside with
        // value 1.
        schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_inside), 0));
        schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_outside), 1));

        attachmentSection = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));
        // A multivalue section lets the user add more picture rows, and each added row gets an
        // image delegate below.
        attachmentSection.setMultivalueSection(true);
        attachmentSection.setmMultiValueDelegate(new MultiValueDelegate() {
            @Override
            public void onAddedRow(RowDescriptor rowDescriptor) {
                // Picking an image stores this row's listener and opens the picture chooser.
                // onGetImage later hands the chosen path back to that listener.
                rowDescriptor.setImageDelegate(new ImageDelegate() {
                    @Override
                    public void pickImage(ImageDelegateListener l) {
                        imageListener = l;
                        showChoosePictureDialog();
                    }
                });

            }
        });
        formDescriptor.addSection(attachmentSection);
        RowDescriptor attachmentRow;
        // Restores earlier attachments from a stored map of row tag to picture path, one row per
        // entry. When none are stored, a single empty picture row is shown.
        if (hasValue("attachments") && !((Map) getRawValue("attachments")).isEmpty()) {
            HashMap<String, String> imagePaths = (HashMap<String, String>) getRawValue("attachments");

            for (Map.Entry entry : imagePaths.entrySet()) {
                attachmentRow = RowDescriptor.newInstance((String) entry.getKey(), "image", getString(R.string.portfolio_choose_picture), new Value(entry.getValue()));
                attachmentSection.addRow(attachmentRow);
            }
        } else {
            attachmentRow = RowDescriptor.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture));
            attachmentSection.addRow(attachmentRow);
        }

        // Basic Info
        activitySection = SectionDescriptor.newInstance("general", getString(R.string.portfolio_general_information));
        formDescriptor.addSection(activitySection);

        locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog", getString(R.string.portfolio_location), getValue("location"));
        locationRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener listener) {
                listener.onDataSourceLoaded(schoolOptions);
            }
        });
        locationRow.setRequired(true);
        // Location is fixed to outside school: it is preset to schoolOptions index 1 and disabled
        // so the user cannot change it, yet it stays required and is still checked in
        // validateForm.
        locationRow.setValue(new Value<SchoolStringOption>(schoolOptions.get(1)));
        locationRow.setDisabled(true);
        activitySection.addRow(locationRow);

        activityNameRow = RowDescriptor.newInstance("programmeNameEng", "textViewInline", getString(R.string.portfolio_programme_name_eng), getValue("programmeNameEng"));
        activitySection.addRow(activityNameRow);

        activityNameChiRow = RowDescriptor.newInstance("programmeNameChi", "textViewInline", getString(R.string.portfolio_programme_name_chi), getValue("programmeNameChi"));
        activitySection.addRow(activityNameChiRow);

        organisationRow = RowDescriptor.newInstance("organisation", "textViewInline", getString(R.string.portfolio_organisation), getValue("organisation"));
        activitySection.addRow(organisationRow);

        //optional info
        prizeSection = SectionDescriptor.newInstance("optional", getString(R.string.portfolio_optional_information));
        formDescriptor.addSection(prizeSection);

        descriptionRow = RowDescriptor.newInstance("description", "textViewInline", getString(R.string.portfolio_description), getValue("description"));
        prizeSection.addRow(descriptionRow);

        prizeNameEngRow = RowDescriptor.newInstance("prizeNameEng", "textViewInline", getString(R.string.portfolio_prizes_name), getValue("prizeNameEng"));
        prizeSection.addRow(prizeNameEngRow);

        prizeNameChiRow = RowDescriptor.newInstance("prizeNameChi", "textViewInline", getString(R.string.portfolio_prizes_name_chi), getValue("prizeNameChi"));
        prizeSection.addRow(prizeNameChiRow);

        // category section
        categorySection = SectionDescriptor.newInstance("category", getString(R.string.portfolio_category));
        formDescriptor.addSection(categorySection);
        RowDescriptor categoryRow;
        for (i = 0; i < categoryTypes.size(); i++) {
            // Adds one checkbox per category, tagged by its English string and labelled with
            // toString. Rows follow categoryTypes order, and an empty list yields no rows.
            categoryRow = RowDescriptor.newInstance(categoryTypes.get(i).getEngString(), "booleanCheck", categoryTypes.get(i).toString(), getValue(categoryTypes.get(i).getEngString()));
            categorySection.addRow(categoryRow);
        }

        roleSection = SectionDescriptor.newInstance("participatingRole", getString(R.string.portfolio_participating_role));
        formDescriptor.addSection(roleSection);

        participatingRoleRow = RowDescriptor.newInstance("participatingRole", "selectorPickerDialog", getString(R.string.portfolio_participating_role), getValue("participatingRole"));
        participatingRoleRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener listener) {
                listener.onDataSourceLoaded(portfolioRoles);
            }
        });
        participatingRoleRow.setRequired(true);
        roleSection.addRow(participatingRoleRow);

        yearSection = SectionDescriptor.newInstance("date", getString(R.string.portfolio_start_date));
        formDescriptor.addSection(yearSection);

        startYearRow = RowDescriptor.newInstance("startSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_start_school_year), getValue("startSchoolYear"));
        // The start and end rows share one year list, so their values can be compared directly in
        // validateForm.
        startYearRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener listener) {
                listener.onDataSourceLoaded(yearOptions);
            }
        });
        startYearRow.setRequired(true);
        yearSection.addRow(startYearRow);

        endYearRow = RowDescriptor.newInstance("endSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_end_school_year), getValue("endSchoolYear"));
        endYearRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener listener) {
                listener.onDataSourceLoaded(yearOptions);
            }
        });
        endYearRow.setRequired(true);
        yearSection.addRow(endYearRow);

        // Keeps an earlier end date if one exists, otherwise defaults to today.
        endDateRow = RowDescriptor.newInstance("endDate", "date", getString(R.string.portfolio_end_date), hasValue("endDate") ? getValue("endDate") : new Value<Date>(new Date()));
        endDateRow.setRequired(true);
        yearSection.addRow(endDateRow);
        // Must come after endDateRow is created, since setDatePickerRange writes that row's cell
        // config. The range is centred on today, not on the chosen date.
        setDatePickerRange(new Date());

        // Set up only after every section is added. This fragment handles both row clicks and
        // value changes.
        formManager = new FormManager();
        formManager.setup(formDescriptor, formListView, getActivity());
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowValueChangedListener(this);
    }

    /**
     * Calendar.add shifts by whole years and adjusts the day of month when needed. The base config
     * from buildCellConfig only gains the min and max date keys before it is set on endDateRow.
     */
    protected void setDatePickerRange(Date pivot) { //allow dates from 3 years before to 4 years after the pivot date
        Calendar minCal = Calendar.getInstance();
        minCal.setTime(pivot);
        minCal.add(Calendar.YEAR, -3);

        Calendar maxCal = Calendar.getInstance();
        maxCal.setTime(pivot);
        maxCal.add(Calendar.YEAR, 4);

        HashMap<String, Object> cellConfig = buildCellConfig();
        cellConfig.put("FORM_DATE_PICKER_MIN_DATE", minCal.getTime());
        cellConfig.put("FORM_DATE_PICKER_MAX_DATE", maxCal.getTime());

        endDateRow.setCellConfig(cellConfig);
    }

    public void submitRequest() {
        // formValid is set true here, and validateForm clears it on the first failed check.
        submittedValues = formDescriptor.getFormValues();

        formValid = true;
        validateForm();
        if (formValid) {
            // Progress is shown before the upload and hidden on every callback path below.
            showProgress(false);

            MultipartBody.Builder requestBody = buildMultipartBody(submittedValues);
            // The applicant's ID is added to the form fields that buildMultipartBody produced from
            // submittedValues.
            requestBody.addFormDataPart("userID", Integer.toString(applicant.userID));

            PortfolioManager.createPortfolioActivity(requestBody.build(), new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception ex) {
                    System.out.print(ex);
                    hideProgress();
                    UIHelpers.showMessageDialog(PortfolioNewRequest.this.getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                }

                @Override
                public void onResult(JsonElement jsonElement) {
                    System.out.println(jsonElement);

                    if (jsonElement != null) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        jsonObject.getAsJsonObject("data");
                        JsonElement success = jsonObject.get("success");

                        // Only a true "success" shows the success dialog. Its button replaces this
                        // screen with a fresh main menu.
                        if (success != null && success.getAsBoolean() == true) {
                            hideProgress();

                            UIHelpers.showMessageDialog(PortfolioNewRequest.this.getActivity(), R.string.portfolio_success,
                                    R.string.portfolio_form_save_success, new Runnable() {
                                        @Override
                                        public void run() {
                                            switchFragment(new PortfolioMainFragment());
                                        }
                                    });
                            // Returning here keeps the error dialog below from also appearing.
                            return;
                        }
                    }
                    // success false, no success field or no result
                    hideProgress();
                    UIHelpers.showMessageDialog(PortfolioNewRequest.this.getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                }
            });
        }
    }

    @Override
    public void onSectionsLoaded() {
        // The list is reset before fetching so repeated loads do not add duplicates. Roles load
        // only after categories succeed; a failure ends the chain with the network error dialog.
        categoryTypes = new ArrayList<PortfolioCategoryType>();
        PortfolioManager.getSlpCategories(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                hideProgress();
                UIHelpers.showMessageDialog(PortfolioNewRequest.this.getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onResult(JsonElement jsonElement) {
                if (jsonElement == null) { // success false
                    // Turning a null result into an error means progress is hidden and the same
                    // network dialog is shown.
                    onError(new Exception("SLPCategories failed"));
                    return;
                }
                JsonArray categories = jsonElement.getAsJsonArray();

                for (int j = 0; j < categories.size(); ++j) {
                    // Each array element becomes one PortfolioCategoryType, kept in server order,
                    // which is the order of the category rows.
                    PortfolioCategoryType category = APIHttpClient.parseObject(categories.get(j).getAsJsonObject(), PortfolioCategoryType.class);
                    PortfolioNewRequest.this.categoryTypes.add(category);
                }

                // Roles are requested only after every category has been added.
                loadRoles();
            }
        });
    }

    @Override
    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {

    }

    /**
     * Checks run in a fixed order and stop at the first failure, so at most one dialog appears per
     * submit: attachments, start year, end year, year order, both names, organisation, location,
     * role, then categories.
     */
    public void validateForm() {
        // if any inputted data is null trigger Alert
        if (submittedValues.get("attachments") == null || ((List<String>) submittedValues.get("attachments")).size() == 0) {
            formValid = false;
            showNoAttachmentDialog();
        } else if (submittedValues.get("startSchoolYear") == null) {
            System.out.println("startyear fail");
            formValid = false;
            showNullBlockDialog();
        } else if (submittedValues.get("endSchoolYear") == null) {
            System.out.println("endyear fail");
            formValid = false;
            showNullBlockDialog();
        } else if (((YearStringOption) submittedValues.get("startSchoolYear")).value
                > ((YearStringOption) submittedValues.get("endSchoolYear")).value) {
            // Fails only when the start year is later. Start value Y with end value Y-1 fails,
            // while equal values pass, so a single-year activity is allowed.
            System.out.println("year fail");
            formValid = false;
            showNumberFailDialog();
        } else if (submittedValues.get("programmeNameEng") == null) {
            System.out.println("activityeng fail");
            formValid = false;
            showNullBlockDialog();
        } else if (submittedValues.get("programmeNameChi") == null) {
            System.out.println("activitychi fail");
            formValid = false;
            showNullBlockDialog();
        } else if (submittedValues.get("organisation") == null) {
            System.out.println("organisat fail");
            formValid = false;
            showNullBlockDialog();
        } else if (submittedValues.get("location") == null) {
            System.out.println("location fail");
            formValid = false;
            showNullBlockDialog();
        } else if (submittedValues.get("participatingRole") == null) {
            System.out.println("role fail");
            formValid = false;
            showNullBlockDialog();
        } else if (formValid) {
            // at least one category must be ticked
            untickedCount = 0;
            // Counts unticked categories, and the failure fires only once the count equals the
            // list size, on the last pass. With 3 categories all unticked, the count reaches 3 at
            // p = 2 and fails. With one ticked it ends at 2 and passes. An empty list skips the
            // loop and passes.
            for (int p = 0; p < categoryTypes.size(); p++) {
                if (!categoryTypes.get(p).ticked) {
                    untickedCount++;
                }
                if (untickedCount == categoryTypes.size()) {
                    formValid = false;
                    showNullBlockDialog();
                    System.out.println("category fail");
                }
            }
        }
    }

    @Override
    public void onGetImage(String path) {
        // Hands the chosen picture path to the row that asked for it, then clears the pending
        // listener.
        imageListener.onPickImage(path);
        imageListener = null;
    }
}
