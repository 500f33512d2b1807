// Stand-in for ActiveAndroid (not served by any registry): a small working replacement, written from its callers.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What ActiveAndroid.initialize opens: the database name and version and the model classes to make tables for. */
public class Configuration {
    final Context mContext;
    final String mDatabaseName;
    final int mDatabaseVersion;
    final List<Class<? extends Model>> mModelClasses;

    private Configuration(Builder builder) {
        mContext = builder.mContext;
        mDatabaseName = builder.mDatabaseName;
        mDatabaseVersion = builder.mDatabaseVersion;
        mModelClasses = builder.mModelClasses;
    }

    public static class Builder {
        private final Context mContext;
        /**
         * A name that is never set stays null here, while ActiveAndroid's builder falls back to
         * the manifest's AA_DB_NAME or to Application.db.
         */
        private String mDatabaseName;
        private int mDatabaseVersion;
        private final List<Class<? extends Model>> mModelClasses = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            mDatabaseVersion = databaseVersion;
            return this;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... modelClasses) {
            mModelClasses.addAll(Arrays.asList(modelClasses));
            return this;
        }

        public Configuration create() {
            return new Configuration(this);
        }
    }
}
