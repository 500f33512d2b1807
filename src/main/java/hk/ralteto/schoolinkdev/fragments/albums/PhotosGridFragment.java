/*
 * Shows the photos of one album as a grid of square thumbnails and opens a swipeable viewer on
 * tap. onActivityCreated reads the album from the fragment arguments and attaches an adapter while
 * the list is still empty. It then posts the album ID to /api/getAlbumPhotos. On a successful
 * response the photos list is replaced and the adapter is told to redraw on the UI thread. The
 * adapter reads the photos field on every call, so swapping the list reference is enough for the
 * grid to pick up the new data. A tap hands the same list and the tapped position to
 * PhotosPagerFragment.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.media.PhotoAlbums;
import hk.ralteto.schoolinkdev.models.media.Photos;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class PhotosGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Album whose photos are shown; it is filled from the fragment arguments in onActivityCreated,
     * so its name and ID can only be used after that point.
     */
    public PhotoAlbums album;

    public GridView gridView;
    private PhotoGridAdapter adapter;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    /**
     * Backing list for the grid adapter and the list handed to the pager; it starts empty and is
     * replaced as a whole, not appended to, when the server response arrives.
     */
    private ArrayList<Photos> photos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The grid is looked up here, before onActivityCreated, which needs gridView set to attach
        // the adapter and the click listener.
        gridView = (GridView) view.findViewById(R.id.albumGrid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        album = PhotoAlbums.fromBundle(getArguments());
        setTitle(album.albumName);

        // Must be non-null before the adapter is attached, because getCount reads photos.size() as
        // soon as the grid lays out.
        photos = new ArrayList<>();

        // Thumbnails are kept in both the memory and disk caches, and a recycled cell keeps its
        // old image until the new one has loaded.
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        gridView.setOnItemClickListener(this);

        adapter = new PhotoGridAdapter();
        gridView.setAdapter(adapter);

        Log.v("SchooLinkLog", "AlbumID: " + album.albumID);

        Map<String, String> params = new WeakHashMap<String, String>();
        // The album ID is sent as its decimal string, so album 42 becomes "42".
        params.put("albumID", Integer.toString(album.albumID));

        APIHttpClient.post("/api/getAlbumPhotos", params, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object object) {
                handleResponse(statusCode, (JsonObject) object);
            }

            @Override
            public void onException(int statusCode, Exception e) {

            }

            public void handleResponse(int statusCode, JsonObject jResponse) {
                // The grid changes only on status 200 with "success" true; any other outcome
                // leaves the current list, which starts empty, as it is.
                if (statusCode == 200) {
                    Log.v("SchooLinkLog", jResponse.toString());
                    boolean success = jResponse.get("success").getAsBoolean();

                    if (success) {
                        photos = Photos.handlJsonArray(jResponse.getAsJsonArray("data"));

                        // The callback may run off the main thread, and an adapter must be
                        // notified on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the normal window each time the grid comes back into view, undoing the
        // fullscreen flags the pager sets.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        PhotosPagerFragment fragment = new PhotosPagerFragment();
        // The pager gets the same list object, so the clicked grid position is the index of the
        // same photo in the pager.
        fragment.photos = photos;
        fragment.currentIndex = position;

        pushFragment(fragment);
    }

    /**
     * Count and rows come straight from the enclosing photos field; getItem and getItemId both
     * return the position itself.
     */
    private class PhotoGridAdapter extends BaseAdapter {

        private ImageLoadingListener listener = new AnimateFirstDisplayListener();

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Child views are inflated and looked up only for fresh cells; recycled cells reuse
            // the ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.ui_photo_grid_item, null, false);
                holder = new ViewHolder();
                holder.image = (SquareImageView) convertView.findViewById(R.id.albumImage);
                holder.name = (TextView) convertView.findViewById(R.id.albumName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            Photos photo = photos.get(position);

            // An empty title hides the caption; visibility is set in both branches because a
            // recycled cell may still carry the previous photo's state.
            if (photo.title.isEmpty()) {
                holder.name.setVisibility(View.GONE);
            } else {
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(photo.title);
            }

            // The medium-size image path is turned into a full URL before loading.
            String imageURL = CloudFrontHelper.getCloudFrontUrl(getActivity(), photo.imageM);

            imageLoader.displayImage(imageURL, holder.image, displayOptions, listener);
            return convertView;
        }
    }

    /**
     * Holds a cell's image and caption views so that getView can skip findViewById on recycled
     * cells.
     */
    static class ViewHolder {
        public SquareImageView image;
        public TextView name;
    }

}
