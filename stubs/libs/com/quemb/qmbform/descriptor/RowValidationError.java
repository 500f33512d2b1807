// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

public class RowValidationError {
    private final RowDescriptor mRow;

    public RowValidationError(RowDescriptor row) {
        mRow = row;
    }

    public RowDescriptor getRowDescriptor() {
        return mRow;
    }
}
