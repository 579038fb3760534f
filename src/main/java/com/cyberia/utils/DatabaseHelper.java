/*
 * Creates the SDK's SQLite database with its single User table on first open. LocalDataSource
 * reads and writes that table.
 */
package com.cyberia.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the "User" table that LocalDataSource reads and writes; used=1 marks the current account.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so each account id can have at most one row.
        db.execSQL("create table User (id text primary key, token text, regtime text, channel_type integer, "
                + "channel_id text, email text, expired integer, used integer)");
    }

    /**
     * Nothing is migrated; a version change leaves the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
