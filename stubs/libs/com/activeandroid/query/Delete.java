// Stand-in for ActiveAndroid (not served by any registry): a small working replacement, written from its callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** DELETE FROM a model's table; execute() on the From runs it. */
public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From("DELETE", table);
    }
}
