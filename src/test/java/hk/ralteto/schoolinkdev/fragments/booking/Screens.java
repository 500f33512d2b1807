/*
 * Steps the booking tests perform on form screens. Each drives the UI through AppDriver and then
 * waits or idles, so the next step sees the result. Rows are found by their title text, the
 * toolbar action by R.id.actionButton, and web pages by their URL and the access token in it.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;

import static org.junit.Assert.assertTrue;

/** What the tests do on the screens: form rows, the toolbar action, web pages. */
public class Screens {
    /** Types into the text field of the dialog on screen (the password confirmation) and taps its OK. */
    public static void confirmPassword(AppDriver app, String password) throws InterruptedException {
        // Waits until the dialog is an AlertDialog whose window holds an EditText, since its views
        // may be added after it appears.
        app.waitUntil("the password dialog", () -> app.dialog() instanceof android.app.AlertDialog && editIn(app.dialog().getWindow().getDecorView()) != null);
        editIn(app.dialog().getWindow().getDecorView()).setText(password);
        ((android.app.AlertDialog) app.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs what the OK tap posted before the caller goes on.
        app.idle(0);
    }

    /**
     * Searches depth-first with children in order. Returns v itself if it is an EditText, else the
     * first EditText among its descendants, or null if there is none.
     */
    private static EditText editIn(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = editIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks a value in a form's picker row: taps the row titled rowTitle, then the item. */
    public static void pick(AppDriver app, String rowTitle, String item) throws InterruptedException {
        app.clickText(rowTitle);
        app.clickText(item);
    }

    /** Types into a form's text row. */
    public static void typeInRow(AppDriver app, String rowTitle, String text) throws InterruptedException {
        app.waitUntil("the row " + rowTitle, () -> app.viewWithText(rowTitle) != null);
        // The row is the title's parent, and its child at index 1 is taken as the text field; a
        // row laid out differently fails the cast.
        ViewGroup cell = (ViewGroup) app.viewWithText(rowTitle).getParent();
        ((EditText) cell.getChildAt(1)).setText(text);
    }

    /** Taps the toolbar's action (Next, Confirm, Send), which must be shown. */
    public static void tapAction(AppDriver app) throws InterruptedException {
        Toolbar toolbar = app.view(R.id.toolbar);
        // The action exists only once the screen has built its menu, so the wait comes first.
        // performIdentifierAction then runs the action as a tap would.
        app.waitUntil("the toolbar action", () -> toolbar.getMenu().findItem(R.id.actionButton) != null);
        toolbar.getMenu().performIdentifierAction(R.id.actionButton, 0);
        app.idle(0);
    }

    /** Asserts the page is the OAuth host's page with a token the stand-in issued. */
    public static void assertWebPage(AppDriver app, String url, String path) {
        assertTrue(url, url.startsWith("https://127.0.0.1:8443/en" + path + "?"));
        // The leading ".*" is greedy, so this keeps the text after the last "access_token=", up to
        // the next & or the end of the URL.
        String token = url.replaceAll(".*access_token=([^&]*).*", "$1");
        // The token is searched for in quotes within the tokens table's JSON text, so a token that
        // is only part of another token does not match.
        assertTrue(url, app.server.table("tokens").toString().contains("\"" + token + "\""));
    }
}
