// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

/** Row events of a form; a null row means the section itself changed (added, removed, footer). */
public interface OnFormRowChangeListener {
    void onRowAdded(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowRemoved(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowChanged(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);
}
