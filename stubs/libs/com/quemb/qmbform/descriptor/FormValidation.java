// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

public class FormValidation {
    private final List<RowValidationError> mErrors = new ArrayList<>();

    public List<RowValidationError> getRowValidationErrors() {
        return mErrors;
    }
}
