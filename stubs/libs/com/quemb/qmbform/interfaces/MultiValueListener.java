// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.interfaces;

import com.quemb.qmbform.descriptor.RowDescriptor;

/** Asked before a multi-value row is deleted; running the action removes the row. */
public interface MultiValueListener {
    void onDeleteButtonClicked(RowDescriptor row, Runnable action);
}
