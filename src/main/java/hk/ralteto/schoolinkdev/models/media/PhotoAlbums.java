/*
 * Describes one photo album. handlJsonArray builds a list of albums from the API's JSON array.
 * toBundle and fromBundle copy the four fields into an Android Bundle and back, so an album can be
 * handed between screens. The keys written by toBundle must stay identical to the keys read by
 * fromBundle.
 */
package hk.ralteto.schoolinkdev.models.media;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoAlbums {

    public int albumID;
    public String albumName;
    public String description;
    public String coverImage;

    /**
     * albumID and albumName are required, because getAsInt and getAsString fail on a missing key.
     * description and the cover image go through APIHelper.getString instead. Array order is kept.
     */
    public static List<PhotoAlbums> handlJsonArray(JsonArray jsonArray) {

        List<PhotoAlbums> albumList = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {

            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

            PhotoAlbums photoAlbums = new PhotoAlbums();

            photoAlbums.albumID = jsonObject.get("albumID").getAsInt();
            photoAlbums.albumName = jsonObject.get("albumName").getAsString();
            photoAlbums.description = APIHelper.getString(jsonObject.get("description"));
            // The JSON key is "albumImage", but the field, and so the bundle key, is "coverImage".
            photoAlbums.coverImage = APIHelper.getString(jsonObject.get("albumImage"));

            albumList.add(photoAlbums);
        }

        return albumList;
    }

    /**
     * Encode to bundle
     *
     * @return Bundle
     */
    public Bundle toBundle() {

        Bundle bundle = new Bundle();

        // The key strings here are the ones fromBundle reads; renaming one side alone loses that
        // field.
        bundle.putInt("albumID", this.albumID);
        bundle.putString("albumName", this.albumName);
        bundle.putString("description", this.description);
        bundle.putString("coverImage", this.coverImage);

        return bundle;
    }

    /**
     * Decode from bundle
     *
     * @param bundle
     * @return albums
     */
    public static PhotoAlbums fromBundle(Bundle bundle) {

        PhotoAlbums albums = new PhotoAlbums();

        // Bundle.getInt returns 0 for a missing key, and getString returns null, so a foreign
        // bundle yields albumID 0 rather than an error.
        albums.albumID = bundle.getInt("albumID");
        albums.albumName = bundle.getString("albumName");
        albums.description = bundle.getString("description");
        albums.coverImage = bundle.getString("coverImage");

        return albums;
    }

}
