/*
 * Provides a WebViewClient that lets the web view load every link itself, and a helper that builds
 * an email intent from the parts of a mailto link.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient shared by the app's web views. Its shouldOverrideUrlLoading returns false, so the
 * subclasses' own link rules decide what opens where.
 */
public class CommonWebViewClient extends WebViewClient {

    public CommonWebViewClient(Fragment fragment) {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /**
     * Mail composer intent for a mailto: link.
     */
    public static Intent createMailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email. The address and
        // the CC go in as one-element arrays because those extras take string arrays.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_CC, new String[] {cc});
        return intent;
    }
}
