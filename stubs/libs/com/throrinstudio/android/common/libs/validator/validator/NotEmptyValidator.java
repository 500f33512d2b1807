// Stand-in for Android-Validator's NotEmptyValidator (not served by any registry): a small working
// replacement, written from its callers: a field must not be empty.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;
import android.text.TextUtils;

public class NotEmptyValidator {

    private final String message;

    public NotEmptyValidator(Context context) {
        // Fixed text, context unused; the library loads a default string resource.
        message = "This field is required";
    }

    public NotEmptyValidator(Context context, int messageResId) {
        message = context.getString(messageResId);
    }

    public boolean isValid(String text) {
        return !TextUtils.isEmpty(text);
    }

    public String getMessage() {
        return message;
    }
}
