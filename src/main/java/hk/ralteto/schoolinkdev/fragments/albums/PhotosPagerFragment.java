/*
 * Shows a list of photos full screen in a swipeable pager, opened at a given index, with a caption
 * and an optional share action. The caller sets photos and currentIndex before the fragment is
 * shown; after a recreation both are read back from the saved state. onActivityCreated switches
 * the window to fullscreen, sets the first caption and attaches a pager whose pages are zoomable
 * PhotoViews. If the customer allows social sharing, a share provider is set up in the options
 * menu. Every page change invalidates the menu, so onCreateOptionsMenu runs again and shareImage
 * downloads the current photo, writes it to a cache file and passes a content URI to the provider.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.media.Photos;
import hk.ralteto.schoolinkdev.ui.HackyViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotosPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Set directly by whoever opens the viewer; it defaults to an empty list and is saved and
     * restored as a parcelable list across recreation.
     */
    public ArrayList<Photos> photos = new ArrayList<Photos>();
    /**
     * Index of the photo on screen; it also chooses which caption is shown and which photo the
     * share action sends.
     */
    public int currentIndex;

    private ViewPager viewPager;
    private TextView description;

    /**
     * Set only when sharing is enabled and the menu has been created; SaveImageTask writes the
     * share intent into it.
     */
    private ShareActionProvider shareActionProvider;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    private CustomerInfo customerInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_pager, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        description = (TextView) view.findViewById(R.id.photoDescription);
        viewPager = (HackyViewPager) view.findViewById(R.id.view_pager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Customer settings are read once here and reused by onCreateOptionsMenu to decide whether
        // to offer sharing.
        customerInfo = application.getCustomer();
        // Fullscreen replaces the force-not-fullscreen flag; the grid's onResume reverses this
        // when the user goes back.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // After a recreation the saved index and list take the place of the values the opener set.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("currentIndex");
            photos = savedInstanceState.getParcelableArrayList("photoList");
        }

        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // currentIndex must be a valid index into photos at this point, so the list cannot be
        // empty.
        description.setText(photos.get(currentIndex).description);

        // The options menu is requested only when sharing is allowed, so onCreateOptionsMenu does
        // not run otherwise.
        if (customerInfo.socialSharing) {
            setHasOptionsMenu(true);
        }

        viewPager.setAdapter(new SamplePagerAdapter());
        // The current item is set after the adapter, because the pager has no pages to move to
        // before one is attached.
        viewPager.setCurrentItem(currentIndex);
        // The listener is added after setCurrentItem, so onPageSelected reacts only to later
        // swipes; the caption of the starting page comes from the setText above.
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are stored so the viewer can be rebuilt on the same photo without its
        // opener.
        outState.putInt("currentIndex", currentIndex);
        outState.putParcelableArrayList("photoList", photos);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (customerInfo.socialSharing) {
            inflater.inflate(R.menu.message_share, menu);

            MenuItem item = menu.findItem(R.id.menu_item_share);
            shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            // Each time the menu is created, a fresh download and save starts for the photo at
            // currentIndex, so the share intent follows the page on screen.
            shareImage(photos.get(currentIndex));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The index is updated before the menu is invalidated because the rebuilt menu reads
        // currentIndex to pick the photo to share.
        currentIndex = position;
        getActivity().supportInvalidateOptionsMenu();

        Photos photo = photos.get(position);
        description.setText(photo.description);
    }

    /**
     * Each page is a new PhotoView added to the container and removed again in destroyItem;
     * isViewFromObject works because the page object is the view itself.
     */
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return instantiatePage(container, position);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        public View instantiatePage(ViewGroup container, int position) {

            PhotoView photoView = new PhotoView(container.getContext());
            // Pinch zoom is allowed up to ten times the fitted size.
            photoView.setMaximumScale(10f);

            Photos p = photos.get(position);
            // Pages load the full-size image rather than the grid's medium-size one, with the same
            // cache options.
            String fullURL = CloudFrontHelper.getCloudFrontUrl(getActivity(), p.imageFull);

            imageLoader.displayImage(fullURL, photoView, displayOptions);
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    public void shareImage(Photos photo) {
        // Loads the bitmap without a target view; only a completed load leads to saving and
        // sharing, and a failed or cancelled load leaves the previous share intent in place.
        imageLoader.loadImage(CloudFrontHelper.getCloudFrontUrl(getActivity(), photo.imageFull), new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                new SaveImageTask().execute(loadedImage);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Writes the bitmap to a file on a background thread, then builds the share intent on the UI
     * thread in onPostExecute.
     */
    private class SaveImageTask extends AsyncTask<Bitmap, String, String> {

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            return saveBitmap(bitmaps);
        }

        @Override
        protected void onPostExecute(String filePath) {
            shareFile(filePath);
        }

        protected String saveBitmap(Bitmap... image) {
            try {

                // Always the same file name, so each share overwrites the previous image. Only the
                // most recently prepared photo is kept in the cache. The application, not the
                // fragment's context, so the task still runs after the user has left the pager.
                File destination = new File(application.getExternalCacheDir(), "share-photo.jpg");

                    /* If file exists, delete the file */
                if (destination.exists()) {
                    destination.delete();
                }

                FileOutputStream fos = new FileOutputStream(destination);
                // JPEG at quality 100, the highest setting, so the shared copy loses as little
                // detail as JPEG allows.
                image[0].compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();

                // The path goes to onPostExecute; on IOException null is returned instead, and
                // shareFile treats that as nothing to share.
                return destination.getPath();

            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        protected void shareFile(String filePath) {
            if (filePath != null) {
                // The file is offered through a FileProvider content URI whose authority is the
                // package name plus ".provider", and the read-permission flag lets the receiving
                // app open it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(application, application.getPackageName() + ".provider", new File(filePath)))
                        .setType("image/jpeg")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareActionProvider.setShareIntent(shareIntent);
            }
        }
    }

}
