/*
 * Opens an SQLite database file in a MobileSales folder on external storage and reads stored
 * images from it as bitmaps. open must be called before getImageValue or Db, because db stays null
 * until then, and close closes the helper's connection. The nested helper creates the FIRMDOC
 * table when the database is first created.
 */
package com.lanterex.commerce.Class;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

public class ImageDatabase {
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public ImageDatabase(Context ctx) {
        DBHelper = new DatabaseHelper(ctx);
    }

    public ImageDatabase open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }

    public SQLiteDatabase Db() {
        return db;
    }

    /**
     * Builds the query by joining the column, the table and an optional WHERE text, and rawQuery
     * binds the parameters; only the first row's blob is decoded. Any exception or out-of-memory
     * error leaves the result null. That includes a null db, a null where, a null blob or a
     * missing row.
     */
    public Bitmap getImageValue(String TableName, String retVal, String where, String[] whereParamets) {
        Bitmap retValue = null;
        try {
            String query = "SELECT " + retVal + " FROM " + TableName + (where.length() == 0 ? "" : " WHERE " + where);
            Cursor cursor = db.rawQuery(query, whereParamets);
            try {
                if (cursor.moveToFirst()) {
                    // retVal must be a plain column name, because the same text is used to find
                    // the column index in the cursor.
                    byte[] byteArrayLocal = cursor.getBlob(cursor.getColumnIndex(retVal));
                    retValue = BitmapFactory.decodeByteArray(byteArrayLocal, 0, byteArrayLocal.length);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception | OutOfMemoryError ex) {
        }
        return retValue;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * This path is computed once, when the class loads, and the helper receives the full file
         * path built from it instead of a bare name.
         */
        private static final String DB_PATH = Environment.getExternalStorageDirectory().getPath() + "/MobileSales/";
        private static final String DATABASE_NAME = "Barpos.Image";
        /**
         * LREF is declared as an INTEGER PRIMARY KEY, so SQLite uses it as the row id.
         */
        private static final String FIRMDOCCREATE = "CREATE TABLE IF NOT EXISTS FIRMDOC" +
                " (LREF Integer primary KEY ASC," +
                " INFOTYP smallint," +
                " INFOREF int, " +
                "DOCTYP int, " +
                "DOCNR int, " +
                "LDATA image) ";
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DB_PATH + DATABASE_NAME + ".db", null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(FIRMDOCCREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }
}
