// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

/** Told of every row inserted into a multi-value section. */
public interface MultiValueDelegate {
    void onAddedRow(RowDescriptor row);
}
