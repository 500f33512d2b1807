/*
 * Copies the base context's configuration, sets the JVM's default locale on the copy and returns a
 * context built from it, leaving the base context unchanged.
 */
package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives activities started from a service a context in the app's language, the default locale.
 */
public class MyContextWrapper {

    public static Context createLocalizedContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return base.createConfigurationContext(configuration);
    }
}
