/*
 * A JUnit rule and helper set that runs MainActivity under Robolectric against a SchoolServer
 * started for each test, and lets a test act on screens, lists, dialogs, notifications, pushes and
 * services. Everything happens on the test thread. The app's answers reach the UI only when the
 * main looper is idled, so almost every action ends by idling it, and waits poll it in waitUntil.
 * before() prepares the server and records escaped exceptions; after() waits for the app to go
 * quiet before it closes the database and stops the server, then fails on any escaped exception.
 */
package hk.ralteto.schoolinkdev;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person would, against the stand-in school back-end: a JUnit rule that starts the
 * server for each test, starts MainActivity, waits for screens, types, taps and runs the services the
 * app starts (Robolectric records started services; it does not run them by itself).
 */
public class AppDriver extends ExternalResource {
    /**
     * Started fresh in before() and stopped in after(); tests read and change its data, routes and
     * request log through it.
     */
    public SchoolServer server;
    /**
     * Set by start, start(intent) and restart; a test that builds the activity another way sets it
     * itself.
     */
    public MainActivity activity;
    /** An exception that escaped one of the app's threads; the crash reporter would end the JVM on it. */
    private volatile Throwable uncaught;

    @Override
    protected void before() throws Throwable {
        server = new SchoolServer().start();
        // The app built its HTTP client before the server's certificate was trusted: the next call builds it again.
        hk.ralteto.schoolinkdev.network.APIHttpClient.getInstance().shutdown();
        // Replaces the JVM-wide handler, so an exception from any thread is printed and kept for
        // after() to report.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            uncaught = e;
        });
    }

    @Override
    protected void after() {
        try {
            // no call of the app may be left to end after the database is closed and the server stopped
            settle();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the finally block still closes the database and stops
            // the server.
            Thread.currentThread().interrupt();
        } finally {
            // Runs even when settle throws its timeout AssertionError, so the database is closed
            // and the server stopped on every path.
            ActiveAndroid.dispose();
            server.stop();
        }
        // Checked last, so a thread failure fails even a test whose own assertions passed, with
        // the thread's exception as the cause.
        if (uncaught != null) throw new AssertionError("an exception escaped a thread of the app", uncaught);
    }

    public MainActivity start() throws InterruptedException {
        // setup() takes the activity through create, start and resume; idling the looper then runs
        // the work those steps posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts the app and logs in on the login page with a seeded account; waits for the landing screen. */
    public MainActivity login(String username, String password) throws InterruptedException {
        start();
        waitForScreen(hk.ralteto.schoolinkdev.fragments.login.LoginFragment.class);
        type(R.id.username, username);
        type(R.id.password, password);
        click(R.id.loginButton);
        // Any screen other than the login page counts as landed, so a refused login shows up as a
        // timeout here.
        waitUntil("the landing screen", () -> !(screen() instanceof hk.ralteto.schoolinkdev.fragments.login.LoginFragment));
        return activity;
    }

    /** The fragment in the main content frame. */
    public Fragment screen() {
        // Commits queued fragment transactions first, so a screen that has just been replaced is
        // not reported.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    public <T extends Fragment> T waitForScreen(Class<T> type) throws InterruptedException {
        waitUntil(type.getSimpleName(), () -> type.isInstance(screen()));
        // screen() is read again, and the wait has just proved its type on this thread, so the
        // cast holds.
        return type.cast(screen());
    }

    /** Runs the main looper (and so the answers of the app's HTTP calls) until the condition holds. */
    public void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A fifteen-second limit on the wall clock, because the app's HTTP calls go to a real
        // server on other threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The sleep between polls lets background threads post their results; a condition met
            // after 100 ms is seen on about the sixth pass.
            Thread.sleep(20);
        }
    }

    /** Lets the app's background calls come back for a while. */
    public void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle after the deadline, so work posted during the last sleep is not left
        // waiting.
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        // The cast is not checked here; a wrong expected type fails with ClassCastException where
        // the caller assigns the result.
        return (T) activity.findViewById(id);
    }

    public void type(int id, String text) {
        EditText edit = view(id);
        // A missing id fails here with a NullPointerException, and a view that is not an EditText
        // fails in view() with a ClassCastException.
        edit.setText(text);
    }

    public void click(int id) {
        View v = view(id);
        // Names the id's resource entry, so a missing button fails with a readable message.
        if (v == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        v.performClick();
        // Lets the work the click posted run before the caller looks at the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The first shown view whose text is exactly the given text, in the activity or the latest dialog. */
    public TextView viewWithText(String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog has its own window, so the latest dialog is searched only when the activity has
        // no match.
        if (found == null && dialog != null && dialog.isShowing()) found = find(dialog.getWindow().getDecorView(), text);
        return found;
    }

    public void clickText(String text) throws InterruptedException {
        waitUntil("a view with the text " + text, () -> viewWithText(text) != null);
        View v = viewWithText(text);
        // a list row is clicked through its list, like a tap
        while (v.getParent() instanceof View && !v.isClickable()) {
            View parent = (View) v.getParent();
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                // v is now a direct child of the list, so getPositionForView gives the adapter
                // position a real tap would report.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
            // Climbs toward the root until a clickable ancestor or a list is reached; a clickable
            // TextView is clicked directly.
            v = parent;
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static TextView find(View v, String text) {
        // Invisible and gone branches are skipped whole, so text inside a hidden layout never
        // matches.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the exact characters of any CharSequence, spanned text included,
        // so "Save" does not match "Save " or "save".
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The latest dialog if it is showing, else null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, which is why isShowing is checked.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs every service the app has started since the last call, as the system would. */
    public void runStartedServices() {
        Intent intent;
        // Each call takes one recorded start intent off the queue, so a service started by one
        // that runs here is also run before the loop ends.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // create() and then startCommand with flags 0 and startId 1, the order the system
                // uses for a started service.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The last request the app sent to the back-end on this path, or null. */
    public SchoolServer.Request lastRequest(String path) {
        SchoolServer.Request last = null;
        for (SchoolServer.Request r : server.log) {
            // Scans the whole log and keeps overwriting, so the newest request whose path matches
            // exactly wins.
            if (r.path.equals(path)) last = r;
        }
        return last;
    }

    // --- added by jobchat: rows a list or grid has not laid out (below the screen) ---

    /** Taps the row of a shown list or grid whose view holds exactly the text, laid out or not (like scrolling to it first). */
    public void clickRow(String text) throws InterruptedException {
        waitUntil("a row with the text " + text, () -> row(activity.getWindow().getDecorView(), text) != null);
        Object[] found = row(activity.getWindow().getDecorView(), text);
        // row() returns the list, the adapter position and the row view it built, in that order.
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) found[0];
        int position = (Integer) found[1];
        // The click is given the built row view, which need not be attached to the list.
        list.performItemClick((View) found[2], position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static Object[] row(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // A list without an adapter is searched only as an ordinary view group.
        if (v instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) v).getAdapter() != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The adapter builds each row with no recycled view, so rows below the screen are
                // searched too, at the cost of a new view per item on every poll.
                View row = list.getAdapter().getView(i, null, list);
                if (find(row, text) != null) return new Object[]{list, i, row};
            }
        }
        // The children of a list are searched too, but the adapter match above returns first for
        // any list that has an adapter.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Object[] found = row(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The URL the current screen's WebView was last asked to load, once it has one. */
    public String loadedUrl() throws InterruptedException {
        // Waits for both the screen to be a BaseWebFragment and its webView to have been asked for
        // a URL.
        waitUntil("a web page", () -> screen() instanceof hk.ralteto.schoolinkdev.base.BaseWebFragment
                && shadowOf(((hk.ralteto.schoolinkdev.base.BaseWebFragment) screen()).webView).getLastLoadedUrl() != null);
        return shadowOf(((hk.ralteto.schoolinkdev.base.BaseWebFragment) screen()).webView).getLastLoadedUrl();
    }

    /** The host's job scheduler; one for all tests, as JobIntentService keeps the first it is given. */
    private static final JobHost jobs = new JobHost();

    /**
     * A push arrives from Firebase with these data pairs (key, value, key, value...): as the host does, the app's
     * receiving service is given it, then the work that service enqueued is run.
     */
    public void receivePush(String... keysAndValues) throws Exception {
        // A LinkedHashMap keeps the pairs in the order given.
        java.util.Map<String, String> data = new java.util.LinkedHashMap<>();
        // Reads two at a time; an odd count leaves the last key without a value and fails with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // Installs the shared JobHost before the service runs, so the work the listener enqueues
        // lands in its queues.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(android.content.Context.JOB_SCHEDULER_SERVICE, jobs);
        // Calls onMessageReceived directly on a created service, the way a delivered message
        // reaches it.
        Robolectric.buildService(hk.ralteto.schoolinkdev.push.gcm.GcmPushListenerService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        // Starts the jobs the push scheduled and waits until each has taken all of its work.
        jobs.runPendingJobs(this);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the app's notification with this id: its intent reaches the running (single-top) activity. */
    public void tapNotification(int id) {
        android.app.NotificationManager manager = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Looks the notification up by the app's tag and the given id.
        android.app.Notification notification = shadowOf(manager).getNotification("SchooLinkLog", id);
        if (notification == null) throw new AssertionError("no notification " + id);
        // Hands the notification's saved intent to onNewIntent of the running activity instead of
        // starting a new one.
        activity.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();
    }

    // --- added for the start and account jobs (jobstart) ---

    /** Starts MainActivity with the given intent, as a tapped notification does. */
    public MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps a button of the latest dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    public void clickDialogButton(int which) {
        ((android.app.AlertDialog) dialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the app has no HTTP call and no background task left, so that none ends after the test has
     * closed the database (its exception would reach the app's crash handler, which ends the process).
     */
    public void settle() throws InterruptedException {
        // A one-element array, so the lambda keeps the time the quiet began across polls.
        long[] quietSince = {0};
        waitUntil("the app's background work to end", () -> {
            java.util.concurrent.CountDownLatch tasks = new java.util.concurrent.CountDownLatch(1);
            // A marker task on AsyncTask's serial executor runs only after every task queued
            // before it, so its count-down means those tasks ended; the wait gives up after five
            // seconds.
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            try {
                tasks.await(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs what those tasks posted to the main thread, which may start new HTTP calls
            // before the counts are read.
            ShadowLooper.idleMainLooper();
            boolean quiet = calls(hk.ralteto.schoolinkdev.network.APIHttpClient.getInstance()) == 0
                    && calls(hk.ralteto.schoolinkdev.network.RestClient.getRestClient()) == 0;
            if (!quiet) quietSince[0] = 0;
            else if (quietSince[0] == 0) quietSince[0] = System.currentTimeMillis();
            // Both clients must show no running or queued call for more than 200 ms in a row, and
            // any busy poll resets the clock. For example, quiet at 0 ms, busy at 140 ms and quiet
            // again from 160 ms settles only at a poll after 360 ms.
            return quiet && System.currentTimeMillis() - quietSince[0] > 200;
        });
    }

    private static int calls(hk.ralteto.schoolinkdev.network.APIHttpClient client) {
        try {
            // Reads the private httpClient field by reflection; if the field is missing, the test
            // fails with an AssertionError.
            java.lang.reflect.Field field = hk.ralteto.schoolinkdev.network.APIHttpClient.class.getDeclaredField("httpClient");
            field.setAccessible(true);
            okhttp3.OkHttpClient http = (okhttp3.OkHttpClient) field.get(client);
            // A client not built yet counts no calls; otherwise the running and queued calls of
            // OkHttp's dispatcher are added together.
            return http == null ? 0 : http.dispatcher().runningCallsCount() + http.dispatcher().queuedCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Leaves the app (its screen paused, stopped, destroyed) and opens it again, with the intent if not null. */
    public MainActivity restart(Intent intent) throws InterruptedException {
        android.app.Instrumentation instrumentation = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        // Pause, stop and destroy, in the order the system uses, so the app's own teardown runs
        // before a new activity is built.
        instrumentation.callActivityOnDestroy(activity);
        return intent == null ? start() : start(intent);
    }

    // --- added by jobattendance: the drawer ---

    /**
     * Opens the drawer, taps one of its items and lets it close, as a person would. The drawer's slide is
     * not animated under Robolectric, so it opens and closes without it.
     */
    public void drawer(String item) throws InterruptedException {
        android.support.v4.widget.DrawerLayout drawer = view(R.id.drawer_layout);
        // false means no animation, so the drawer is open at once.
        drawer.openDrawer(android.view.Gravity.LEFT, false);
        ShadowLooper.idleMainLooper();
        clickText(item);
        // Closed explicitly in case the tapped item left it open.
        drawer.closeDrawer(android.view.Gravity.LEFT, false);
        ShadowLooper.idleMainLooper();
    }
}
