// Stand-in for ActiveAndroid (not served by any registry): a small working replacement, written from its callers.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The FROM part of a Select or Delete. Chained where() clauses are joined with AND, a later orderBy() replaces
 * an earlier one; arguments are bound as strings (booleans as 1/0).
 */
public final class From {
    private final String mVerb;
    private final Class<? extends Model> mType;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<>();
    private String mGroupBy = "";
    private String mOrderBy = "";
    private String mLimit = "";
    private String mOffset = "";

    From(String verb, Class<? extends Model> type) {
        mVerb = verb;
        mType = type;
    }

    public From where(String where, Object... args) {
        mWhere.append(mWhere.length() == 0 ? " WHERE (" : " AND (").append(where).append(')');
        Collections.addAll(mArgs, args);
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = " GROUP BY " + groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = " ORDER BY " + orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = " LIMIT " + limit;
        return this;
    }

    public From offset(int offset) {
        mOffset = " OFFSET " + offset;
        return this;
    }

    /** The rows of a Select (a Delete deletes them and returns null). */
    public <T extends Model> List<T> execute() {
        // No joins, aliases or HAVING clause are built here, while ActiveAndroid's From also
        // supports them.
        String sql = mVerb + " FROM " + Model.getTableName(mType) + mWhere + mGroupBy + mOrderBy + mLimit + mOffset;
        if (mVerb.equals("DELETE")) {
            ActiveAndroid.getDatabase().execSQL(sql, toStrings(mArgs));
            return null;
        }
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, toStrings(mArgs));
        try {
            return Model.fromCursor(mType, cursor);
        } finally {
            cursor.close();
        }
    }

    /** The first row, or null. */
    public <T extends Model> T executeSingle() {
        List<T> models = limit(1).execute();
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        return (int) DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(),
                "SELECT COUNT(*) FROM " + Model.getTableName(mType) + mWhere, toStrings(mArgs));
    }

    static String[] toStrings(List<Object> args) {
        String[] strings = new String[args.size()];
        for (int i = 0; i < strings.length; i++) {
            Object arg = args.get(i);
            strings[i] = arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
        }
        return strings;
    }
}
