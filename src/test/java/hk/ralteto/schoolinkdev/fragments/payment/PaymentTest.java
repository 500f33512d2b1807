/*
 * Checks the Balance entry for a parent. Choosing a child opens that child's payment history page
 * with the child's user ID. When only one user type may pay, the choice is skipped and the balance
 * opens directly. The server's user types are edited before login so the app reads them when it
 * builds the list.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void aParentOpensTheBalanceOfTheChosenChild() throws Exception {
        app.login("parent", "parent123");
        app.clickRow("Balance");
        app.waitForScreen(PaymentMainFragment.class);
        app.clickRow("Chan Siu Ming");
        app.waitForScreen(PaymentBalanceFragment.class);
        String url = app.loadedUrl();
        assertWebPage(app, url, "/payment/history");
        // 301 is the child's user ID in the seeded data, so the page belongs to the chosen child,
        // not to the logged-in parent.
        assertTrue(url, url.endsWith("&userID=301"));
    }

    @Test
    public void withOneListedChildItsBalanceOpensAtOnce() throws Exception {
        // the parent cannot pay, the child can: the child is the only one to choose
        for (JsonElement type : app.server.db.getAsJsonObject("customer").getAsJsonArray("appUserTypes")) {
            // Every user type except typeID 3 gets canMakePayment 0, leaving a single entry to
            // choose.
            type.getAsJsonObject().addProperty("canMakePayment", type.getAsJsonObject().get("typeID").getAsInt() == 3 ? 1 : 0);
        }
        app.login("parent", "parent123");
        app.clickRow("Balance");
        // With one entry, the app skips PaymentMainFragment and lands straight on the balance
        // screen.
        app.waitForScreen(PaymentBalanceFragment.class);
        String url = app.loadedUrl();
        assertTrue(url, url.endsWith("&userID=301"));
    }
}
