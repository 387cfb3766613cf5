/*
 * Opens the xuepay.db SQLite database at version 1 and creates its t_person and t_user_data tables
 * the first time it is opened.
 */
package com.brameza.xuepay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "xuepay.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table t_person (user_sno text, user_phoneNumber text, department_name text,"
                + " department_code text, gender text, sourcetype text, user_account text, SNO text)");
        // No primary key or unique constraint, so repeated rows for one user are kept.
        db.execSQL("create table t_user_data (school_code text, user_sno text, data text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
