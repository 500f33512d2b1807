// Stand-in for ActiveAndroid (not served by any registry): a small working replacement, written from its callers.
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

/** SELECT * (or the given columns) FROM a model's table. */
public final class Select {
    private final String mColumns;

    public Select() {
        mColumns = "*";
    }

    public Select(String... columns) {
        mColumns = TextUtils.join(", ", columns);
    }

    public From from(Class<? extends Model> table) {
        return new From("SELECT " + mColumns, table);
    }
}
