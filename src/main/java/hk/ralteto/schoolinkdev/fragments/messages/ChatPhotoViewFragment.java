/*
 * Shows a chat photo through PhotoViewFragment and adds a share action for it. Once the options
 * menu is built with its share item, the image at imageUrl is loaded with Universal Image Loader.
 * A background task then writes it as a JPEG to the external cache directory under imageName. Its
 * FileProvider content URI is then set as the share intent. Until that save finishes, and after
 * any load or save failure, the share provider has no intent set by this code.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChatPhotoViewFragment extends PhotoViewFragment {
    private ImageLoader imageLoader = ImageLoader.getInstance();

    protected ShareActionProvider shareProvider;
    protected String imageName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns on the options menu so that onCreateOptionsMenu runs; that method is what starts
        // the image load.
        setHasOptionsMenu(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Becomes the file name in the cache directory. A null name makes new File throw
        // NullPointerException, which saveBitmap catches, so nothing gets shared.
        imageName = getArguments().getString("imageName");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.message_share, menu);
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));

        // Runs each time the menu is built, so every rebuild loads and saves the image again.
        loadImage();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void loadImage() {
        imageLoader.loadImage(imageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Compressing and writing the file happen on a background thread; the share intent
                // is set afterwards on the UI thread.
                new SaveImageTask().execute(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    private class SaveImageTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... params) {
            return saveBitmap(params);
        }

        @Override
        protected void onPostExecute(String result) {
            shareSavedImage(result);
        }

        protected String saveBitmap(Bitmap... bitmaps) {
            String path = null;

            try {
                // Any file already there with this name is deleted and then written again as a
                // JPEG at quality 100.
                File out = new File(getContext().getExternalCacheDir(), imageName);
                if (out.exists()) {
                    out.delete();
                }
                FileOutputStream outputStream = new FileOutputStream(out);

                bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();

                path = out.getPath();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            // Null when writing failed; shareSavedImage then does nothing.
            return path;
        }

        protected void shareSavedImage(String uri) {
            if (uri != null) {
                // The authority is the package name plus ".provider", which must match a
                // FileProvider declared for the app. The read-permission flag lets the receiving
                // app open the URI.
                Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(uri));
                Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, contentUri).setType("image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareProvider.setShareIntent(intent);
            }
        }
    }
}
