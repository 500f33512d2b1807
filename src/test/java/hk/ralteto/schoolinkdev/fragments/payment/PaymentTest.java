package hk.ralteto.schoolinkdev.fragments.payment;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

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
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:8443/en/payment/history\\?access_token=[-0-9a-f]+&userID=301"));
        assertTrue(app.server.table("tokens").contains(new JsonPrimitive(url.replaceAll(".*access_token=([^&]+).*", "$1"))));
    }

    @Test
    public void withOneListedChildItsBalanceOpensAtOnce() throws Exception {
        // the parent cannot pay, the child can: the child is the only one to choose
        for (JsonElement type : app.server.db.getAsJsonObject("customer").getAsJsonArray("appUserTypes")) {
            type.getAsJsonObject().addProperty("canMakePayment", type.getAsJsonObject().get("typeID").getAsInt() == 3 ? 1 : 0);
        }
        app.login("parent", "parent123");
        app.clickRow("Balance");
        app.waitForScreen(PaymentBalanceFragment.class);
        String url = app.loadedUrl();
        assertTrue(url, url.endsWith("&userID=301"));
    }
}
