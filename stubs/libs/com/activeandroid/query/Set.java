// Stand-in for ActiveAndroid (not served by any registry): a small working replacement, written from its callers.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** UPDATE table SET assignments [WHERE clause], arguments bound in that order. */
public final class Set {
    private final String mSql;
    private String mWhere = "";
    private final List<Object> mArgs = new ArrayList<>();

    public Set(Update update, String set, Object... args) {
        mSql = "UPDATE " + Model.getTableName(update.mType) + " SET " + set;
        Collections.addAll(mArgs, args);
    }

    public Set where(String where, Object... args) {
        mWhere = " WHERE " + where;
        Collections.addAll(mArgs, args);
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase().execSQL(mSql + mWhere, From.toStrings(mArgs));
    }
}
