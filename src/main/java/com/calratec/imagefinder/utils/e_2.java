package com.calratec.imagefinder.utils;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;

/**
 * Adds DATA and MIME_TYPE columns after the real ones when the wrapped cursor lacks them. A value
 * of -1 in a or b means that column is real and passes through.
 */
public class e_2 extends CursorWrapper {

    private final Uri d;
    private final int a, b;
    private final String c;


    public e_2(Cursor cursor, String mimeType, Uri sourceUri) {
        super(cursor);
        this.d = sourceUri;

        //If the cursor does not already contain a MediaStore.MediaColumns.DATA column then we must create one
        if (cursor.getColumnIndex(MediaStore.MediaColumns.DATA) < 0) {
            a = cursor.getColumnCount();
        } else {
            a = -1;
        }

        //If the cursor does not already contain a MediaStore.MediaColumns.MIME_TYPE column then we must create one
        if (cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE) < 0) {
            // Example: with 3 real columns and both missing, a is 3, b is 4 and the count is 5.
            // With DATA present, b is 3.
            b = a == -1 ? cursor.getColumnCount() : a + 1;
        } else {
            b = -1;
        }

        this.c = mimeType;
    }

    private boolean a() {
        return a == -1;
    }

    private boolean b() {
        return b == -1;
    }

    @Override
    public int getColumnCount() {
        int columns = super.getColumnCount();
        if (!a()) {
            columns++;
        }
        if (!b()) {
            columns++;
        }

        return columns;
    }

    @Override
    public int getColumnIndex(String name) {
        if (!a() && MediaStore.MediaColumns.DATA.equalsIgnoreCase(name)) {
            return a;
        } else if (!b() && MediaStore.MediaColumns.MIME_TYPE.equalsIgnoreCase(name)) {
            return b;
        } else {
            return super.getColumnIndex(name);
        }
    }

    @Override
    public String getColumnName(int idx) {
        if (idx == a) {
            return MediaStore.MediaColumns.DATA;
        } else if (idx == b) {
            return MediaStore.MediaColumns.MIME_TYPE;
        } else {
            return super.getColumnName(idx);
        }
    }

    @Override
    public String[] getColumnNames() {
        if ((a()) && (b())) {
            return super.getColumnNames();
        } else {
            // copyOf pads with nulls up to the new count, and the synthetic names then fill those
            // slots.
            final String[] columnNames = Arrays.copyOf(super.getColumnNames(), getColumnCount());
            if (!a()) columnNames[a] = MediaStore.MediaColumns.DATA;
            if (!b()) columnNames[b] = MediaStore.MediaColumns.MIME_TYPE;
            return columnNames;
        }
    }

    @Override
    public String getString(int idx) {
        if (!a() && idx == a) {
            // The synthetic DATA value is the source Uri as a string, or null when there is none.
            return d != null ? d.toString() : null;
        } else if (!b() && idx == b) {
            return c;
        } else {
            return super.getString(idx);
        }
    }

    @Override
    public int getType(int idx) {
        if (!a() && idx == a) {
            // Both synthetic columns report string type.
            return Cursor.FIELD_TYPE_STRING;
        } else if (!b() && idx == b) {
            return Cursor.FIELD_TYPE_STRING;
        } else {
            return super.getType(idx);
        }
    }
}
