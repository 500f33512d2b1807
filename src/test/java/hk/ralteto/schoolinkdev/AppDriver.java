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
    public SchoolServer server;
    public MainActivity activity;

    @Override
    protected void before() throws Throwable {
        server = new SchoolServer().start();
    }

    @Override
    protected void after() {
        ActiveAndroid.dispose();
        server.stop();
    }

    public MainActivity start() throws InterruptedException {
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
        waitUntil("the landing screen", () -> !(screen() instanceof hk.ralteto.schoolinkdev.fragments.login.LoginFragment));
        return activity;
    }

    /** The fragment in the main content frame. */
    public Fragment screen() {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    public <T extends Fragment> T waitForScreen(Class<T> type) throws InterruptedException {
        waitUntil(type.getSimpleName(), () -> type.isInstance(screen()));
        return type.cast(screen());
    }

    /** Runs the main looper (and so the answers of the app's HTTP calls) until the condition holds. */
    public void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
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
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    public void type(int id, String text) {
        EditText edit = view(id);
        edit.setText(text);
    }

    public void click(int id) {
        View v = view(id);
        if (v == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first shown view whose text is exactly the given text, in the activity or the latest dialog. */
    public TextView viewWithText(String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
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
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
            v = parent;
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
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
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs every service the app has started since the last call, as the system would. */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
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
            if (r.path.equals(path)) last = r;
        }
        return last;
    }

    /**
     * Opens the drawer, taps one of its items and lets it close, as a person would. The drawer's slide is
     * not animated under Robolectric, so it opens and closes without it.
     */
    public void drawer(String item) throws InterruptedException {
        android.support.v4.widget.DrawerLayout drawer = view(R.id.drawer_layout);
        drawer.openDrawer(android.view.Gravity.LEFT, false);
        ShadowLooper.idleMainLooper();
        clickText(item);
        drawer.closeDrawer(android.view.Gravity.LEFT, false);
        ShadowLooper.idleMainLooper();
    }
}
