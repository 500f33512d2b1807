// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

/** Picks an image for an "image" row and hands its path to the listener. */
public interface ImageDelegate {
    void pickImage(ImageDelegateListener listener);
}
