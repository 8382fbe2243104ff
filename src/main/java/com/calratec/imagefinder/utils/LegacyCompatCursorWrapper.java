package com.calratec.imagefinder.utils;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;

/**
 * Adds DATA and MIME_TYPE columns after the real ones when the wrapped cursor lacks them. A value
 * of -1 in dataColumn or mimeTypeColumn means that column is real and passes through.
 */
public class LegacyCompatCursorWrapper extends CursorWrapper {

    private final Uri sourceUri;
    /**
     * Each is -1 when the wrapped cursor has that column. Otherwise it is an added index at or
     * past the wrapped cursor's column count.
     */
    private final int dataColumn, mimeTypeColumn;
    private final String mimeType;


    public LegacyCompatCursorWrapper(Cursor cursor, String mimeType, Uri sourceUri) {
        super(cursor);
        this.sourceUri = sourceUri;

        //If the cursor does not already contain a MediaStore.MediaColumns.DATA column then we must create one
        if (cursor.getColumnIndex(MediaStore.MediaColumns.DATA) < 0) {
            // The added DATA column takes the first index after the real columns.
            dataColumn = cursor.getColumnCount();
        } else {
            dataColumn = -1;
        }

        //If the cursor does not already contain a MediaStore.MediaColumns.MIME_TYPE column then we must create one
        if (cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE) < 0) {
            // Example: with 3 real columns and both missing, dataColumn is 3, mimeTypeColumn is 4
            // and the count is 5. With DATA present, mimeTypeColumn is 3.
            mimeTypeColumn = dataColumn == -1 ? cursor.getColumnCount() : dataColumn + 1;
        } else {
            mimeTypeColumn = -1;
        }

        // The added MIME_TYPE column gives this same value for every row.
        this.mimeType = mimeType;
    }

    /**
     * True when DATA is a real column, so nothing is added for it.
     */
    private boolean hasDataColumn() {
        return dataColumn == -1;
    }

    private boolean hasMimeTypeColumn() {
        return mimeTypeColumn == -1;
    }

    @Override
    public int getColumnCount() {
        int columns = super.getColumnCount();
        // Example: 3 real columns with both missing give 5.
        if (!hasDataColumn()) {
            columns++;
        }
        if (!hasMimeTypeColumn()) {
            columns++;
        }

        return columns;
    }

    @Override
    public int getColumnIndex(String name) {
        // The added names match case-insensitively. Every other name, and any real DATA or
        // MIME_TYPE, is looked up in the wrapped cursor.
        if (!hasDataColumn() && MediaStore.MediaColumns.DATA.equalsIgnoreCase(name)) {
            return dataColumn;
        } else if (!hasMimeTypeColumn() && MediaStore.MediaColumns.MIME_TYPE.equalsIgnoreCase(name)) {
            return mimeTypeColumn;
        } else {
            return super.getColumnIndex(name);
        }
    }

    @Override
    public String getColumnName(int idx) {
        if (idx == dataColumn) {
            return MediaStore.MediaColumns.DATA;
        } else if (idx == mimeTypeColumn) {
            return MediaStore.MediaColumns.MIME_TYPE;
        } else {
            return super.getColumnName(idx);
        }
    }

    @Override
    public String[] getColumnNames() {
        if ((hasDataColumn()) && (hasMimeTypeColumn())) {
            // With nothing added, the wrapped cursor's names pass through as they are.
            return super.getColumnNames();
        } else {
            // copyOf pads with nulls up to the new count, and the synthetic names then fill those
            // slots.
            final String[] columnNames = Arrays.copyOf(super.getColumnNames(), getColumnCount());
            if (!hasDataColumn()) columnNames[dataColumn] = MediaStore.MediaColumns.DATA;
            if (!hasMimeTypeColumn()) columnNames[mimeTypeColumn] = MediaStore.MediaColumns.MIME_TYPE;
            return columnNames;
        }
    }

    @Override
    public String getString(int idx) {
        if (!hasDataColumn() && idx == dataColumn) {
            // The synthetic DATA value is the source Uri as a string, or null when there is none.
            return sourceUri != null ? sourceUri.toString() : null;
        } else if (!hasMimeTypeColumn() && idx == mimeTypeColumn) {
            return mimeType;
        } else {
            // Indexes of real columns go to the wrapped cursor unchanged.
            return super.getString(idx);
        }
    }

    @Override
    public int getType(int idx) {
        if (!hasDataColumn() && idx == dataColumn) {
            // Both synthetic columns report string type.
            return Cursor.FIELD_TYPE_STRING;
        } else if (!hasMimeTypeColumn() && idx == mimeTypeColumn) {
            return Cursor.FIELD_TYPE_STRING;
        } else {
            return super.getType(idx);
        }
    }
}
