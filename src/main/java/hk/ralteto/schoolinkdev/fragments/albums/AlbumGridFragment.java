/*
 * Shows the current user's albums in a grid and opens a photo grid for the tapped album. A caller
 * may set the public folder field first, which limits the albums to that folder. The folder field
 * decides both the title and whether folderID is sent to the getAlbums API. onActivityCreated
 * wires the adapter to an empty list, then posts the request. On success, the albums list is
 * replaced and the adapter is notified on the UI thread. The options menu offers a new-album
 * action that pushes AddAlbumFragment.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.media.AlbumFolders;
import hk.ralteto.schoolinkdev.models.media.PhotoAlbums;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class AlbumGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public GridView gridView;
    /**
     * Null means the albums are not limited to a folder. FolderGridFragment sets this for a folder
     * without subfolders.
     */
    public AlbumFolders folder = null;
    private AlbumGridAdapter adapter;
    private DisplayImageOptions imageOptions;
    /**
     * Backs both the adapter and onItemClick, so a grid position indexes this list directly.
     */
    private List<PhotoAlbums> albums;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_album_grid, null);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = (GridView) view.findViewById(R.id.albumGrid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (folder == null) {
            this.setTitle(R.string.album_title);
        } else {
            this.setTitle(folder.getName());
        }

        // Starts empty, so the adapter reports zero cells until a response arrives.
        albums = new ArrayList<>();
        imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();

        gridView.setOnItemClickListener(this);
        adapter = new AlbumGridAdapter();
        gridView.setAdapter(adapter);

        // The default user's ID goes into both request variants below.
        AppUser user = AppUser.getDefaultUser();
        RequestBody formBody = new FormBody.Builder()
                .add("userID", Integer.toString(user.userID))
                .build();
        // With a folder, the body is rebuilt to carry folderID as well; for example, user 7 in
        // folder 3 sends userID=7 and folderID=3.
        if (folder != null) {
            formBody = new FormBody.Builder()
                    .add("userID", Integer.toString(user.userID))
                    .add("folderID", Integer.toString(folder.folderID))
                    .build();
        }
        APIHttpClient.post("/api/getAlbums", formBody, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int status, Object data) {
                handleData(status, (JsonObject) data);
            }

            @Override
            public void onException(int status, Exception ex) {

            }

            public void handleData(int status, JsonObject data) {
                Log.v("SchooLinkLog", data.toString());
                // Only a response whose success flag is true replaces the list; otherwise the grid
                // keeps its current cells.
                if (data.get("success").getAsBoolean()) {
                    albums = PhotoAlbums.handlJsonArray(data.getAsJsonArray("data"));
                    AlbumGridFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread, so the grid redraws from the replaced list.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes items added by the activity or by earlier fragments, so only the album menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.album_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_album) {
            pushFragment(new AddAlbumFragment());
        }
        // The super call still runs after the push, and its result is returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Repeats the title choice from onActivityCreated, so the folder name or the default title
        // returns after a pushed fragment is popped.
        super.onResume();
        if (folder == null) {
            this.setTitle(R.string.album_title);
        } else {
            this.setTitle(folder.getName());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position maps straight into albums, in the same order the adapter draws the cells.
        PhotoAlbums album = albums.get(position);
        PhotosGridFragment photosGridFragment = new PhotosGridFragment();
        // PhotosGridFragment learns which album to show from this bundle.
        photosGridFragment.setArguments(album.toBundle());
        pushFragment(photosGridFragment);

    }

    private class AlbumGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the album; the code here reads albums directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Child views are looked up only when a new cell is inflated. A recycled cell reuses
            // the holder stored in its tag.
            if (view == null) {
                view = getActivity().getLayoutInflater()
                        .inflate(R.layout.ui_album_grid_item, null, false);
                holder = new ViewHolder();
                holder.image = (SquareImageView) view.findViewById(R.id.albumImage);
                holder.name = (TextView) view.findViewById(R.id.albumName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            PhotoAlbums album = albums.get(i);

            holder.name.setText(album.albumName);
            // Cover paths from the API are made absolute before loading, and the shared listener
            // animates each image the first time it appears.
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(album.coverImage), holder.image, imageOptions, loadingListener);
            return view;
        }

        private ImageLoadingListener loadingListener = new
                AnimateFirstDisplayListener();
    }

    /**
     * Keeps one cell's child views, so getView can skip repeated findViewById calls.
     */
    static class ViewHolder {
        SquareImageView image;
        TextView name;
    }

}
