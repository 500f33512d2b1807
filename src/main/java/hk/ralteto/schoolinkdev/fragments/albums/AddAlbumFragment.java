/*
 * Lets the user name a new photo album, pick a thumbnail from the camera or the gallery, and post
 * both as a multipart form to the photo albums REST endpoint. onCreateView binds the fields and
 * click handling, and onActivityCreated builds the image options and the name validator. The
 * picker base class reports the chosen file through onGetImage and getFilePath. Send uploads only
 * when the name is non-empty and a file path exists; the upload shows a progress indicator that
 * each callback path hides on the UI thread.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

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
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AddAlbumFragment extends BaseImagePickerFragment implements View.OnClickListener {

    private Button chooseImageButton, sendButton;
    private EditText albumNameField;
    private ImageView thumbnailView;
    private Form validationForm;

    private DisplayImageOptions imageOptions;
    /**
     * A shared loader instance, used here only to draw the picked local file into the thumbnail
     * view.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout parameters of the XML root are not resolved
        // against the container.
        View layout = inflater.inflate(R.layout.fragment_add_album, null);
        albumNameField = (EditText) layout.findViewById(R.id.albumNameET);
        chooseImageButton = (Button) layout.findViewById(R.id.chooseAlbumImage);
        chooseImageButton.setOnClickListener(this);
        thumbnailView = (ImageView) layout.findViewById(R.id.attachedImage);
        sendButton = (Button) layout.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this);
        UIHelpers.setButtonStyle(sendButton, getContext());
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These options are reused for every thumbnail display: memory and disk caching are on,
        // and the previous image stays in the view while the new one loads.
        imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();
        // Runs after onCreateView, because the validator wraps albumNameField, which onCreateView
        // assigns.
        initValidation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title comes back when the user returns to this fragment.
        this.setTitle(R.string.new_album_title);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chooseAlbumImage) {
            showChoosePictureDialog();
        } else if (v.getId() == R.id.sendButton) {
            // The form is validated first, so an empty name is reported by the validator and the
            // thumbnail check is skipped. Only a valid name plus a picked file starts the upload.
            if (validationForm.validate()) {
                if (getFilePath() != null) {
                    uploadAlbum();
                } else {
                    Toast.makeText(getActivity(), R.string.choose_album_thumbnail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onGetImage(String filePath) {
        imageLoader.displayImage(Uri.fromFile(new File(filePath)).toString(), thumbnailView, imageOptions);
    }

    @Override
    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.album_thumbnail_button)
                .setItems(new String[]{this.getString(R.string.choose_image_camera), this.getString(R.string.choose_image_gallery)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (which == 0) {
                            // Index 0 is the first list item, the camera option. Any other index
                            // is the gallery option.
                            AddAlbumFragment.this.pickCameraImage();
                        } else {
                            AddAlbumFragment.this.pickImage();
                        }
                    }
                });
        builder.show();
    }

    // Init form validation for the album name field
    public void initValidation() {
        // A new form on each call, so calling this again replaces the earlier validators instead
        // of adding to them.
        validationForm = new Form();
        Validate titleValid = new Validate(albumNameField);
        titleValid.addValidator(new NotEmptyValidator(getActivity()));
        validationForm.addValidates(titleValid);
    }

    public void uploadAlbum() {
        // Shown before the request is built; both callbacks below hide it again.
        showProgress();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("PhotoAlbums[albumName]", albumNameField.getText().toString());
        // The album is sent as published, with the flag given as the form string 1.
        builder.addFormDataPart("PhotoAlbums[published]", "1");

        // onClick calls this only with a path set. Without a path, the form would carry no image
        // part.
        if (getFilePath() != null) {
            Log.v("SchooLinkLog", getFilePath());
            File file = new File(getFilePath());
            // The part is labelled image/png, and the file's own name is sent as the part's
            // filename.
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), file);
            builder.addFormDataPart("PhotoAlbums[albumImage]", file.getName(), fileBody);
        }

        // Progress is hidden through runOnUiThread in both callbacks, so the UI change happens on
        // the main thread.
        RestClient.postRestJsonObject("/rest/photoAlbums", builder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int status, Object data) {
                handleData(status, (JsonObject) data);
            }

            @Override
            public void onException(int status, Exception ex) {
                AddAlbumFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
                // A null exception only hides the progress; no dialog is shown.
                if (ex != null) {
                    UIHelpers.showMessageDialog(AddAlbumFragment.this.getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                    ex.printStackTrace();
                }
            }

            // Hides progress for every status. Only a 200 response has its body logged.
            public void handleData(int status, final JsonObject data) {
                AddAlbumFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
                // request is successful
                if (status == 200) {
                    Log.v("SchooLinkLog", data.toString());
                }
            }
        });
    }
}
