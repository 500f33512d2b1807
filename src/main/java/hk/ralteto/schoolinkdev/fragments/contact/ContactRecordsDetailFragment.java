/*
 * Shows one locally stored contact record, found by the integer argument "recordID". It displays
 * the related user, the last update time, the content and, if present, an attachment image. The
 * image is loaded from the API's absolute URL with memory and disk caching. The mark-read button
 * is wired only for an unread record when the user may view contact records; otherwise it is
 * removed from the layout. A press asks for confirmation, then posts the user and record IDs to
 * the mark endpoint. A 200 reply with success copies the returned read time and reader ID into the
 * record, saves it and hides the button. Views are looked up in onCreateView, so onActivityCreated
 * depends on them already being set.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.WeakHashMap;

public class ContactRecordsDetailFragment extends BaseFragment implements View.OnClickListener {
    private DisplayImageOptions imageOptions;
    /**
     * Shared loader instance; the options built in onActivityCreated control caching for each
     * display call.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Set in onActivityCreated and later changed and saved by the mark-read callback, so both must
     * refer to the same object.
     */
    public ContactRecords record;
    public AppUser user;

    public RelativeLayout container;
    public TextView relatedUserNameView;
    public TextView contentView;
    public TextView lastUpdateView;
    public ImageView attachmentView;
    public Button markReadButton;

    /**
     * Kept so the confirm callback can send the ID without reading the arguments again.
     */
    private int recordId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_record_detail, null);

        this.container = (RelativeLayout) view.findViewById(R.id.contactContainer);
        this.relatedUserNameView = (TextView) view.findViewById(R.id.relatedUserName);
        this.contentView = (TextView) view.findViewById(R.id.content);
        this.attachmentView = (ImageView) view.findViewById(R.id.attachment);
        this.lastUpdateView = (TextView) view.findViewById(R.id.lastUpdateTime);
        this.markReadButton = (Button) view.findViewById(R.id.markReadButton);

        UIHelpers.setButtonStyle(this.markReadButton, this.getContext());

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTitle(R.string.contact_records_history_title);
        // Not resetting the view keeps the current image until the new one arrives; caching in
        // memory and on disk lets a record opened again reuse the attachment.
        this.imageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        this.user = AppUser.getDefaultUser();

        // get record
        Bundle b = this.getArguments();
        // The caller must put "recordID" into the arguments, as the list fragment does;
        // Bundle.getInt returns 0 for a missing key.
        this.recordId = b.getInt("recordID");
        record = ContactRecords.findRecord(this.recordId);

        // populate views
        this.relatedUserNameView.setText(record.relatedUser);
        this.lastUpdateView.setText(record.lastUpdateTime);
        this.contentView.setText(record.content);

        // mark read button
        if (!record.isRead() && this.user.canViewContactRecord()) {
            markReadButton.setOnClickListener(this);
        } else {
            markReadButton.setVisibility(View.GONE);
        }

        // Both a null and an empty file name skip loading, leaving the attachment view as the
        // layout defines it.
        if (record.attachmentFile != null && !record.attachmentFile.equals("")) {
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(record.attachmentFile), this.attachmentView, this.imageOptions);
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.markReadButton) {
            UIHelpers.showConfirmDialog(this.getActivity(), R.string.contact_records_detail_button, R.string.contact_records_confirm_mark, new Runnable() {
                public void run() {
                    Map<String, String> params = new WeakHashMap<>();
                    // Both IDs are sent as decimal strings, which is the form the parameter map
                    // holds.
                    params.put("userID", Integer.toString(user.userID));
                    params.put("recordID", Integer.toString(recordId));
                    APIHttpClient.post("/api/contactMarkRecord", params, new APIHttpClient.FutureCallback() {
                        @Override
                        public void onGetData(int statusCode, Object result) {
                            handleResponse(statusCode, (JsonObject) result);
                        }

                        public void handleResponse(int statusCode, JsonObject obj) {
                            // The status is checked before the flag; any other status, or success
                            // false, leaves both the record and the button unchanged.
                            if (statusCode == 200 && obj.get("success").getAsBoolean()) {
                                JsonObject data = obj.get("data").getAsJsonObject();
                                // Fields are set before save so the stored copy includes the
                                // server's read time and reader.
                                record.readTime = APIHelper.getString(data.get("readTime"));
                                record.readUserID = APIHelper.getInt(data.get("readUserID"));
                                record.save();

                                // Hiding a view must happen on the UI thread, so the change is
                                // posted rather than made in the network callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        markReadButton.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onException(int statusCode, Exception e) {
                        }
                    });
                }
            });
        }
    }
}
