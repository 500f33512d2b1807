// Stand-in for ActiveAndroid (not served by any registry): a small working replacement, written from its callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** UPDATE of a model's table; a Set gives the assignments. */
public final class Update {
    final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }
}
