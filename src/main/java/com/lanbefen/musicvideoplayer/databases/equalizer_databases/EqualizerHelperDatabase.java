/*
 * Opens the equalizer database, creating it on first use. It has one table in which each row holds
 * a name and five integer slider levels, at schema version 1.
 */
package com.lanbefen.musicvideoplayer.databases.equalizer_databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EqualizerHelperDatabase extends SQLiteOpenHelper {
    public EqualizerHelperDatabase(Context context) {
        super(context, "EqualizerHelperDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS leaves an existing table as it is.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS TABLE_MAME(CL_NAME NVARCHAR, CL_SLIDER0 INTEGER, "
                + "CL_SLIDER1 INTEGER, CL_SLIDER2 INTEGER, CL_SLIDER3 INTEGER, CL_SLIDER4 INTEGER)");
    }

    /**
     * The version is fixed at 1, so this is never called.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
}
