/*
 * Describes one photo with a title, a description and image URLs at four sizes. handlJsonArray
 * builds a list of photos from a JSON array, and the Parcelable methods let a photo, or an
 * ArrayList of them, travel through an Intent or a Bundle. writeToParcel and
 * CREATOR.createFromParcel must handle the six strings in the same order.
 */
package hk.ralteto.schoolinkdev.models.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.util.ArrayList;

public class Photos implements Parcelable {

    public String title;
    public String description;
    public String imageFull;
    public String imageL;
    public String imageM;
    public String imageS;

    /**
     * Builds one Photos per array element, keeping array order. Every field is read through
     * APIHelper.getString, including title.
     */
    public static ArrayList<Photos> handlJsonArray(JsonArray jsonArray) {

        ArrayList<Photos> photos = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {

            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

            Photos item = new Photos();

            item.title = APIHelper.getString(jsonObject.get("title"));
            item.description = APIHelper.getString(jsonObject.get("description"));
            item.imageFull = APIHelper.getString(jsonObject.get("imageFull"));
            item.imageL = APIHelper.getString(jsonObject.get("imageL"));
            item.imageM = APIHelper.getString(jsonObject.get("imageM"));
            item.imageS = APIHelper.getString(jsonObject.get("imageS"));

            photos.add(item);
        }

        return photos;
    }

    /**
     * The Android Parcelable runtime looks up this static field by name to rebuild instances.
     */
    public static final Creator<Photos> CREATOR = new Creator<Photos>() {
        public Photos createFromParcel(Parcel source) {

            Photos photos = new Photos();

            // Reads the fields in exactly the order writeToParcel writes them. Reordering either
            // side shifts every value into the wrong field.
            photos.title = source.readString();
            photos.description = source.readString();
            photos.imageFull = source.readString();
            photos.imageL = source.readString();
            photos.imageM = source.readString();
            photos.imageS = source.readString();

            return photos;
        }

        // Used by the framework when it unpacks a typed array of photos.
        public Photos[] newArray(int size) {
            return new Photos[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes title, description, imageFull, imageL, imageM and imageS in that order.
     * Parcel.writeString accepts null, and readString gives null back.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.imageFull);
        parcel.writeString(this.imageL);
        parcel.writeString(this.imageM);
        parcel.writeString(this.imageS);
    }

}
