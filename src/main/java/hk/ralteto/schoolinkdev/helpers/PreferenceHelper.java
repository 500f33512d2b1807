/*
 * Opens one private preferences file under a fixed name, so every caller reads and writes the same
 * stored keys.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One private preference file shared by the application, its services and its activities.
 */
public class PreferenceHelper {
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("SchooLinkPreferences", Context.MODE_PRIVATE);
    }
}
