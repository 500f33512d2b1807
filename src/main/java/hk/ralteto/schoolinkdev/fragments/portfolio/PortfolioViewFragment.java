/*
 * Shows a user's portfolio activity records for one school year, as a form grouped by portfolio
 * section. The user and year are resolved first, and then the year's records are fetched. That
 * callback calls loadSections, which fetches the sections, records mainSectionID and then builds
 * the form with initDescriptor on the UI thread. So initDescriptor needs both records and sections
 * filled before it runs. Each row is tagged with its record's activityID. onFormRowClick parses
 * that tag back to find the record and opens PortfolioEditRequest. onValueChanged stores edits in
 * formValues under the same tag.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRecord;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PortfolioViewFragment extends BaseFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener {

    /**
     * Filled from the activities response, before sections are requested.
     */
    public List<PortfolioRecord> records;
    public List<PortfolioSection> sections;
    /**
     * currentSection and currentRow are only working references used while initDescriptor builds
     * the form.
     */
    SectionDescriptor currentSection;
    RowDescriptor currentRow;
    /**
     * The sectionID of the first section with isStudentUpload == 1. It stays 0 (the int default)
     * when no section qualifies, and it is sent to the edit screen as a string.
     */
    public int mainSectionID;
    private AppUser user;
    private PortfolioYear year;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With arguments, "userID" takes precedence over "appUser", and the year must come from
        // the "year" argument.
        if (getArguments() != null) {
            year = (PortfolioYear) getArguments().getSerializable("year");

            if (getArguments().containsKey("userID")) {
                int userID = getArguments().getInt("userID");
                user = AppUser.findUser(userID);
            } else if (getArguments().containsKey("appUser")) {
                user = (AppUser) getArguments().getSerializable("appUser");
            }
        } else {
            user = AppUser.getDefaultUser();
            // and this year's records, the year the new-record form centres on
            year = new PortfolioYear();
            // The default year spans the current calendar year Y to Y + 1.
            year.startYear = Calendar.getInstance().get(Calendar.YEAR);
            year.endYear = year.startYear + 1;
        }

        showProgress(false);
        records = new ArrayList<PortfolioRecord>();

        // Only startYear goes to the request, so the year's endYear does not affect which records
        // are fetched.
        PortfolioManager.getPortfolioActivities(user.userID, year.startYear, new AppManager.GetJsonCallback() {

            @Override
            public void onResult(JsonElement json) {
                System.out.println(json);

                JsonArray array = json.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject obj = array.get(i).getAsJsonObject();
                    PortfolioRecord record = APIHttpClient.parseObject(obj, PortfolioRecord.class);
                    records.add(record);
                }

                // Sections are requested only after the records are parsed, so initDescriptor
                // later finds records already complete.
                loadSections();
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


    }

    @Override
    public void onResume() {
        super.onResume();

        AppUser loginUser = AppUser.getDefaultUser();
        // When viewing your own records, the title is plain. For another user, " - " and that
        // user's name are appended.
        if (loginUser.userID == user.userID)
            setTitle(R.string.portfolio_view_record);
        else
            setTitle(getString(R.string.portfolio_view_record) + " - " + user.getName());
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void initDescriptor() {
        super.initDescriptor();
        // Each portfolio section becomes one form section, in the order the server returned them.
        for (int s = 0; s < sections.size(); s++) {
            // The English name is the section's tag and getName() gives the displayed title.
            currentSection = SectionDescriptor.newInstance(sections.get(s).getSectionNameEng(), sections.get(s).getName());
            formDescriptor.addSection(currentSection);
            if (records.size() > 0) {
                for (int i = 0; i < records.size(); i++) {
                    // A record is listed under the section whose sectionID it matches. A record
                    // matching no section gets no row.
                    if (sections.get(s).sectionID == records.get(i).sectionID) {
                        // A default locale language containing "en" shows the English activity
                        // name. Any other language shows the Chinese name.
                        String name = (Locale.getDefault().getLanguage().contains("en") ? records.get(i).activityName : records.get(i).activityNameChi);
                        // The tag is the activityID as text, for example 42 becomes "42".
                        // onFormRowClick and onValueChanged rely on this tag. The row's value is
                        // looked up with getValue under the same tag.
                        currentRow = RowDescriptor.newInstance("" + records.get(i).activityID, "textField", name, getValue("" + records.get(i).activityID));
                        currentSection.addRow(currentRow);
                    }
                }
            }

        }


        // The manager is created only after every section and row has been added, then bound to
        // formListView.
        formManager = new FormManager();
        formManager.setup(formDescriptor, formListView, getActivity());

        // Set the row change listener on the main FormManager
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowValueChangedListener(this);
    }

    @Override
    public void onFormRowClick(FormItemDescriptor formRow) {
        try {
            // A tag that is not numeric throws here. The exception is printed and nothing is
            // opened.
            int id = Integer.parseInt(formRow.getTag());
            showProgress(false);
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).activityID == id) {
                    Bundle bundle = new Bundle();
                    // Insert all variable here
                    bundle.putString("activityID", records.get(i).activityID + "");
                    bundle.putString("sectionID", records.get(i).sectionID + "");
                    bundle.putString("activityName", records.get(i).activityName);
                    bundle.putString("activityNameChi", records.get(i).activityNameChi);
                    bundle.putString("activityDescription", records.get(i).activityDescription);
                    bundle.putString("activityDescriptionChi", records.get(i).activityDescriptionChi);

                    bundle.putString("prizeNameEng", records.get(i).prizeNameEng);
                    bundle.putString("prizeNameChi", records.get(i).prizeNameChi);

                    bundle.putString("location", records.get(i).location);
                    bundle.putString("startYear", "" + records.get(i).startYear);
                    // The "endDate" key is left out entirely when the record has no end date.
                    if (records.get(i).endDate != null)
                        bundle.putString("endDate", records.get(i).endDate.toString());
                    bundle.putString("endYear", "" + records.get(i).endYear);
                    bundle.putString("roleID", records.get(i).roleID + "");
                    bundle.putString("organization", records.get(i).organization);
                    bundle.putString("mainSectionID", mainSectionID + "");
                    ArrayList<String> attachments = new ArrayList<String>();
                    // Attachments are copied into a fresh list, so the "attachments" key is always
                    // present, as an empty list when the record has none.
                    if (records.get(i).attachments != null) {
                        attachments.addAll(records.get(i).attachments);
                    }
                    bundle.putStringArrayList("attachments", attachments);
                    final PortfolioEditRequest fragment = new PortfolioEditRequest();
                    fragment.setArguments(bundle);
                    pushFragment(fragment);
                }
            }
        } catch (NumberFormatException e) {
            System.out.println(e);
        }

    }

    @Override
    public void onValueChanged(RowDescriptor newRow, Value<?> oldValue, Value<?> newValue) {
        // Edits are kept in formValues keyed by the row tag, which is the activityID string.
        formValues.put(newRow.getTag(), newValue);
    }

    public void loadSections() {
        sections = new ArrayList<PortfolioSection>();

        PortfolioManager.getSlpSections(new AppManager.GetJsonCallback() {

            @Override
            public void onResult(JsonElement json) {
                {
                    // When the response is null, sections stays empty but the form is still built
                    // below, with no sections or rows.
                    if (json != null) {
                        System.out.println(json);
                        JsonArray array = json.getAsJsonArray();
                        for (int i = 0; i < array.size(); i++) {
                            JsonObject obj = array.get(i).getAsJsonObject();
                            PortfolioSection sect = APIHttpClient.parseObject(obj, PortfolioSection.class);
                            sections.add(sect);
                        }
                        // remember the first section that students may upload to
                        for (int i = 0; i < array.size(); i++) {
                            JsonObject obj = array.get(i).getAsJsonObject();
                            PortfolioSection sect = APIHttpClient.parseObject(obj, PortfolioSection.class);
                            if (sect.isStudentUpload == 1) {
                                mainSectionID = sect.sectionID;
                                break;
                            }
                        }
                    }

                    // initDescriptor creates the FormManager and binds it to the list view, so it
                    // must run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initDescriptor();
                            hideProgress();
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

}
