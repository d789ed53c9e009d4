/*
 * Stores equalizer presets as rows in TABLE_MAME, each with a name and five integer slider values,
 * through the database the helper opens. insertPreset first reads every stored preset through
 * getPresets and refuses a name that is already present, so names stay unique on that path.
 * updatePreset rewrites the row matching the preset's name. The Custom preset is inserted with all
 * sliders at zero and deleted by its name.
 */
package com.lanbefen.musicvideoplayer.databases.equalizer_databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbefen.musicvideoplayer.models.PresetEqualizerItem;

import java.util.ArrayList;

public class EqualizerDaoDatabase {
    public EqualizerHelperDatabase helper;
    /**
     * Each method assigns this from the helper before using it, so no method depends on a value
     * left by an earlier call.
     */
    public SQLiteDatabase database;
    public EqualizerDaoDatabase(EqualizerHelperDatabase helperDatabase) {
        helper = helperDatabase;
    }
    public boolean insertCustomPreset() {
        // A Custom preset with all five sliders at 0; when a preset named Custom already exists,
        // insertPreset leaves the table unchanged and this returns false.
        PresetEqualizerItem presetItem = new PresetEqualizerItem("Custom", 0, 0, 0, 0, 0);
        return insertPreset(presetItem);
    }
    public long deleteCustomPreset() {
        database = helper.getWritableDatabase();
        String whereClause = "CL_NAME";
        String nameCustom = "Custom";
        // Returns the number of rows removed, which is 0 when no Custom preset is stored.
        return database.delete("TABLE_MAME", whereClause + " = ?", new String[]{nameCustom});
    }
    public boolean insertPreset(PresetEqualizerItem preset) {
        // Loads every stored preset only to collect their names; List.contains compares with
        // String.equals, so "custom" and "Custom" count as different names.
        ArrayList<PresetEqualizerItem> listTable = getPresets();
        ArrayList<String> listName = new ArrayList<>();
        for (int i = 0; i < listTable.size(); i++) {
            String nameConvert = listTable.get(i).name;
            listName.add(nameConvert);
        }
        if (listName.contains(preset.name)) {
            return false;
        } else {
            database = helper.getWritableDatabase();
            ContentValues table = new ContentValues();
            table.put("CL_NAME", preset.name);
            table.put("CL_SLIDER0", preset.slider0);
            table.put("CL_SLIDER1", preset.slider1);
            table.put("CL_SLIDER2", preset.slider2);
            table.put("CL_SLIDER3", preset.slider3);
            table.put("CL_SLIDER4", preset.slider4);
            database.insert("TABLE_MAME", null, table);
            // Here true means the name was not yet stored and an insert was issued for it.
            return true;
        }
    }
    public boolean updatePreset(PresetEqualizerItem preset) {
        database = helper.getWritableDatabase();
        ContentValues table = new ContentValues();
        table.put("CL_NAME", preset.name);
        table.put("CL_SLIDER0", preset.slider0);
        table.put("CL_SLIDER1", preset.slider1);
        table.put("CL_SLIDER2", preset.slider2);
        table.put("CL_SLIDER3", preset.slider3);
        table.put("CL_SLIDER4", preset.slider4);
        // The row is matched on the preset's own name, so this cannot rename a preset, and a name
        // with no row changes nothing.
        String selection = "CL_NAME" + " = ?";
        String[] selectionArgument = new String[]{preset.name};
        long resultUpdate = database.update("TABLE_MAME", table, selection, selectionArgument);
        return resultUpdate != -1;
    }
    public ArrayList<PresetEqualizerItem> getPresets() {
        ArrayList<PresetEqualizerItem> listPresets = new ArrayList<>();
        database = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // With no ORDER BY, rows come back in whatever order SQLite returns them, and an empty
            // table gives an empty list.
            cursor = database.rawQuery("SELECT * FROM TABLE_MAME", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String nameString = cursor.getString(cursor.getColumnIndex("CL_NAME"));
                        int slider0 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER0"));
                        int slider1 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER1"));
                        int slider2 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER2"));
                        int slider3 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER3"));
                        int slider4 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER4"));
                        PresetEqualizerItem equalizerItem = new PresetEqualizerItem(nameString, slider0, slider1, slider2, slider3, slider4);
                        listPresets.add(equalizerItem);
                    }
                }
                cursor.close();
                // Closes the helper's open database after reading; the next call reopens it
                // through getReadableDatabase or getWritableDatabase.
                helper.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listPresets;
    }
}
