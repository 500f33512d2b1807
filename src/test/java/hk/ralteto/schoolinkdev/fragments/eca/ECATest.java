package hk.ralteto.schoolinkdev.fragments.eca;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECATest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void theECAPageOpensWithAToken() throws Exception {
        app.login("teacher", "teacher123");
        app.clickRow("ECA");
        app.waitForScreen(ECAFragment.class);
        String url = app.loadedUrl();
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:8443/en/eca/index\\?access_token=[-0-9a-f]+&userID=201"));
        assertTrue(app.server.table("tokens").contains(new JsonPrimitive(url.replaceAll(".*access_token=([^&]+).*", "$1"))));
    }
}
