/*
 * Checks the Parenting entry on the home menu. Logging in as the parent opens the parenting web
 * page with the parent's user ID appended. A school setting, changed on the server before login,
 * removes the entry from the home grid. Screens.assertWebPage checks the loaded URL against the
 * page path.
 */
package hk.ralteto.schoolinkdev.fragments.parenting;

import static org.junit.Assert.assertFalse;
import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.models.AppMenuItems;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParentingTest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void theParentingPageOpensWithAToken() throws Exception {
        app.login("parent", "parent123");
        app.clickRow("Parenting");
        app.waitForScreen(ParentingMainFragment.class);
        String url = app.loadedUrl();
        assertWebPage(app, url, "/parenting/index");
        // 101 is the parent's own user ID in the seeded data, and it must be the URL's last
        // parameter.
        assertTrue(url, url.endsWith("&userID=101"));
    }

    @Test
    public void theSchoolCanHideParentingFromParents() throws Exception {
        // The setting is changed before login, because the menu is built from the customer data
        // the app loads at login.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("parentingSetting").addProperty("showToParents", 0);
        app.login("parent", "parent123");
        app.waitForScreen(AppMenuFragment.class);
        GridView grid = app.view(R.id.appMenuGrid);
        // The grid's adapter is filled asynchronously. Waiting for a non-empty adapter keeps the
        // loop below from reading an empty grid.
        app.waitUntil("the home grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        StringBuilder titles = new StringBuilder();
        // Titles are read from the adapter's items, not from child views, so items scrolled off
        // screen are counted too.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.append(((AppMenuItems) grid.getAdapter().getItem(i)).getMenuTitle()).append('|');
        assertTrue(titles.toString(), titles.indexOf("|Activities|") >= 0);
        assertFalse(titles.toString(), titles.indexOf("|Parenting|") >= 0);
    }
}
