/*
 * Defines the dual table with one text column x, and seeds it with a single row holding X when
 * initial data is loaded.
 */
package com.draterio.appframework.db.tables;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.appframework.db.DbTable;

public class Dual extends DbTable {
    public StringColumn x = new StringColumn("x");


    @Override
    public String getName() {
        return "dual";
    }

    @Override
    public void onLoadInitialData(SQLiteDatabase db) {
        db.execSQL("INSERT INTO "+getName()+" ("+x.getName()+") VALUES ('X')");
    }
}
