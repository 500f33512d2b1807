// Stand-in for Android-Validator's Form (not served by any registry): a small working replacement,
// written from its callers: checks every field added to it.
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {

    private final List<Validate> validates = new ArrayList<>();

    public void addValidates(Validate validate) {
        validates.add(validate);
    }

    // True when every field passes; each failing field shows its error.
    public boolean validate() {
        boolean valid = true;
        for (Validate validate : validates) {
            valid &= validate.isValid();
        }
        return valid;
    }
}
