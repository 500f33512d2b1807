/*
 * Models a folder of photo albums as a tree. Each node's fields are filled by
 * APIHttpClient.parseObject, and setSubFolders then walks the node's nested "albumFolders" arrays
 * to build the child list level by level.
 */
package hk.ralteto.schoolinkdev.models.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class AlbumFolders {

    public int folderID;
    public Integer parentFolderID;

    public String nameEng;
    public String nameChi;
    public String nameSChi;

    public String folderImage;

    public List<AlbumFolders> subFolders;
    public List<PhotoAlbums> albums;

    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }

    /**
     * Replaces subFolders on every call and then recurses into each child with that child's own
     * JSON object. Every level, leaves included, must carry an "albumFolders" array, because
     * getAsJsonArray returns null for a missing key. The albums list is not filled here.
     */
    public void setSubFolders(JsonObject jsonObject) {
        // jsonArray "albumFolders"
        JsonArray jsonArray = jsonObject.getAsJsonArray("albumFolders");

        this.subFolders = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            // The child is added before its own subtree is built, so the list keeps the array
            // order.
            AlbumFolders albumFolders = APIHttpClient.parseObject(jsonArray.get(i).getAsJsonObject(), AlbumFolders.class);

            this.subFolders.add(albumFolders);
            albumFolders.setSubFolders(jsonArray.get(i).getAsJsonObject());
        }

    }

}
