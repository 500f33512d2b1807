// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A titled group of rows with an optional footer; a multi-value section lets the user add and delete rows. */
public class SectionDescriptor extends FormItemDescriptor {
    private final List<RowDescriptor> mRows = new ArrayList<>();
    private String mFooterTitle;
    private boolean mMultivalue;
    private boolean mCanAddValue = true;
    private MultiValueDelegate mMultiValueDelegate;
    private RowDescriptor mTemplate;
    FormDescriptor mForm;

    public static SectionDescriptor newInstance(String tag, String title) {
        SectionDescriptor section = new SectionDescriptor();
        section.mTag = tag;
        section.mTitle = title;
        return section;
    }

    public List<RowDescriptor> getRows() {
        return mRows;
    }

    public void addRow(RowDescriptor row) {
        addRow(row, mRows.size());
    }

    public void addRow(RowDescriptor row, HashMap<String, Object> cellConfig) {
        row.setCellConfig(cellConfig);
        addRow(row);
    }

    public void addRow(RowDescriptor row, int index) {
        mRows.add(index, row);
        row.mSection = this;
        if (mTemplate == null)
            mTemplate = row;
        if (mMultiValueDelegate != null)
            mMultiValueDelegate.onAddedRow(row);
        if (mForm != null && mForm.mChangeListener != null)
            mForm.mChangeListener.onRowAdded(row, this);
    }

    public void removeRow(RowDescriptor row) {
        mRows.remove(row);
        row.mSection = null;
        if (mForm != null && mForm.mChangeListener != null)
            mForm.mChangeListener.onRowRemoved(row, this);
    }

    /** The first row ever added: the pattern of the rows the user adds to a multi-value section. */
    public RowDescriptor getTemplateRow() {
        return mTemplate;
    }

    public String getFooterTitle() {
        return mFooterTitle;
    }

    public void setFooterTitle(String footerTitle) {
        mFooterTitle = footerTitle;
        notifyChanged(null);
    }

    public boolean isMultivalueSection() {
        return mMultivalue;
    }

    public void setMultivalueSection(boolean multivalue) {
        mMultivalue = multivalue;
    }

    public boolean getCanAddValue() {
        return mCanAddValue;
    }

    public void setCanAddValue(boolean canAddValue) {
        mCanAddValue = canAddValue;
    }

    public void setmMultiValueDelegate(MultiValueDelegate delegate) {
        mMultiValueDelegate = delegate;
    }

    void notifyChanged(RowDescriptor row) {
        if (mForm != null && mForm.mChangeListener != null)
            mForm.mChangeListener.onRowChanged(row, this);
    }
}
