/*
 * Lets the user write a contact record for one recipient chosen in a spinner. An image can be
 * attached from the camera or the gallery, and the record is submitted after a password
 * confirmation. The spinner names and relatedUsers are kept in the same order, so the selected
 * position picks the user to send for. Submission builds a multipart form with the submitter ID,
 * the recipient ID, the content, the encoded password and, if a file was picked, that file. The
 * progress indicator is shown before posting and hidden on both the data and the exception path.
 * On success the returned record goes to ContactRecords and the fragment pops after the success
 * dialog; failures show a dialog chosen by status.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.throrinstudio.android.common.libs.validator.Form;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ContactRecordsFormFragment extends BaseImagePickerFragment implements View.OnClickListener {
    public RelativeLayout container;
    public Spinner studentSpinner;
    public EditText contentInput;
    public Button attachmentButton;

    public ImageView attachedImageView;
    public Button sendButton;

    public CustomerInfo customer;
    /**
     * Parallel to relatedUsers: entry i here is the name of user i there, and submitRecord depends
     * on that pairing.
     */
    public List<String> recipientNames = new ArrayList<>();
    public List<AppUser> relatedUsers;
    public AppUser currentUser;

    private DisplayImageOptions imageOptions;
    private Form validationForm;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_record_form, null);

        this.container = (RelativeLayout) view.findViewById(R.id.contactContainer);
        this.studentSpinner = (Spinner) view.findViewById(R.id.selectStudent);
        this.contentInput = (EditText) view.findViewById(R.id.content);
        this.attachmentButton = (Button) view.findViewById(R.id.chooseAttachment);
        this.attachedImageView = (ImageView) view.findViewById(R.id.attachedImage);
        this.sendButton = (Button) view.findViewById(R.id.sendButton);

        UIHelpers.setButtonStyle(this.sendButton, this.getContext());

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTitle(R.string.contact_records_create_title);
        this.imageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        this.customer = this.application.getCustomer();
        this.currentUser = AppUser.getDefaultUser();

        // 获取关联用户
        this.relatedUsers = AppUser.getRelatedUsers();
        // Names are appended in the same order as the users, which sets up the index pairing.
        for (AppUser user : this.relatedUsers) {
            this.recipientNames.add(user.getName());
        }

        if (!currentUser.hideUserTab()) {  // 没有关联用户时, 把当前用户插入到第一位
            if (this.relatedUsers.size() <= 0) {
                // Inserting at index 0 in both lists keeps them aligned; the spinner then starts
                // on the current user.
                this.relatedUsers.add(0, this.currentUser);
                this.recipientNames.add(0, this.currentUser.getName());
            }
        }

        // The adapter is built over recipientNames, so it must be filled before this point. If the
        // user tab is hidden and there are no related users, the spinner stays empty and there is
        // no one to send to.
        ArrayAdapter<String> studentSpinnerAdapter = new ArrayAdapter(this.getActivity(),
                android.R.layout.simple_list_item_1, this.recipientNames);
        this.studentSpinner.setAdapter(studentSpinnerAdapter);
        // With no entries, getSelectedItemPosition would give an invalid index, so disabling send
        // keeps submitRecord from being reached with an empty relatedUsers.
        this.sendButton.setEnabled(!this.recipientNames.isEmpty());

        // button listeners
        this.attachmentButton.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);

        // Creates the Form that validateForm checks; it must exist before the first send click.
        this.resetForm();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.chooseAttachment) {
            this.showChoosePictureDialog();
        } else if (view.getId() == R.id.sendButton && this.validateForm()) {
            UIHelpers.showPasswordConfirmDialog(this.getActivity(), R.string.contact_records_confirm_title,
                    R.string.contact_records_confirm_message, new UIHelpers.ConfirmPasswordInterface(){
                        @Override
                        public void run(){
                            // This path has no password field, so null is passed and submission
                            // goes ahead with an empty password.
                            onPasswordEntered(null);
                        }
                        @Override
                        public void onPasswordEntered(EditText passwordInput){
                            if (passwordInput != null) {
                                // The keyboard is hidden using the input's window token before the
                                // request starts.
                                UIHelpers.hideKeyboard(ContactRecordsFormFragment.this.getContext(), passwordInput.getWindowToken());
                                submitRecord(passwordInput.getText().toString());
                            } else {
                                submitRecord("");
                            }
                        }
                    });
        }
    }

    /**
     * The picker supplies a file path; it is turned into a file URI because the image loader takes
     * URIs.
     */
    public void onGetImage(String filePath) {
        String url = Uri.fromFile(new File(filePath)).toString();
        this.imageLoader.displayImage(url, this.attachedImageView, this.imageOptions);
    }

    public void resetForm() {
        this.validationForm = new Form();
    }

    public boolean validateForm() {
        boolean result = true;
        if (!this.validationForm.validate()) result = false;
        return result;
    }

    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.contact_records_choose_attachment)
                .setItems(new String[]{getString(R.string.choose_image_camera),
                        getString(R.string.choose_image_gallery)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The index follows the order of the items array: 0 is the camera, and any
                        // other index opens the gallery.
                        if (which == 0) {
                            pickCameraImage();
                        } else {
                            pickImage();
                        }
                    }
                });
        builder.show();
    }

    public void submitRecord(String pwd) {
        // Shown before the request; the data and exception callbacks both post hideProgress, so it
        // is cleared on either outcome.
        this.showProgress();

        int userID = AppUser.getDefaultUser().userID;
        // The spinner position indexes relatedUsers directly, which is correct only while the two
        // lists stay aligned.
        AppUser relatedUser = this.relatedUsers.get(this.studentSpinner.getSelectedItemPosition());

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("ContactRecords[submitUserID]", Integer.toString(userID));
        bodyBuilder.addFormDataPart("ContactRecords[relatedUserID]", Integer.toString(relatedUser.userID));
        bodyBuilder.addFormDataPart("ContactRecords[content]", this.contentInput.getText().toString());
        // Even an empty password from the no-input path is passed through encodePassword.
        bodyBuilder.addFormDataPart("password", APIHelper.encodePassword(pwd));
        // A null path means no image was picked, so the attachment part is left out.
        if (this.getFilePath() != null) {
            Log.v("SchooLinkLog", this.getFilePath());
            File file = new File(this.getFilePath());
            // The part uses the file's own name and is declared as image/png.
            bodyBuilder.addFormDataPart("ContactRecords[attachmentFile]",
                    file.getName(), RequestBody.create(MediaType.parse("image/png"), file));
        }

        APIHttpClient.post("/api/contactSubmitRecord", bodyBuilder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object result) {
                handleResponse(statusCode, (JsonObject) result);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // The progress indicator is cleared before the status is looked at, so it goes
                // away whatever the outcome.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });

                // Other statuses show no dialog here. Only a true success flag stores the returned
                // record locally and shows the success dialog and the pop; a false one shows the
                // error and keeps the form.
                if (statusCode == 200) {
                    boolean success = obj.get("success").getAsBoolean();
                    if (success) {
                        // The server's copy of the new record is stored through ContactRecords
                        // before the success dialog opens.
                        ContactRecords.handleJsonObject(obj.get("data").getAsJsonObject());
                    } else {
                        UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.contact_records_error_title,
                                R.string.contact_records_error_message, null);
                        return;
                    }

                    UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.contact_records_success_title,
                            R.string.contact_records_success_message, new Runnable() {
                                public void run() {
                                    // Popping happens in the dialog's callback, so the form stays
                                    // until that runnable runs.
                                    popFragment();
                                }
                            });
                }
            }

            @Override
            public void onException(int statusCode, final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });

                // A null exception shows nothing. Otherwise 403 gives the record error, 500 the
                // no-class error, and any other status the network error.
                if (e != null) {
                    if (statusCode == 403) {
                        UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.contact_records_error_title,
                                R.string.contact_records_error_message, null);
                    } else if (statusCode == 500) {
                        UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.error_title,
                                R.string.contact_records_error_no_class, null);
                    } else {
                        UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.network_error_title,
                                R.string.network_error_message, null);
                    }
                    e.printStackTrace();
                }
            }
        });
    }
}
