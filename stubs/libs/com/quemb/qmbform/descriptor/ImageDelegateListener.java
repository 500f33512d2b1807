// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

public interface ImageDelegateListener {
    void onPickImage(String path);
}
