package com.dravato.face.util.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The face images the user has used, kept in a small SQLite table (id, path).
 */
public class UsedHeadDao {
    private static final String DB_NAME = "used_head.db";
    private static final String TABLE = "used_head";

    private final Helper helper;

    public UsedHeadDao(Context context) {
        helper = new Helper(context.getApplicationContext());
    }

    /** Adds a head file. */
    public void insert(String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * All heads in the order they were saved, oldest first. The make screen reverses the list,
     * so the newest head is shown first and selected.
     */
    public List<UsedHead> getAll() {
        List<UsedHead> list = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"id", "path"},
                null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                list.add(new UsedHead(cursor.getLong(0), cursor.getString(1)));
            }
        }
        return list;
    }

    /** Removes the row with this id. */
    public void delete(long id) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
