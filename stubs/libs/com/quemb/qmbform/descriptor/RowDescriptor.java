// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

/**
 * One form row: tag, row type ("selectorPickerDialog", "textInline", "textViewInline", "booleanCheck",
 * "booleanSwitch", "date", "time", "image", "textField"), title and value.
 */
public class RowDescriptor extends FormItemDescriptor {
    private String mRowType;
    private Value<?> mValue;
    private DataSource<?> mDataSource;
    private ImageDelegate mImageDelegate;
    private boolean mRequired;
    private boolean mDisabled;
    SectionDescriptor mSection;

    public static RowDescriptor newInstance(String tag, String rowType, String title) {
        return newInstance(tag, rowType, title, null);
    }

    public static RowDescriptor newInstance(String tag, String rowType, String title, Value<?> value) {
        RowDescriptor row = new RowDescriptor();
        row.mTag = tag;
        row.mRowType = rowType;
        row.mTitle = title;
        row.mValue = value;
        return row;
    }

    public String getRowType() {
        return mRowType;
    }

    public Value<?> getValue() {
        return mValue;
    }

    /** Stores the value and tells the form, which redraws the row. */
    public void setValue(Value<?> value) {
        mValue = value;
        if (mSection != null)
            mSection.notifyChanged(this);
    }

    public SectionDescriptor getSectionDescriptor() {
        return mSection;
    }

    public DataSource<?> getDataSource() {
        return mDataSource;
    }

    public void setDataSource(DataSource<?> dataSource) {
        mDataSource = dataSource;
    }

    public ImageDelegate getImageDelegate() {
        return mImageDelegate;
    }

    public void setImageDelegate(ImageDelegate imageDelegate) {
        mImageDelegate = imageDelegate;
    }

    public boolean getRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public Boolean getDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }
}
