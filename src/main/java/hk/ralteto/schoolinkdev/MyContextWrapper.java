package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives windows started outside the main activity (the popups) the app's current locale.
 */
public class MyContextWrapper {

    public static Context createLocalizedContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return base.createConfigurationContext(configuration);
    }
}
