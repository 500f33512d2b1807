package hk.ralteto.schoolinkdev.fragments.spe;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SPETest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void theEvaluationPageOpensWithAToken() throws Exception {
        app.login("teacher", "teacher123");
        app.clickRow("Evaluation");
        app.waitForScreen(SPEFragment.class);
        String url = app.loadedUrl();
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:8443/en/spe/index\\?access_token=[-0-9a-f]+&userID=201"));
        assertTrue(app.server.table("tokens").contains(new JsonPrimitive(url.replaceAll(".*access_token=([^&]+).*", "$1"))));
    }
}
