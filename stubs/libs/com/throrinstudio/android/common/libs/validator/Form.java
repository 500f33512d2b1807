// Stand-in for Android-Validator's Form (not served by any registry): a small working replacement,
// written from its callers (short names only): checks every field added to it.
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {

    private final List<Validate> validates = new ArrayList<>();

    // addValidates(Validate)
    public void a(Validate validate) {
        validates.add(validate);
    }

    // validate(): true when every field passes; each failing field shows its error.
    public boolean a() {
        boolean valid = true;
        for (Validate validate : validates) {
            valid &= validate.isValid();
        }
        return valid;
    }
}
