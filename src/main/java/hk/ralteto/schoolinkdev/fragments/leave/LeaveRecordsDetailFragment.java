package hk.ralteto.schoolinkdev.fragments.leave;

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
import hk.ralteto.schoolinkdev.models.LeaveApplications;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows one leave application from local storage and lets the user mark it read after confirming.
 */
public class LeaveRecordsDetailFragment extends BaseFragment implements View.OnClickListener {
    public AppUser user;
    public LeaveApplications application;

    private int leaveApplicationId;
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public RelativeLayout container;
    public TextView userNameView;
    public TextView typeView;
    public TextView startDateView;
    public TextView endDateView;
    public TextView reasonView;
    public TextView lastUpdateView;
    public ImageView attachmentView;
    public Button markReadButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leave_records_detail, null);

        // All views are found here; onActivityCreated fills them, so it must run after this.
        this.container = (RelativeLayout) view.findViewById(R.id.leaveContainer);
        userNameView = (TextView) view.findViewById(R.id.leaveRecordsUserName);
        typeView = (TextView) view.findViewById(R.id.leaveRecordsType);
        startDateView = (TextView) view.findViewById(R.id.leaveRecordsStartDate);
        endDateView = (TextView) view.findViewById(R.id.leaveRecordsEndDate);
        reasonView = (TextView) view.findViewById(R.id.leaveRecordsReason);
        attachmentView = (ImageView) view.findViewById(R.id.leaveRecordsAttachment);
        lastUpdateView = (TextView) view.findViewById(R.id.leaveRecordsLastUpdate);
        markReadButton = (Button) view.findViewById(R.id.markReadButton);
        UIHelpers.setButtonStyle(markReadButton, getContext());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.leave_records_detail_title);

        imageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        user = AppUser.getDefaultUser();
        // Requires an int "leaveApplicationID" argument; Bundle.getInt gives 0 when it is missing.
        leaveApplicationId = getArguments().getInt("leaveApplicationID");
        // The result is used without a null check, so the application must already be stored
        // locally.
        application = LeaveApplications.findApplication(leaveApplicationId);

        if (! application.leaveUserGroup.isEmpty()) {
            userNameView.setText(application.leaveUserName + " (" + application.leaveUserGroup + ")");
        } else {
            userNameView.setText(application.leaveUserName);
        }

        if (! application.leaveType.isEmpty()) {
            // Only "sick-leave" maps to the sick-leave string; any other non-empty type is shown
            // as personal leave.
            typeView.setText(getString(application.leaveType.equals("sick-leave") ? R.string.leave_type_sick_leave : R.string.leave_type_personal_leave));
        } else {
            // With no type, every view tagged "leave_type" in the container is hidden, label
            // included.
            UIHelpers.hideViewsByTag(container, "leave_type");
        }

        startDateView.setText(application.startDate + " " + application.startTime);

        if (! application.endDate.isEmpty()) {
            endDateView.setText(application.endDate + " " + application.endTime);
        } else {
            // Same for the end: an empty endDate hides views tagged "leave_end".
            UIHelpers.hideViewsByTag(container, "leave_end");
        }

        lastUpdateView.setText(application.lastUpdateTime);
        reasonView.setText(application.leaveReason);

        // Already read: the button is hidden and never gets a listener.
        if (application.isRead()) {
            markReadButton.setVisibility(View.GONE);
        } else {
            markReadButton.setOnClickListener(this);
        }

        // Loads only when a path is present; the path is resolved to a full URL by APIHttpClient.
        if ((application.attachmentFile != null) && (! application.attachmentFile.equals(""))) {
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(application.attachmentFile), attachmentView, imageOptions);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.markReadButton) {
            UIHelpers.showConfirmDialog(getActivity(), R.string.leave_records_detail_button, R.string.leave_records_confirm_mark, new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new WeakHashMap<String, String>();
                    params.put("userID", Integer.toString(user.userID));
                    params.put("applicationID", Integer.toString(leaveApplicationId));

                    APIHttpClient.post("/api/markLeaveApplicationRead", params, new APIHttpClient.FutureCallback() {
                        @Override
                        public void onGetData(int statusCode, Object rawData) {
                            this.handleMarkReadResponse(statusCode, (JsonObject) rawData);
                        }

                        public void handleMarkReadResponse(int statusCode, JsonObject response) {
                            // Only a 200 with success true changes anything; otherwise the button
                            // stays visible so the user can try again.
                            if ((statusCode == 200) && (response.get("success").getAsBoolean())) {

                                JsonObject data = response.get("data").getAsJsonObject();
                                // Copies the server's read time and reader into the local record
                                // and saves it, so isRead and the read and unread counts elsewhere
                                // see the change.
                                application.readTime = APIHelper.getString(data.get("readTime"));
                                application.readUserID = APIHelper.getInt(data.get("readUserID"));
                                application.save();

                                // The reply may arrive off the main thread.
                                runOnUiThread(new Runnable() {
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
