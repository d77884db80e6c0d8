// Stand-in for the LitePal library, written for this project (LitePal is not served by any registry here).
// Base class of the models: save, delete and updateAll of one object (see org.litepal.LitePal for the tables).
package org.litepal.crud;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.Objects;

public class LitePalSupport {
    /** Row id ("id" column); 0 until the object is saved or when it was read. */
    private long id;

    /**
     * Inserts the object (it then keeps its new row id) or, once it has a row id, updates that row.
     * Null fields are left out, so an insert gets the column defaults and an update keeps the stored
     * values. Returns false, without an exception, when SQLite refuses it (UNIQUE, NOT NULL) or when
     * the object's row no longer exists.
     */
    public boolean save() {
        SQLiteDatabase db = LitePal.database(getClass());
        String table = getClass().getSimpleName();
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.columns(getClass())) {
                Object value = field.get(this);
                if (value != null) {
                    LitePal.put(values, field.getName(), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        try {
            if (id > 0) {
                values.put("id", id); // never empty, and a no-op write to the row itself
                return db.update(table, values, "id = ?", new String[] {String.valueOf(id)}) > 0;
            }
            long rowId = db.insertOrThrow(table, "id", values);
            if (rowId == -1) {
                return false;
            }
            id = rowId;
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Deletes the object's row; returns the number of rows deleted (0 if it was never saved). The
     * object is unsaved again, so a later save() inserts it as a new row.
     */
    public int delete() {
        if (id <= 0) {
            return 0;
        }
        int deleted = LitePal.database(getClass()).delete(getClass().getSimpleName(), "id = ?",
                new String[] {String.valueOf(id)});
        id = 0;
        return deleted;
    }

    /**
     * Writes into every row matching conditions (a selection and its '?' values; all rows when
     * none) the fields of this object whose values differ from those of a newly constructed object
     * of its class. Returns the number of rows changed; 0 when nothing differs or SQLite refuses it.
     */
    public int updateAll(String... conditions) {
        Object fresh = LitePal.newInstance(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.columns(getClass())) {
                Object value = field.get(this);
                if (!Objects.equals(value, field.get(fresh))) {
                    LitePal.put(values, field.getName(), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (values.size() == 0) {
            return 0;
        }
        try {
            return LitePal.database(getClass()).update(getClass().getSimpleName(), values,
                    LitePal.selection(conditions), LitePal.selectionArgs(conditions));
        } catch (SQLException e) {
            return 0;
        }
    }
}
