// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

import java.util.HashMap;

/** Base of forms, sections and rows: a tag, a title and an optional cell config. */
public abstract class FormItemDescriptor {
    protected String mTag;
    protected String mTitle;
    protected HashMap<String, Object> mCellConfig;

    public String getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public HashMap<String, Object> getCellConfig() {
        return mCellConfig;
    }

    public void setCellConfig(HashMap<String, Object> cellConfig) {
        mCellConfig = cellConfig;
    }
}
