// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A form: its sections in order, a form-wide cell config, and the listener told of row changes. */
public class FormDescriptor extends FormItemDescriptor {
    private final List<SectionDescriptor> mSections = new ArrayList<>();
    OnFormRowChangeListener mChangeListener;

    public static FormDescriptor newInstance() {
        return new FormDescriptor();
    }

    public List<SectionDescriptor> getSections() {
        return mSections;
    }

    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        mChangeListener = listener;
    }

    public void addSection(SectionDescriptor section) {
        mSections.add(section);
        section.mForm = this;
        section.notifyChanged(null);
    }

    public void removeSection(SectionDescriptor section) {
        mSections.remove(section);
        section.notifyChanged(null);
        section.mForm = null;
    }

    /** Row values by row tag; a multi-value section gives the list of its set values under its own tag. */
    public Map<String, Object> getFormValues() {
        Map<String, Object> values = new HashMap<>();
        for (SectionDescriptor section : mSections) {
            List<Object> list = new ArrayList<>();
            for (RowDescriptor row : section.getRows()) {
                Object value = row.getValue() == null ? null : row.getValue().getValue();
                if (!section.isMultivalueSection())
                    values.put(row.getTag(), value);
                else if (value != null)
                    list.add(value);
            }
            if (section.isMultivalueSection())
                values.put(section.getTag(), list);
        }
        return values;
    }

    /** One error per required row that has no value (or an empty text), in form order. */
    public FormValidation getFormValidation(Context context) {
        FormValidation validation = new FormValidation();
        for (SectionDescriptor section : mSections)
            for (RowDescriptor row : section.getRows()) {
                Value<?> value = row.getValue();
                if (row.getRequired() && (value == null || value.getValue() == null || "".equals(value.getValue())))
                    validation.getRowValidationErrors().add(new RowValidationError(row));
            }
        return validation;
    }
}
