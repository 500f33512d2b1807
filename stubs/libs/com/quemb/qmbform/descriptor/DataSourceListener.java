// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

import java.util.List;

public interface DataSourceListener {
    void onDataSourceLoaded(List<?> list);
}
