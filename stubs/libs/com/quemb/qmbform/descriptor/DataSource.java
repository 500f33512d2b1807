// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

/** Feeds the options of a selectorPickerDialog row when its picker opens. */
public interface DataSource<T> {
    void loadData(DataSourceListener listener);
}
