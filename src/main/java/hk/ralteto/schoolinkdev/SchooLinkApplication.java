/*
 * Sets up app-wide services once per process and holds shared state. onCreate initializes Joda
 * time zone data, the ActiveAndroid database, both HTTP clients, ACRA crash reporting, a
 * single-threaded scheduled executor and the image loader. onTerminate shuts the executor and the
 * database down. The class also answers login and readiness checks from the stored default user
 * and a lazily loaded customer, and it creates the analytics tracker on first use.
 */
package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.reporting.SlackReportSenderFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.DefaultReportSenderFactory;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent as JSON by HTTP PUT with basic auth to the address in
 * R.string.acra_form_uri, and also go to every listed sender factory.
 */
@ReportsCrashes(formUriBasicAuthLogin = "YOUR_ACRA_LOGIN",
        formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON,
        reportSenderFactoryClasses = {DefaultReportSenderFactory.class, SlackReportSenderFactory.class})
public class SchooLinkApplication extends MultiDexApplication
{
    private Tracker tracker;
    private ScheduledExecutorService executor;
    // Cached customer; null means not yet loaded, and getCustomer then fills it from storage on
    // demand.
    private CustomerInfo customer = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        JodaTimeAndroid.init(this);

        //Initialise ActiveAndroid database
        ActiveAndroid.initialize(DatabaseManager.buildDatabaseConfiguration(this));
        // The API clients are configured right after the database and before any activity can
        // issue a request.
        APIHttpClient.getInstance().configure(this);
        RestClient.getRestClient().configure(this);
        //Initialize ACRA
        try
        {
            // The report address comes from a string resource; a configuration error is only
            // logged, so startup continues without ACRA.
            ACRA.init(this, new ConfigurationBuilder(this).setFormUri(getString(R.string.acra_form_uri)).build());
        }
        catch (ACRAConfigurationException e)
        {
            e.printStackTrace();
        }

        // One worker thread for scheduled jobs, handed out by getExecutor and shut down in
        // onTerminate.
        executor = Executors.newSingleThreadScheduledExecutor();

        //Initialize universal ImageLoader
        initImageLoader(getApplicationContext());
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();

        // On real devices Android does not call onTerminate, so this cleanup normally runs only in
        // emulated processes.
        customer = null;
        executor.shutdown();
        ActiveAndroid.dispose();
    }

    @Override
    protected void attachBaseContext(Context context)
    {
        // MultiDex must be installed before super.attachBaseContext and before any class is loaded
        // from a secondary dex file.
        MultiDex.install(context);
        super.attachBaseContext(context);
    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network gives false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public void setCustomer(CustomerInfo customer)
    {
        this.customer = customer;
    }

    // Returns null when no default customer is stored, and then tries the lookup again on the next
    // call.
    public CustomerInfo getCustomer()
    {
        if (customer == null)
        {
            customer = CustomerInfo.getDefaultCustomer(this);
        }
        return customer;
    }

    public boolean isLoggedIn()
    {
        return AppUser.getDefaultUser() != null;
    }

    public boolean isAuthorized()
    {
        // Authorization uses the same test as login: a stored default user.
        return isLoggedIn();
    }

    public boolean isReady()
    {
        // Ready needs both a default user and a customer; getCustomer may load and cache the
        // customer as a side effect.
        return isLoggedIn() && getCustomer() != null;
    }

    public ScheduledExecutorService getExecutor()
    {
        return executor;
    }

    public static void initImageLoader(Context context)
    {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // LIFO loads the most recently queued image first, denying multiple sizes keeps one
        // decoded size of each image in memory, and disk files are named by the MD5 of the image
        // URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader loader = ImageLoader.getInstance();
        loader.init(config);
    }

    // Synchronized so that concurrent first calls create only one tracker.
    public synchronized Tracker getTracker()
    {
        if (tracker == null)
        {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
