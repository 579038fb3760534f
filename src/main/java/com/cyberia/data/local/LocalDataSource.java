/*
 * Stores accounts in a local SQLite table named User and reads them back as Account objects. A
 * single shared instance wraps a DatabaseHelper, and every method opens the database, does its
 * work and closes it again. Rows hold the fields returned by login plus a used flag: saveAccount
 * sets that flag on one row, and getCurAccount reads the row that has it.
 */
package com.cyberia.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyberia.data.Account;
import com.cyberia.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class LocalDataSource {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile LocalDataSource INSTANCE;
    private DatabaseHelper databaseHelper;

    /**
     * Only the context from the first call is used. Later calls return that same instance and
     * ignore their argument.
     */
    public static LocalDataSource getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (LocalDataSource.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocalDataSource(context);
                }
            }
        }
        return INSTANCE;
    }

    private LocalDataSource(Context context) {
        // Opens the database file User.db at schema version 1.
        databaseHelper = new DatabaseHelper(context, "User.db", null, 1);
    }

    /**
     * Returns the first row whose used column is 1, or null when no such row exists.
     */
    public Account getCurAccount() {
        Account account = null;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        Cursor cursor = db.query("User", null, "used=?", new String[]{"1"}, null, null, null);
        cursor.moveToFirst();
        // On an empty cursor moveToFirst fails and isAfterLast is true, so account stays null.
        if (!cursor.isAfterLast()) {
            account = new Account();
            account.setId(cursor.getString(cursor.getColumnIndex("id")));
            account.setRegTime(cursor.getString(cursor.getColumnIndex("regtime")));
            account.setToken(cursor.getString(cursor.getColumnIndex("token")));
            account.setChannelType(cursor.getInt(cursor.getColumnIndex("channel_type")));
            account.setChannelId(cursor.getString(cursor.getColumnIndex("channel_id")));
            account.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            account.setExpiredTime(cursor.getLong(cursor.getColumnIndex("expired")));
        }
        cursor.close();
        // Each call closes the database it opened, so every call pays the cost of opening it
        // again.
        db.close();
        return account;
    }

    /**
     * Returns every stored row in cursor order. An empty table gives an empty list, never null.
     */
    public List<Account> getAllAccounts() {
        List<Account> accounts = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from User", new String[] {});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Account account = new Account();
            account.setId(cursor.getString(cursor.getColumnIndex("id")));
            account.setRegTime(cursor.getString(cursor.getColumnIndex("regtime")));
            account.setToken(cursor.getString(cursor.getColumnIndex("token")));
            account.setChannelType(cursor.getInt(cursor.getColumnIndex("channel_type")));
            account.setChannelId(cursor.getString(cursor.getColumnIndex("channel_id")));
            account.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            account.setExpiredTime(cursor.getLong(cursor.getColumnIndex("expired")));
            accounts.add(account);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return accounts;
    }

    /**
     * Removes the row with this id. A missing id deletes nothing.
     */
    public void deleteAccount(String id) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("User", "id=?", new String[]{id});
        db.close();
    }

    /**
     * Replaces any stored row with the same id. When isCurUser is true, the saved account also
     * becomes the only row marked used.
     */
    public void saveAccount(Account account, boolean isCurUser) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        if (isCurUser) {
            values.put("used", 0);
            // The empty where clause adds no WHERE, so the flag is cleared on every row before the
            // new row is marked.
            db.update("User", values, "", new String[]{});
        }

        // Deleting first means that saving an id already stored leaves one row, not two.
        db.delete("User", "id=?", new String[]{""+account.getId()});

        ContentValues accountValues = new ContentValues();
        accountValues.put("id", account.getId());
        accountValues.put("token", account.getToken());
        accountValues.put("regtime", account.getRegTime());
        accountValues.put("channel_type", account.getChannelType());
        accountValues.put("channel_id", account.getChannelId());
        accountValues.put("email", account.getEmail());
        accountValues.put("expired", account.getExpiredTime());
        accountValues.put("used", isCurUser?1:0);
        db.insert("User", null, accountValues);
        db.close();
    }
}
