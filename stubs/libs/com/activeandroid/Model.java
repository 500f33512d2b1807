// Stand-in for ActiveAndroid (not served by any registry): a small working replacement, written from its callers.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A row of the table named by the subclass's @Table: each @Column field (int, boolean as 0/1, String) is a column,
 * next to the implicit key "Id". Two models are equal when they are the same row of the same table.
 */
public abstract class Model {
    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();

    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /** Inserts the row (or updates it when it has an id) and returns its id; -1 when the insert failed (e.g. unique clash). */
    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else {
                    // Any other non-null type fails this cast with a ClassCastException, while
                    // ActiveAndroid also stores long, double, Date and other serialized types.
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = getTableName(getClass());
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(table, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[] {mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(getTableName(getClass()), "Id = ?", new String[] {String.valueOf(mId)});
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || mId != null && obj instanceof Model && mId.equals(((Model) obj).mId)
                && getTableName(getClass()).equals(getTableName(obj.getClass()));
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : getTableName(getClass()).hashCode() * 31 + mId.hashCode();
    }

    /** For the query builders: the table name of a model class. */
    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** For the query builders: one model per cursor row, filling only the columns the cursor has. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> fromCursor(Class<? extends Model> type, Cursor cursor) {
        List<T> models = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // Every row gives a new instance, while ActiveAndroid hands back the instance it
                // has already cached for that table and id.
                T model = (T) type.getDeclaredConstructor().newInstance();
                int index = cursor.getColumnIndex("Id");
                if (index >= 0) {
                    ((Model) model).mId = cursor.getLong(index);
                }
                for (Field field : columns(type)) {
                    index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                    if (index < 0) {
                        continue;
                    }
                    if (field.getType() == boolean.class) {
                        field.setBoolean(model, cursor.getInt(index) != 0);
                    } else if (field.getType() == int.class) {
                        field.setInt(model, cursor.getInt(index));
                    } else {
                        field.set(model, cursor.getString(index));
                    }
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return models;
    }

    static String createTableSql(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name())
                    .append(field.getType() == int.class || field.getType() == boolean.class ? " INTEGER" : " TEXT");
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
        }
        return sql.append(')').toString();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            COLUMNS.put(type, fields);
        }
        return fields;
    }
}
