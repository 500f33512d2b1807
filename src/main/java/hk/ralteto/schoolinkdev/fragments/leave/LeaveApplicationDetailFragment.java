/*
 * Shows one stored leave application and, while it is still editable, lets the user change the
 * reason, attach a picture and send the update to the server. onActivityCreated loads the record
 * by the "applicationID" argument and fills the views. onClick opens either the picture chooser or
 * a password confirmation. A picked image is previewed in onGetImage and uploaded later from
 * getFilePath. submitUpdate posts a multipart form and, on success, writes the server's values
 * into the local record. applicationId and leaveApplication are set in onActivityCreated and read
 * later by submitUpdate and its callback.
 */
package hk.ralteto.schoolinkdev.fragments.leave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.LeaveApplications;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class LeaveApplicationDetailFragment extends BaseImagePickerFragment implements View.OnClickListener{
    /**
     * Read from the "applicationID" argument; if the key is missing it reads as 0.
     */
    protected int applicationId;

    public RelativeLayout leaveContainer;
    public TextView leaveUserNameView;
    public TextView leaveTypeView;
    public TextView startDateView;
    public TextView endDateView;
    public EditText reasonInput;
    public TextView lastUpdateView;
    public Button attachmentButton;
    public ImageView attachedImageView;
    public Button saveButton;

    public AppUser user;
    public LeaveApplications leaveApplication;
    private DisplayImageOptions imageOptions;
    /**
     * One shared loader instance, used both for the server attachment and for a freshly picked
     * local file.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View v = inflater.inflate(
                R.layout.fragment_leave_application_detail, null);

        leaveContainer = (RelativeLayout) v.findViewById(R.id.leaveContainer);
        leaveUserNameView = (TextView) v.findViewById(R.id.leaveRecordsUserName);
        leaveTypeView = (TextView) v.findViewById(R.id.leaveRecordsType);
        startDateView = (TextView) v.findViewById(R.id.leaveRecordsStartDate);
        endDateView = (TextView) v.findViewById(R.id.leaveRecordsEndDate);
        reasonInput = (EditText) v.findViewById(R.id.leaveRecordsReason);
        attachmentButton = (Button) v.findViewById(R.id.leaveRecordsAttachment);
        lastUpdateView = (TextView) v.findViewById(R.id.leaveRecordsLastUpdate);
        attachedImageView = (ImageView) v.findViewById(R.id.attachedImage);
        saveButton = (Button) v.findViewById(R.id.saveButton);
        UIHelpers.setButtonStyle(saveButton, getContext());
        return v;
    }

    /**
     * @see Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.leave_application_menu2);
        // Caches in memory and on disk. Because the view is not reset before loading, the current
        // image stays visible until the new one arrives.
        imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();
        user = AppUser.getDefaultUser();
        applicationId = getArguments().getInt("applicationID");
        leaveApplication = LeaveApplications.findApplication(applicationId);

        attachmentButton.setOnClickListener(this);
        leaveUserNameView.setText(leaveApplication.leaveUserName);
        // An empty type hides every view tagged "leave_type". Otherwise, exactly "sick-leave"
        // shows the sick-leave text and any other value shows personal leave.
        if(!leaveApplication.leaveType.isEmpty())
            leaveTypeView.setText(getString(leaveApplication.leaveType.equals("sick-leave") ? R.string.leave_type_sick_leave : R.string.leave_type_personal_leave));
        else
            UIHelpers.hideViewsByTag(leaveContainer, "leave_type");
        // Date and time are joined with a single space.
        startDateView.setText(leaveApplication.startDate + " " + leaveApplication.startTime);
        // An empty end date hides the views tagged "leave_end", so an end time is never shown on
        // its own.
        if(!leaveApplication.endDate.isEmpty())
            endDateView.setText(leaveApplication.endDate + " " + leaveApplication.endTime);
        else
            UIHelpers.hideViewsByTag(leaveContainer, "leave_end");
        lastUpdateView.setText(leaveApplication.lastUpdateTime);
        reasonInput.setText(leaveApplication.leaveReason);

        // A record that isRead is view-only: the reason is locked and both buttons are hidden. The
        // save listener is never attached, so submitUpdate cannot be reached for it.
        if (leaveApplication.isRead()) {
            reasonInput.setEnabled(false);
            attachmentButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setOnClickListener(this);
        }

        // A null or empty attachment means no image. Otherwise the stored path is turned into a
        // full URL through getAbsoluteUrl and loaded.
        if (leaveApplication.attachmentFile != null && !leaveApplication.attachmentFile.equals("")) {
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(leaveApplication.attachmentFile), attachedImageView, imageOptions);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leaveRecordsAttachment) {
            showChoosePictureDialog();
        } else if (v.getId() == R.id.saveButton) {
            // The update goes out only after the password dialog. Both run() and a null EditText
            // send an empty password, which submitUpdate still encodes.
            UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.leave_apply_update_title, R.string.leave_apply_confirm_message, new UIHelpers.ConfirmPasswordInterface() {
                @Override
                public void run() {
                    onPasswordEntered(null);
                }

                @Override
                public void onPasswordEntered(EditText passwordInput) {
                    if (passwordInput != null) {
                        submitUpdate(passwordInput.getText().toString());
                    } else {
                        submitUpdate("");
                    }
                }
            });

        }
    }

    /**
     * Previews the picked file through a file URI; submitUpdate takes the file to upload from
     * getFilePath, not from this callback.
     */
    @Override
    public void onGetImage(String filePath) {
        imageLoader.displayImage(Uri.fromFile(new File(filePath)).toString(), attachedImageView, imageOptions);
    }

    @Override
    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.leave_application_choose_picture_title);
        // Index 0 starts the camera and any other index the gallery, so this array's order must
        // match the which check.
        builder.setItems(new String[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0)
                    pickCameraImage();
                else {
                    pickImage();
                }
            }
        });
        builder.show();
    }

    /**
     * Posts a multipart form holding the user id, the application id, the edited reason and the
     * encoded password. It adds the picked picture only when getFilePath is not null. The callback
     * below handles every result.
     */
    public void submitUpdate(String password) {
        showProgress();

        AppUser user = AppUser.getDefaultUser();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("userID", Integer.toString(user.userID));
        builder.addFormDataPart("applicationID", Integer.toString(applicationId));
        builder.addFormDataPart("LeaveApplications[leaveReason]", reasonInput.getText().toString());
        builder.addFormDataPart("password", APIHelper.encodePassword(password));

        if (getFilePath() != null) {
            Log.v("SchooLinkLog", getFilePath());
            File file = new File(getFilePath());
            // Sent with the image/png media type under the file's own name.
            builder.addFormDataPart("LeaveApplications[attachmentFile]", file.getName(),
                    RequestBody.create(MediaType.parse("image/png"), file));
        }

        APIHttpClient.post("/api/updateLeaveApplication", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int code, Object data) {
                handleResponse(code, (JsonObject)data);
            }

            @Override
            public void onException(int code, Exception e) {
                // hideProgress goes through runOnUiThread, as in handleResponse, so the spinner is
                // cleared on every outcome, even a null exception.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });

                // A null exception hides the progress without showing a message. A 403 (wrong password) shows the leave error.
                if(e != null) {
                    if (code == 403) {
                        UIHelpers.showMessageDialog(getActivity(), R.string.leave_apply_error_title, R.string.leave_apply_error_message, null);
                    } else {
                        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                    }
                    e.printStackTrace();
                }

            }

            // Only 200 has its body parsed. A non-200 code shows the leave error for 403 and the
            // network error for anything else, then returns.
            public void handleResponse(int code, JsonObject data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });

                if (code != 200) {
                    if(code == 403) {
                        UIHelpers.showMessageDialog(getActivity(), R.string.leave_apply_error_title, R.string.leave_apply_error_message, null);
                    } else {
                        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                    }
                    return;
                }

                // A 200 body must hold a boolean "success". When it is true, the server's reason
                // and attachment path replace the local copy, which is then saved. When it is
                // false, the leave error is shown and the screen stays.
                boolean success = data.get("success").getAsBoolean();
                if (success) {
                    // Only the reason and attachment path are copied from the "data" object; the
                    // record's other fields keep their values.
                    JsonObject application = data.get("data").getAsJsonObject();
                    leaveApplication.leaveReason = APIHelper.getString(application.get("leaveReason"));
                    leaveApplication.attachmentFile = APIHelper.getString(application.get("attachmentFile"));
                    leaveApplication.save();
                } else {
                    UIHelpers.showMessageDialog(getActivity(), R.string.leave_apply_error_title, R.string.leave_apply_error_message, null);
                    return;
                }

                // Reached only after a successful save, and dismissing this dialog pops the
                // fragment. Every error path returns earlier and leaves the screen open.
                UIHelpers.showMessageDialog(getActivity(), R.string.leave_apply_update_success_title, R.string.leave_apply_update_success_message, new Runnable() {
                    @Override
                    public void run() {
                        popFragment();
                    }
                });
            }
        });
    }
}
