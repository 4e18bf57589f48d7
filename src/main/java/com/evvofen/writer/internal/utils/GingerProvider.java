/*
 * A FileProvider that guarantees its query cursor carries the MediaStore DATA column. query copies
 * each row of the usual FileProvider result into a MatrixCursor built with the column list from
 * columnNamesWithData; if DATA had to be added, its cell is left empty because the loop copies
 * only the original columns.
 */
package com.evvofen.writer.internal.utils;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.util.Arrays;

public class GingerProvider extends FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        String[] columnNames = cursor.getColumnNames();
        String[] columnNamesWithData = columnNamesWithData(columnNames);
        MatrixCursor matrixCursor = new MatrixCursor(columnNamesWithData, cursor.getCount());
        // Moving to -1 first makes the loop read every row from the start regardless of the
        // cursor's initial position.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();

            for (int i = 0; i < columnNames.length; i++) {
                // Values are copied through getString, so every column, numeric ones included,
                // becomes text in the returned cursor.
                rowBuilder.add(cursor.getString(i));
            }
        }

        return matrixCursor;
    }

    /**
     * If DATA is already present the same array is returned; otherwise DATA is appended. Example:
     * [_display_name, _size] becomes [_display_name, _size, _data].
     */
    private String[] columnNamesWithData(String[] columnNames) {
        for (String columnName : columnNames) {
            if (MediaStore.MediaColumns.DATA.equals(columnName)) {
                return columnNames;
            }
        }

        String[] newColumnNames = Arrays.copyOf(columnNames, columnNames.length + 1);
        newColumnNames[columnNames.length] = MediaStore.MediaColumns.DATA;

        return newColumnNames;
    }
}
