/*
 * Lets a fragment obtain one image from the gallery or camera through the multipicker library and
 * hands its path to onGetImage. showChoosePictureDialog offers both sources. Each pick first
 * checks storage and camera permission, requesting them under its own code (4097 for the gallery,
 * 4098 for the camera), and onRequestPermissionsResult retries the pick when both are granted. The
 * picker's activity result arrives in onActivityResult, which submits it to a picker, rebuilding
 * one if the fragment was recreated, and the library then calls onImagesChosen. filePath is kept
 * in the saved instance state.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import hk.ralteto.schoolinkdev.R;

import java.util.List;

public abstract class BaseImagePickerFragment extends BaseFragment implements ImagePickerCallback {
    private ImagePicker imagePicker;
    private CameraImagePicker cameraImagePicker;
    /**
     * Holds the camera output path between pickCameraImage and the result, and afterwards the
     * chosen image's original path.
     */
    private String filePath;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // check for savedstate
        if (savedInstanceState != null && savedInstanceState.containsKey("pickerPath")) {
            // Needed for camera picks. If the fragment was recreated while the camera app ran,
            // cameraImagePicker is null on return, and reinitialize needs this path.
            filePath = savedInstanceState.getString("pickerPath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Stored even when null. On restore, containsKey is then true and filePath is simply set
        // back to null.
        state.putString("pickerPath", filePath);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so onGetImage is not called for them.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // The picker is null here when the fragment was recreated. A gallery pick needs no
                // saved path, so a new picker with this callback is enough.
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(BaseImagePickerFragment.this);
                    imagePicker.setImagePickerCallback(BaseImagePickerFragment.this);
                }
                imagePicker.submit(data);

            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (cameraImagePicker == null) {
                    cameraImagePicker = new CameraImagePicker(BaseImagePickerFragment.this);
                    cameraImagePicker.setImagePickerCallback(BaseImagePickerFragment.this);
                    // Hands the recreated camera picker the output path that pickCameraImage
                    // recorded.
                    cameraImagePicker.reinitialize(filePath);
                }
                System.out.println("it will submit");
                cameraImagePicker.submit(data);
            }
        }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Only the first image is used. An empty list leaves filePath unchanged and skips
        // onGetImage.
        if (list.size() > 0) {
            ChosenImage image = list.get(0);
            // get the image path and pass it on
            filePath = image.getOriginalPath();
            onGetImage(filePath);
        }
    }

    /**
     * Library errors end the pick without calling onGetImage.
     */
    @Override
    public void onError(String s) {

    }

    /**
     * Check storage and camera permission, requesting them if missing
     *
     * @return true if the permissions are already granted
     */
    private boolean checkPermission(int resultCode) {
        // need permission to access image
        int readPermissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // need permission to access camear
        int cameraPermissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        // if failed then request permission from user
        if (readPermissionResult != PackageManager.PERMISSION_GRANTED || cameraPermissionResult != PackageManager.PERMISSION_GRANTED) {
            // request the permission
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, resultCode);
            // Returning false makes the caller do nothing for now; the pick resumes from
            // onRequestPermissionsResult once the user answers.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make sure it's our original storage request
        if (requestCode == 4097) {
            // The pick restarts only when both requested permissions, storage and camera, were
            // granted; otherwise checkPermission would ask again at once.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // user has given us permission to continue
                pickImage();
            }
        } else if (requestCode == 4098) {
            // grantResults follows the order requested in checkPermission, storage first and
            // camera second. A denial of either ends the camera flow with no callback.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // user has given us permission to continue
                pickCameraImage();
            }
        }
    }

    /**
     * Returns the last chosen image path, or the pending camera output path while a camera pick is
     * under way, or null before any pick.
     */
    public String getFilePath() {
        return filePath;
    }

    public void showChoosePictureDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(R.string.album_thumbnail_button)
                .setItems(new String[]{getString(R.string.choose_image_camera),
                                getString(R.string.choose_image_gallery)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Index 0 is the camera entry because it is listed first in
                                // setItems. Any other index goes to the gallery.
                                if (which == 0) {
                                    // camera
                                    pickCameraImage();
                                } else {
                                    // gallery
                                    pickImage();
                                }
                            }
                        }
                );
        // show it
        alertDialogBuilder.show();
    }

    /**
     * Receives the original path of the first chosen image. The same path stays readable through
     * getFilePath.
     */
    public abstract void onGetImage(String filePath);

    /**
     * Start picking image from galery
     */
    public void pickImage() {
        // Code 4097 ties a permission answer to the gallery branch of onRequestPermissionsResult.
        if (checkPermission(4097)) {
            // start the image picker app
            imagePicker = new ImagePicker(this);
            // Copies go to the external cache dir, and metadata and thumbnails are turned off, so
            // only the original path is used afterwards.
            imagePicker.setCacheLocation(CacheLocation.EXTERNAL_CACHE_DIR);
            imagePicker.setImagePickerCallback(BaseImagePickerFragment.this);
            imagePicker.shouldGenerateMetadata(false);
            imagePicker.shouldGenerateThumbnails(false);
            imagePicker.pickImage();

        }
    }

    /**
     * start get image from camera
     */
    public void pickCameraImage() {
        // Code 4098 ties a permission answer to the camera branch of onRequestPermissionsResult.
        if (checkPermission(4098)) {

            cameraImagePicker = new CameraImagePicker(this);
            cameraImagePicker.setCacheLocation(CacheLocation.EXTERNAL_CACHE_DIR);
            cameraImagePicker.setImagePickerCallback(BaseImagePickerFragment.this);
            cameraImagePicker.shouldGenerateMetadata(false);
            cameraImagePicker.shouldGenerateThumbnails(false);
            // pickImage returns the path the camera will write to. It is kept, and saved with the
            // instance state, so reinitialize can use it after recreation.
            filePath = cameraImagePicker.pickImage();

        }
    }

}
