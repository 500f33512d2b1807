// Stand-in for ActiveAndroid (not served by any registry): a small working replacement, written from its callers.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** Holds the one open database of the app; initialize may be called again (services do) and adds missing tables. */
public final class ActiveAndroid {
    // read without the lock: a thread inside a transaction must not wait for an initialize that waits for its connection
    private static volatile SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        if (sDatabase == null) {
            sDatabase = configuration.mContext.openOrCreateDatabase(configuration.mDatabaseName, Context.MODE_PRIVATE, null);
            // Only the number is set here and no upgrade step runs, unlike ActiveAndroid, whose
            // open helper runs its migration scripts when the version changes.
            sDatabase.setVersion(configuration.mDatabaseVersion);
        }
        for (Class<? extends Model> type : configuration.mModelClasses) {
            sDatabase.execSQL(Model.createTableSql(type));
        }
    }

    public static synchronized void dispose() {
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
