/*
 * Shows album folders as a grid and walks down the folder tree. A tapped folder that has
 * subfolders opens another instance of this fragment; a leaf folder opens an AlbumGridFragment
 * limited to that folder. At the top level, where folder is null, it posts to the getFolders API,
 * and each parsed folder gets its subfolders filled from its own JSON. Nested instances have their
 * folder set by onItemClick and show its subFolders without a request. The adapter and onItemClick
 * both index the folders list, so grid positions line up with it.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.models.media.AlbumFolders;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class FolderGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	public GridView gridView;
	private FolderGridAdapter adapter;
	private DisplayImageOptions imageOptions;
	/**
	 * Initialized so the adapter has a list before any data is loaded or assigned.
	 */
	private List<AlbumFolders> folders = new ArrayList<AlbumFolders>();
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Null marks the top level. It is set only by a parent instance's onItemClick.
	 */
	private AlbumFolders folder = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_album_folder_grid, null);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		gridView = (GridView) view.findViewById(R.id.albumFolderGrid);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (folder == null) {
			this.setTitle(R.string.album_title);
		} else {
			this.setTitle(folder.getName());
		}

		imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();
		gridView.setOnItemClickListener(this);
		adapter = new FolderGridAdapter();
		gridView.setAdapter(adapter);

		if (folder == null) {
			folders = new ArrayList<AlbumFolders>();
			// An empty form body; the request carries no parameters.
			RequestBody formBody = new FormBody.Builder().build();
			APIHttpClient.post("/api/getFolders", formBody, new APIHttpClient.FutureCallback() {

				@Override
				public void onGetData(int status, Object data) {
					handleData(status, (JsonObject) data);
				}

				@Override
				public void onException(int status, Exception ex) {

				}

				public void handleData(int status, JsonObject data) {
					Log.v("SchooLinkLog", data.toString());
					if (data.get("success").getAsBoolean()) {
						JsonArray subData = data.getAsJsonArray("data");
						final List<AlbumFolders> loaded = new ArrayList<AlbumFolders>();
						for (int i = 0; i < subData.size(); i++) {
							// Each element is parsed into an AlbumFolders, and setSubFolders then
							// reads the same JSON object to fill in that folder's children.
							AlbumFolders folder = APIHttpClient.parseObject(subData.get(i).getAsJsonObject(),
									AlbumFolders.class);
							loaded.add(folder);
							folder.setSubFolders(subData.get(i).getAsJsonObject());
						}

						// The list is filled on the callback thread; it replaces the shown list and
						// the notify follows on the UI thread.
						FolderGridFragment.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								folders = loaded;
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			});
		} else {
			// A nested instance reuses the children the parent already loaded, so no request is
			// made.
			folders = folder.subFolders;
			// Posted to the UI thread, so the grid refreshes from the assigned list.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (folder == null) {
			this.setTitle(R.string.album_title);
		} else {
			this.setTitle(folder.getName());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlbumFolders folder = folders.get(position);

		// For example, a folder with 2 subfolders pushes a new FolderGridFragment, while one with
		// 0 pushes an AlbumGridFragment for that folder.
		if (folder.subFolders.size() != 0) {
			FolderGridFragment folderGridFragment = new FolderGridFragment();
			folderGridFragment.folder = folder;
			folderGridFragment.folders = folder.subFolders;
			pushFragment(folderGridFragment);
		} else {
			AlbumGridFragment gridFragment = new AlbumGridFragment();
			gridFragment.folder = folder;
			pushFragment(gridFragment);
		}

	}

	private class FolderGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position itself, not the folder.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			if (view == null) {
				// A new cell is inflated and its holder stored only when no recycled view is
				// passed in.
				view = getActivity().getLayoutInflater().inflate(R.layout.ui_album_folder_grid_item,
						null, false);
				holder = new ViewHolder();
				holder.image = (SquareImageView) view.findViewById(R.id.folderImage);
				holder.name = (TextView) view.findViewById(R.id.folderName);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			AlbumFolders folder = folders.get(i);

			holder.name.setText(folder.getName());

			// Folder image paths are made absolute before loading, and the shared listener
			// animates the first display of each image.
			imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(folder.folderImage), holder.image,
					imageOptions, loadingListener);
			return view;
		}

		private ImageLoadingListener loadingListener = new AnimateFirstDisplayListener();
	}

	static class ViewHolder {
		SquareImageView image;
		TextView name;
	}

}
