// Stand-in for the LitePal library, written for this project (LitePal is not served by any registry here).
// Only what the app calls: a table per model class in one SQLite database of the application.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Table: the model's simple class name. Columns: "id" (INTEGER PRIMARY KEY AUTOINCREMENT) and one
 * per declared non-static field, named after the field. Tables are created on first use.
 * Conditions are a selection followed by its '?' values, handed to SQLite as they are.
 */
public class LitePal {
    private static final String DATABASE_NAME = "litepal.db";

    private static Context context;
    private static SQLiteDatabase db;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    /** Must be called (with the application) before anything else; calling it again starts afresh. */
    public static synchronized void initialize(Context context) {
        if (db != null) {
            db.close();
        }
        db = null;
        createdTables.clear();
        Context app = context.getApplicationContext();
        LitePal.context = app != null ? app : context;
    }

    /** The row with this id, or null. */
    public static <T> T find(Class<T> modelClass, long id) {
        List<T> rows = query(modelClass, new String[] {"id = ?", String.valueOf(id)}, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Every row, in the order they were inserted. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, new String[0], -1);
    }

    /** conditions: a selection such as "carId = ? and ruleName = ?" followed by its values. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** Deletes the matching rows (all rows when no condition is given); returns how many. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return database(modelClass).delete(modelClass.getSimpleName(),
                selection(conditions), selectionArgs(conditions));
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, int limit) {
        List<Field> columns = columns(modelClass);
        List<T> rows = new ArrayList<>();
        Cursor cursor = database(modelClass).query(modelClass.getSimpleName(), null,
                selection(conditions), selectionArgs(conditions), null, null, "id",
                limit >= 0 ? String.valueOf(limit) : null);
        try {
            while (cursor.moveToNext()) {
                T row = newInstance(modelClass);
                Field id = LitePalSupport.class.getDeclaredField("id");
                id.setAccessible(true);
                id.setLong(row, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                for (Field field : columns) {
                    field.set(row, read(cursor, cursor.getColumnIndexOrThrow(field.getName()), field.getType()));
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** The cursor getter of the field's type: a NULL number or boolean reads 0/false, a NULL string null. */
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        return cursor.getString(index);
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) return "INTEGER";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        if (type == String.class) return "TEXT";
        throw new IllegalArgumentException("LitePal stand-in: unsupported field type " + type.getName());
    }

    private static String sqlDefault(Field field, String value) {
        Class<?> type = field.getType();
        if (type == boolean.class || type == Boolean.class) {
            return value.trim().equalsIgnoreCase("true") || value.trim().equals("1") ? "1" : "0";
        }
        if (type == String.class) {
            return "'" + value.replace("'", "''") + "'";
        }
        if (sqlType(type).equals("INTEGER")) {
            return String.valueOf(Long.parseLong(value.trim()));
        }
        return String.valueOf(Double.parseDouble(value.trim()));
    }

    // The members below are shared with org.litepal.crud.LitePalSupport; the app does not call them.

    /** The database, with modelClass's table created if it did not exist yet. */
    public static synchronized SQLiteDatabase database(Class<?> modelClass) {
        if (context == null) {
            throw new IllegalStateException("LitePal.initialize(Context) has not been called");
        }
        if (db == null) {
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        if (createdTables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(modelClass.getSimpleName())
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    if (!column.defaultValue().isEmpty()) {
                        sql.append(" DEFAULT ").append(sqlDefault(field, column.defaultValue()));
                    }
                    if (column.unique()) sql.append(" UNIQUE");
                    if (!column.nullable()) sql.append(" NOT NULL");
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    /** The declared non-static fields of the model class (and of its superclasses below LitePalSupport), accessible. */
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** A new object made by the class's no-argument constructor. */
    public static <T> T newInstance(Class<T> modelClass) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Puts a field's value into values; booleans as 1/0, null as NULL. */
    public static void put(ContentValues values, String column, Object value) {
        if (value == null) values.putNull(column);
        else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
        else if (value instanceof Integer) values.put(column, (Integer) value);
        else if (value instanceof Long) values.put(column, (Long) value);
        else if (value instanceof Float) values.put(column, (Float) value);
        else if (value instanceof Double) values.put(column, (Double) value);
        else values.put(column, value.toString());
    }

    public static String selection(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    public static String[] selectionArgs(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
