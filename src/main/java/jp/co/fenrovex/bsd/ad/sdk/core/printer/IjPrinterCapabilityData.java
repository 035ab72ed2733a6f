/*
 * Reads one printer capability record from a content provider and copies it into a new instance.
 * loadDataFrom queries row ID + 1 under CONTENT_URI and matches each column by name to the _id,
 * version, data or parms field. It returns null when the provider gives no cursor or no rows.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

public class IjPrinterCapabilityData {
    /**
     * These defaults survive when the provider omits a column: id and version stay -1, and data
     * and parms stay null.
     */
    public int id = -1;
    public int version = -1;
    public byte[] data = null;
    public byte[] parms = null;

    public static final Uri CONTENT_URI = Uri.parse("content://canon.ij.printer.capability.data2");
    public static final String DB_NAME = "canon.IjCsPrinterCapabilityData2";
    public static final String DB_TABLE = "capability";
    public static final int DB_VERSION = 2;
    public static final int ID = 0;

    public interface Columns extends BaseColumns {
        public static final String VERSION = "version";
        public static final String DATA = "data";
        public static final String PARMS = "parms";
    }

    /**
     * Any text that does not parse becomes -1; for example "2" gives 2 and "abc" gives -1. A null
     * column value also gives -1, because Integer.parseInt(null) throws NumberFormatException.
     */
    private static int toInt(final String string) {
        try {
            return Integer.parseInt(string);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    public static IjPrinterCapabilityData loadDataFrom(@NonNull final Context context) {
        IjPrinterCapabilityData data = new IjPrinterCapabilityData();
        Uri uri = ContentUris.withAppendedId(CONTENT_URI, ID + 1);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);

        if (cursor == null) {
            return null;
        }

        // An empty cursor is closed before returning null, so the null result never leaves a
        // cursor open.
        if ((cursor.getCount() <= 0) || !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // If the provider returns several rows, each row overwrites the fields, so the last row's
        // values win.
        do {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                final String name = cursor.getColumnName(i);
                if (BaseColumns._ID.equals(name)) {
                    data.id = toInt(cursor.getString(i));
                }
                else
                if (Columns.VERSION.equals(name)) {
                    data.version = toInt(cursor.getString(i));
                }
                else
                if (Columns.DATA.equals(name)) {
                    data.data = cursor.getBlob(i);
                }
                else
                if (Columns.PARMS.equals(name)) {
                    data.parms = cursor.getBlob(i);
                }
            }
        } while (cursor.moveToNext());

        cursor.close();

        return data;
    }
}
