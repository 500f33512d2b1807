/*
 * Raises a silent ACRA report once the login screen is up, runs the services that send it, and
 * waits until the test server has stored at least two crash reports. The loop then needs one
 * report under /crash/acra/ and one at /crash/slack, and each body must contain the exception
 * message.
 */
package hk.ralteto.schoolinkdev.reporting;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;

import org.acra.ACRA;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A crash report goes to both senders, ACRA's report store and the Slack webhook, at the addresses the settings give.
 * ACRA is set up once per process, with the first application: this class has a sandbox of its own (its own
 * instrumentation settings), so its application is the one ACRA reports for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.acra")
public class CrashReportTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void aCrashIsReportedToBothSenders() throws Exception {
        // The app is only started, not logged in; the login screen is enough to show that it has
        // set up ACRA.
        app.start();
        app.waitForScreen(LoginFragment.class);
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("test crash"));
        // The reports are sent from services the report starts, so nothing reaches the server
        // until those services are run.
        app.runStartedServices();
        // The wait only counts entries; which sender each entry came from is checked below.
        app.waitUntil("both crash reports", () -> app.server.table("crashReports").size() >= 2);
        boolean acra = false, slack = false;
        for (JsonElement e : app.server.table("crashReports")) {
            String path = e.getAsJsonObject().get("path").getAsString();
            String body = e.getAsJsonObject().get("body").getAsString();
            // |= keeps a flag true once any entry matches, so the order in which the reports were
            // stored does not matter.
            acra |= path.startsWith("/crash/acra/") && body.contains("test crash");
            slack |= path.equals("/crash/slack") && body.contains("test crash");
        }
        assertTrue(acra && slack);
    }
}
