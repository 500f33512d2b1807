package hk.ralteto.schoolinkdev.fragments.activities;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void theActivitiesPageOpensWithAToken() throws Exception {
        app.login("parent", "parent123");
        app.clickRow("Activities");
        app.waitForScreen(ActivityMainFragment.class);
        String url = app.loadedUrl();
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:8443/en/activity/events\\?access_token=[-0-9a-f]+&userID=101"));
        assertTrue(app.server.table("tokens").contains(new JsonPrimitive(url.replaceAll(".*access_token=([^&]+).*", "$1"))));
    }
}
