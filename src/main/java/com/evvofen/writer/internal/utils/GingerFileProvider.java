/*
 * A FileProvider whose query results always include the MediaStore DATA column. query copies every
 * row of the standard FileProvider cursor into a MatrixCursor whose columns come from
 * columnNamesWithData; when DATA was absent it is appended and stays empty in each row, because
 * only the original columns are copied.
 */
package com.evvofen.writer.internal.utils;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.util.Arrays;

public class GingerFileProvider extends FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        String[] columnNames = cursor.getColumnNames();
        String[] columnNamesWithData = columnNamesWithData(columnNames);
        MatrixCursor matrixCursor = new MatrixCursor(columnNamesWithData, cursor.getCount());
        // Rewinds before the loop so copying starts at the first row whatever position super left
        // the cursor in.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();

            for (int i = 0; i < columnNames.length; i++) {
                // Each value is read with getString, so numeric columns such as the size arrive as
                // text in the new cursor.
                rowBuilder.add(cursor.getString(i));
            }
        }

        return matrixCursor;
    }

    /**
     * Returns the input unchanged if DATA is already present, otherwise a copy one longer with
     * DATA last. Example: [_display_name, _size] becomes [_display_name, _size, _data].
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
