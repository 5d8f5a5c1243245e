/*
 * Keeps one shared SQLite helper for a separate image database whose file name starts with
 * basePath, with a FIRMDOC table of image blobs keyed by LREF. getInstance creates the helper on
 * first use, and later calls return the same one. queryBitmap builds a SELECT from its arguments,
 * reads the first row and decodes that blob into a Bitmap.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.StringUtils;

public class ImageDatabase extends SQLiteOpenHelper {


    public static ImageDatabase instance;
    public static final String basePath = StringUtils.buildPath(new StringBuilder(), "/MobileSales/");

    public ImageDatabase(Context c) {
       // Database version 1 with no cursor factory; the file name is basePath followed by a fixed
       // name.
       super(c, basePath + "Barpos.Image.db", null, 1);
    }

    public static synchronized ImageDatabase getInstance(Context context) {
        if(instance == null){
            // Stores the application context so the shared helper does not hold on to the caller's
            // Activity.
            instance = new ImageDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS FIRMDOC (LREF Integer primary KEY ASC," +
                  " INFOTYP smallint, INFOREF int, DOCTYP int, DOCNR int, LDATA image) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // CREATE TABLE IF NOT EXISTS adds FIRMDOC only when it is absent and keeps existing rows.
        if (oldVersion != newVersion) {
            db.execSQL("CREATE TABLE IF NOT EXISTS FIRMDOC (LREF Integer primary KEY ASC," +
                       " INFOTYP smallint, INFOREF int, DOCTYP int, DOCNR int, LDATA image) ");
        }
    }

    /**
     * selectColumns must be a single column that holds image bytes, because the same text is used
     * to find the column index; filterParams bind the ? marks in filterWhere.
     */
    public Bitmap queryBitmap(String table, String selectColumns, String filterWhere, String[] filterParams) {
        Bitmap result = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(selectColumns).append(" FROM ").append(table);
            // With an empty filterWhere the whole table is read; only the first row is decoded
            // either way.
            if (filterWhere.length() != 0) {
                sql.append(" WHERE ").append(filterWhere);
            }
            Cursor rs = getReadableDatabase().rawQuery(sql.toString(), filterParams);
            try {
                if (rs.moveToFirst()) {
                    byte[] blob = rs.getBlob(rs.getColumnIndex(selectColumns));
                    // decodeByteArray returns null for bytes it cannot decode, so the result can
                    // be null even when a row is found.
                    result = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                }
            } finally {
                rs.close();
            }
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {
        }
        return result;
    }

}
