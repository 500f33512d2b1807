/*
 * Backs the portfolio entry forms: it fetches participation roles and the sections students may
 * upload to, tracks which category rows are ticked and which attachment rows hold a value as the
 * user edits, and turns the collected values into a multipart POST body. loadRoles fills
 * portfolioRoles and then rebuilds the form descriptor on the UI thread. loadSections keeps only
 * sections flagged for student upload and hands off to the subclass through onSectionsLoaded.
 * onValueChanged writes into the inherited formValues map, and buildMultipartBody reads
 * categoryTypes and the first loaded section, so both lists must be filled before a submit is
 * built.
 */
package hk.ralteto.schoolinkdev.base;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.DateTime;

public abstract class BasePortfolioFormFragment extends BaseFormFragment {
    /**
     * Filled by loadSections with only the sections whose isStudentUpload is 1; the first entry
     * supplies the sectionID sent on submit.
     */
    public ArrayList<PortfolioSection> portfolioSections;
    public ArrayList<PortfolioRole> portfolioRoles;
    /**
     * Must be set before any value change or submit: onValueChanged toggles entries by their
     * English string, and buildMultipartBody sends the IDs of the ticked ones.
     */
    public ArrayList<PortfolioCategoryType> categoryTypes;
    public List<SchoolStringOption> schoolOptions;
    public List<YearStringOption> yearOptions;

    public SectionDescriptor activitySection;
    public SectionDescriptor attachmentSection;
    public SectionDescriptor categorySection;
    public SectionDescriptor roleSection;
    public SectionDescriptor yearSection;
    public SectionDescriptor prizeSection;

    public RowDescriptor activityNameRow;
    public RowDescriptor activityNameChiRow;
    public RowDescriptor programmeNameChiRow;
    public RowDescriptor descriptionRow;
    public RowDescriptor organisationRow;
    public RowDescriptor prizeNameEngRow;
    public RowDescriptor prizeNameChiRow;
    public RowDescriptor locationRow;
    public RowDescriptor startYearRow;
    public RowDescriptor endYearRow;
    public RowDescriptor endDateRow;
    public RowDescriptor participatingRoleRow;

    public boolean formValid;

    public Map<String, Object> submittedValues;
    /**
     * Both start at zero in the constructor; categoryCount grows by one for each ticked category
     * every time buildMultipartBody runs.
     */
    public int untickedCount, categoryCount;

    public BasePortfolioFormFragment(){
        untickedCount = 0;
        categoryCount = 0;
        formValid = true;
    }

    /**
     * Resets portfolioRoles and fetches roles asynchronously; on success it appends each parsed
     * role and rebuilds the form, and on failure it logs, hides progress and shows a network error
     * dialog.
     */
    public void loadRoles() {
        portfolioRoles = new ArrayList<>();

        PortfolioManager.getSlpRoles(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onResult(JsonElement json) {
                // A null result means the server reported failure, so it takes the same path as an
                // exception and returns before the list is touched.
                if (json == null) { // success false
                    onError(new Exception("SLPRoles failed"));
                    return;
                }
                JsonArray jsonArray = json.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    PortfolioRole portfolioRole = APIHttpClient.parseObject(jsonArray.get(i).getAsJsonObject(), PortfolioRole.class);
                    portfolioRoles.add(portfolioRole);
                }

                hideProgress();
                // The form is rebuilt through runOnUiThread so the descriptor work touches views
                // on the UI thread, whatever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    public void run() {
                        initDescriptor();
                    }
                });
            }
        });
    }

    /**
     * Same flow as loadRoles but keeps only sections whose isStudentUpload equals 1, e.g. three
     * sections flagged 1, 0, 1 leave two, and then defers to the subclass through onSectionsLoaded
     * instead of rebuilding the form itself.
     */
    public void loadSections() {
        portfolioSections = new ArrayList<>();

        PortfolioManager.getSlpSections(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onResult(JsonElement json) {
                JsonArray jsonArray = json.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    PortfolioSection portfolioSection = APIHttpClient.parseObject(jsonArray.get(i).getAsJsonObject(), PortfolioSection.class);
                    if (portfolioSection.isStudentUpload == 1)
                        portfolioSections.add(portfolioSection);
                }

                onSectionsLoaded();
            }
        });
    }

    /**
     * Each of the three dialogs below shows an error message with a do-nothing dismiss action, so
     * the form stays as it was.
     */
    public void showNoAttachmentDialog() {
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_no_attachment, new Runnable() {
            public void run() {

            }
        });
    }

    public void showNullBlockDialog() {
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_have_null_block, new Runnable() {
            public void run() {

            }
        });
    }

    public void showNumberFailDialog() {
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_number_fail, new Runnable() {
            public void run() {

            }
        });
    }

    /**
     * Each change event flips the ticked flag of any category whose English string equals the row
     * tag, rather than reading the new value, so two changes on the same row return it to
     * unticked.
     */
    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
        String tag = rowDescriptor.getTag();
        for (int i = 0; i < categoryTypes.size(); i++) {
            if (tag.equals(categoryTypes.get(i).getEngString())) {
                categoryTypes.get(i).setTicked(!(categoryTypes.get(i).ticked));
            }
        }
        // Rows whose tag contains "attachment" are gathered into one map under the "attachments"
        // key, keyed by row tag with the new value as a string; clearing a row removes its entry,
        // and every other row is stored under its own tag.
        if (tag.contains("attachment")) {
            Map<String, String> attachments;
            if(hasValue("attachments"))
                attachments = (Map)getRawValue("attachments");
            else
                attachments = new HashMap<>();
            if(newValue != null)
                attachments.put(tag, (String)newValue.getValue());
            else
                attachments.remove(tag);

            // Put back even when the map was read from formValues, so the first attachment creates
            // the key.
            formValues.put("attachments", attachments);
        }
        else {
            formValues.put(rowDescriptor.getTag(), newValue);
        }
    }

    /**
     * Builds a FORM multipart body in this order: one attachments[] part per path, the section and
     * activity names, the optional text fields only when present, location, years, end date, role,
     * a fixed isApproved, and one sLPCategories[] part per ticked category.
     */
    public MultipartBody.Builder buildMultipartBody(Map<String, Object> formData) {
        MultipartBody.Builder postBody = new MultipartBody.Builder();
        postBody.setType(MultipartBody.FORM);
        List<String> attachmentdata = (List) formData.get("attachments");
        int attachmentCount = 0;
        for (String path : attachmentdata) {
            Log.v("SchooLinkLog", "Portfolio: " + path);
            // The media type comes from the text after the last dot, e.g. /sdcard/a/photo.jpg
            // gives image/jpg; a path with no dot makes lastIndexOf return -1, so the whole path
            // becomes the suffix.
            String suffix = path.substring(path.lastIndexOf('.') + 1);
            File file;
            // Remote paths are uploaded from Universal Image Loader's disk cache instead of being
            // fetched again; local paths are read straight from the file system.
            if(path.startsWith("http")) {
                file = DiskCacheUtils.findInCache(path, ImageLoader.getInstance().getDiskCache());
                // Not cached (yet): the cache's own file for the URL, which does not exist, so the
                // upload fails and the caller's onError reports it.
                if (file == null)
                    file = ImageLoader.getInstance().getDiskCache().get(path);
                Log.v("SchooLinkLog", "Portfolio File Exist: " + file.exists());
            }
            else
                file = new File(path);

            // Parts are named Attachment1, Attachment2 and so on, in list order.
            attachmentCount++;
            postBody.addFormDataPart("attachments[]", "Attachment" + attachmentCount, RequestBody.create(MediaType.parse("image/" + suffix), file));
        }
        // The section is taken from the first entry of portfolioSections, so loadSections must
        // have kept at least one section.
        postBody.addFormDataPart("sectionID", Integer.toString(portfolioSections.get(0).sectionID));
        // The form's programme name rows map to the server's activityName fields; both values are
        // required and are converted with no null check.
        postBody.addFormDataPart("activityName", formData.get("programmeNameEng").toString());
        postBody.addFormDataPart("activityNameChi", formData.get("programmeNameChi").toString());
        if (formData.get("description") != null) {
            postBody.addFormDataPart("activityDescriptionChi", formData.get("description").toString());
        }
        if (formData.get("organisation") != null) {
            postBody.addFormDataPart("organization", formData.get("organisation").toString());
        }
        if (formData.get("prizeNameEng") != null) {
            postBody.addFormDataPart("prizeNameEng", formData.get("prizeNameEng").toString());
        }
        if (formData.get("prizeNameChi") != null) {
            postBody.addFormDataPart("prizeNameChi", formData.get("prizeNameChi").toString());
        }
        // Location option value 0 is sent as InsideSchool and 1 as OutsideSchool; any other value
        // sends no location part.
        if(((SchoolStringOption) formData.get("location")).value == 0) {
            postBody.addFormDataPart("location", "InsideSchool");
        } else if(((SchoolStringOption) formData.get("location")).value == 1) {
            postBody.addFormDataPart("location", "OutsideSchool");
        }
        // The years are sent as the numeric value of the chosen year options, not their display
        // text.
        postBody.addFormDataPart("startYear", Integer.toString(((YearStringOption) formData.get("startSchoolYear")).value));
        postBody.addFormDataPart("endYear", Integer.toString(((YearStringOption) formData.get("endSchoolYear")).value));
        Date date = ((Date) formData.get("endDate"));
        // Joda's DateTime formats the Date in the device's default time zone, giving a yyyy-MM-dd
        // string.
        String endDate = new DateTime(date).toString("yyyy-MM-dd");
        System.out.println(endDate);
        postBody.addFormDataPart("endDate", endDate);
        postBody.addFormDataPart("roleID", Integer.toString(((PortfolioRole) formData.get("participatingRole")).roleID));
        // New entries are always submitted with isApproved set to 0.
        postBody.addFormDataPart("isApproved", Integer.toString(0));
        // Only categories with ticked true are sent, one repeated sLPCategories[] part each.
        for (int i = 0; i < categoryTypes.size(); i++) {
            if (categoryTypes.get(i).ticked == true) {
                categoryCount++;
                postBody.addFormDataPart("sLPCategories[]", Integer.toString(categoryTypes.get(i).categoryID));
            }
        }
        return postBody;
    }

    @Override
    public void initDescriptor() {
        super.initDescriptor();
    }

    /**
     * Called from loadSections once portfolioSections holds the filtered list; subclasses continue
     * their setup here.
     */
    public abstract void onSectionsLoaded();
}
