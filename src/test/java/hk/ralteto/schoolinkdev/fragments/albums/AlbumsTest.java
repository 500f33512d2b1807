/*
 * Covers the album screens against the seeded school data: browsing albums, folders and the photo
 * pager, the share action and its background save, and the teacher's new album form with its
 * permission and validation paths. School settings in app.server.db are changed before login to
 * turn sharing or folders on. menuItem and tap reach actions through the toolbar's menu.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void albumsOpenTheirPhotosAndThePhotoPager() throws Exception {
        app.login("parent", "parent123");
        app.clickRow("Albums");
        AlbumGridFragment albums = app.waitForScreen(AlbumGridFragment.class);
        // The seeded school has two albums; the count is polled because the grid fills only after
        // its request returns.
        app.waitUntil("the albums", () -> albums.gridView.getAdapter().getCount() == 2);
        app.clickRow("Sports Day 2026");
        PhotosGridFragment photos = app.waitForScreen(PhotosGridFragment.class);
        // Sports Day 2026 holds three photos, and the request must name album 1.
        app.waitUntil("the photos", () -> app.<AdapterView<?>>view(R.id.albumGrid).getAdapter().getCount() == 3);
        assertEquals("1", app.lastRequest("/api/getAlbumPhotos").param("albumID"));
        app.clickRow("Relay");
        PhotosPagerFragment pager = app.waitForScreen(PhotosPagerFragment.class);
        ViewPager viewPager = app.view(R.id.view_pager);
        // Tapping Relay opens the pager at index 1, the same position the photo had in the grid.
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals("Handing over the baton.", app.<TextView>view(R.id.photoDescription).getText().toString());
        // swiping to the next photo shows its description
        viewPager.setCurrentItem(2);
        // Idling lets the page change reach the description view before it is read.
        app.idle(50);
        assertEquals("Prize giving.", app.<TextView>view(R.id.photoDescription).getText().toString());
        // no sharing unless the school allows it
        assertNull(menuItem(R.id.menu_item_share));
    }

    /** With sharing allowed, the parent opens a photo in the pager. */
    private void openSharedPhoto() throws InterruptedException {
        // socialSharing set to 1 in the customer settings is what adds the share action.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("socialSharing", 1);
        app.login("parent", "parent123");
        app.clickRow("Albums");
        app.clickRow("Science Museum Visit");
        app.waitForScreen(PhotosGridFragment.class);
        app.clickRow("Dinosaur hall");
        app.waitForScreen(PhotosPagerFragment.class);
    }

    @Test
    public void sharingAPhotoSavesItForTheShareAction() throws Exception {
        openSharedPhoto();
        app.waitUntil("the share action", () -> menuItem(R.id.menu_item_share) != null);
        File saved = new File(app.activity.getExternalCacheDir(), "share-photo.jpg");
        // A non-zero length shows the copy under the external cache has finished writing.
        app.waitUntil("the photo saved for sharing", () -> saved.length() > 0);
    }

    @Test
    public void leavingThePagerBeforeTheShareSaveRunsStillSavesIt() throws Exception {
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        // Every AsyncTask is kept in the list instead of being run, so the test decides when the
        // share save executes.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Cleared before as well as after, so roots cached by an earlier test do not point at
        // folders that no longer exist.
        forgetShareRoots();
        openSharedPhoto();
        app.waitUntil("the save task", () -> !held.isEmpty());
        // The pager is left while the save is still pending; the save must not depend on the pager
        // being shown.
        app.activity.onBackPressed();
        app.waitForScreen(PhotosGridFragment.class);
        // Runs the first held task by hand, now that the pager has gone.
        held.get(0).run();
        File saved = new File(app.activity.getExternalCacheDir(), "share-photo.jpg");
        app.waitUntil("the photo saved for sharing", () -> saved.length() > 0);
        // Idles so that work posted by the task finishes before the cache is cleared.
        app.idle(100);
        forgetShareRoots();
    }

    /** FileProvider keeps the roots it read in a static map, which would outlive this test's folders. */
    private static void forgetShareRoots() throws Exception {
        // The private static field is reached through reflection; clearing it makes FileProvider
        // read its roots again.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void foldersLeadToSubFoldersAndThenToTheirAlbums() throws Exception {
        // showFoldersInApp set to 1 makes Albums open the folder grid first.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("albumSettings").addProperty("showFoldersInApp", 1);
        app.login("parent", "parent123");
        app.clickRow("Albums");
        FolderGridFragment folders = app.waitForScreen(FolderGridFragment.class);
        app.waitUntil("the folders", () -> app.lastRequest("/api/getFolders") != null);
        app.clickRow("School Year 2026-27");
        app.waitUntil("the sub-folder grid", () -> app.screen() != folders && app.screen() instanceof FolderGridFragment);
        // the sub-folders came with their folder: nothing more is fetched
        assertEquals(1, app.server.log.stream().filter(r -> r.path.equals("/api/getFolders")).count());
        app.clickRow("Sports Day");
        AlbumGridFragment albums = app.waitForScreen(AlbumGridFragment.class);
        app.waitUntil("the folder's albums", () -> albums.gridView.getAdapter().getCount() == 1);
        // The request for the folder's albums must name folder 2.
        assertEquals("2", app.lastRequest("/api/getAlbums").param("folderID"));
        assertNotNull(app.viewWithText("Sports Day 2026"));
    }

    /** The teacher opens Albums and its new album action. */
    private void openNewAlbum() throws InterruptedException {
        app.login("teacher", "teacher123");
        app.clickRow("Albums");
        app.waitForScreen(AlbumGridFragment.class);
        // The action exists only once the toolbar menu is built, so it is polled before the tap.
        app.waitUntil("the new album action", () -> menuItem(R.id.action_new_album) != null);
        tap(R.id.action_new_album);
        app.waitForScreen(AddAlbumFragment.class);
    }

    @Test
    public void creatingAnAlbumUploadsItsNameAndCoverAndItIsListed() throws Exception {
        openNewAlbum();
        app.type(R.id.albumNameET, "Christmas party");
        File cover = new File(app.activity.getCacheDir(), "party.png");
        // Only the first four bytes of a PNG header are written; that is enough for the pick and
        // the upload in this flow.
        Files.write(cover.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Permissions are granted up front, so choosing the gallery goes straight to its intent
        // with no permission request.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        app.click(R.id.chooseAlbumImage);
        app.clickText(app.activity.getString(R.string.choose_image_gallery));
        ShadowActivity.IntentForResult gallery = shadowOf(app.activity).getNextStartedActivityForResult();
        // Answers the gallery request with the cover file's URI, as a picker would.
        shadowOf(app.activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        AddAlbumFragment form = (AddAlbumFragment) app.screen();
        app.waitUntil("the cover picked", () -> form.getFilePath() != null);
        app.click(R.id.sendButton);
        app.waitUntil("the album stored", () -> app.server.first("photoAlbums", "albumName", "Christmas party") != null);
        JsonObject album = app.server.first("photoAlbums", "albumName", "Christmas party");
        // A new album is stored as published, with its cover saved under /uploads/albums/.
        assertEquals(1, album.get("published").getAsInt());
        assertTrue(album.get("albumImage").getAsString().startsWith("/uploads/albums/"));
        // the next album list has it
        app.activity.onBackPressed();
        AlbumGridFragment albums = app.waitForScreen(AlbumGridFragment.class);
        // Three albums now: the two seeded ones plus the new one.
        app.waitUntil("the new album listed", () -> albums.gridView.getAdapter().getCount() == 3);
    }

    @Test
    public void aDeniedCameraIsNotAskedForAgainAndAgain() throws Exception {
        openNewAlbum();
        app.click(R.id.chooseAlbumImage);
        app.clickText(app.activity.getString(R.string.choose_image_gallery));
        // The request made when the gallery was chosen; the results below grant its first
        // permission and deny its second, taken as storage then camera.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        // the user allows the storage but not the camera
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_DENIED});
        app.idle(100);
        // The same request object still being the last one shows that no new request followed the
        // denial.
        assertTrue(asked == shadowOf(app.activity).getLastRequestedPermission());
    }

    @Test
    public void anAlbumNeedsANameAndACoverBeforeItIsSent() throws Exception {
        openNewAlbum();
        app.click(R.id.sendButton);
        // An empty name is flagged on the field itself.
        assertNotNull(app.<TextView>view(R.id.albumNameET).getError());
        app.type(R.id.albumNameET, "Christmas party");
        app.click(R.id.sendButton);
        // With a name but no cover, a toast asks for the thumbnail.
        assertEquals(app.activity.getString(R.string.choose_album_thumbnail), ShadowToast.getTextOfLatestToast());
        app.idle(200);
        // The idle gives any request time to be sent; the album endpoint must still have had no
        // request.
        assertNull(app.lastRequest("/rest/photoAlbums"));
    }

    private android.view.MenuItem menuItem(int id) {
        Toolbar toolbar = app.view(R.id.toolbar);
        // findItem returns null while the action is absent, which the tests use to check for
        // hidden actions.
        return toolbar.getMenu().findItem(id);
    }

    private void tap(int id) {
        Toolbar toolbar = app.view(R.id.toolbar);
        // performIdentifierAction runs the item's action as a tap would, with no visible menu view
        // needed.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }
}
