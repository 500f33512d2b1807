// Stand-in for Android-Validator's Validate (not served by any registry): a small working replacement,
// written from its callers: the checks of one text field.
package com.throrinstudio.android.common.libs.validator;

import android.widget.TextView;

import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.util.ArrayList;
import java.util.List;

public class Validate {

    private final TextView field;
    private final List<NotEmptyValidator> validators = new ArrayList<>();

    public Validate(TextView field) {
        this.field = field;
    }

    public void addValidator(NotEmptyValidator validator) {
        validators.add(validator);
    }

    boolean isValid() {
        String text = field.getText().toString();
        for (NotEmptyValidator validator : validators) {
            if (!validator.isValid(text)) {
                field.setError(validator.getMessage());
                return false;
            }
        }
        field.setError(null);
        return true;
    }
}
