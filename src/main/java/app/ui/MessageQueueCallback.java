/*
 * After a query task succeeds, reads the count in TEMP_COUNT. When that count is positive, it
 * queues the tail of the message as a READY row in BS_TERMINAL_MESSAGES, with the current time and
 * the count. An earlier row with the same content is deleted before the insert, so the new row
 * replaces it rather than sitting beside it.
 */
package app.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageQueueCallback implements QueryTask.Callback {
    public final DbHelper database;
    public final String message;

    @Override
    public void onResult(final boolean success) {
        if (success) {
            Integer recordCount = 0;
            try {
                // Only the first column of the first row is read. If the query throws, the count
                // stays 0 and nothing is queued.
                final Cursor rawQuery = this.database.getWritableDatabase().rawQuery("SELECT COUNT FROM TEMP_COUNT", null);
                if (rawQuery.moveToFirst()) {
                    recordCount = rawQuery.getInt(0);
                }
                rawQuery.close();
            } catch (Exception ex) {
                Log.e("MessageQueueCallback", "Record count query failed; message not queued", ex);
            }
            if (recordCount > 0) {
                // Keeps the text after the last underscore (character code 95). For "A_B_42" this
                // yields "42". A message with no underscore is kept whole, because lastIndexOf
                // returns -1 and substring(0) is the full string.
                final String substring = this.message.substring(1 + this.message.lastIndexOf(95));
                try {
                    this.database.getWritableDatabase().delete("BS_TERMINAL_MESSAGES", "CONTENT=?", new String[]{substring});
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("CONTENT", substring);
                    contentValues.put("STATUS", "READY");
                    // The timestamp uses the device's default time zone, formatted as
                    // year-month-day hours:minutes:seconds.
                    contentValues.put("DATE_", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    contentValues.put("RECORDCOUNT", recordCount);
                    this.database.getWritableDatabase().insert("BS_TERMINAL_MESSAGES", null, contentValues);
                    contentValues.clear();
                } catch (Exception ex2) {
                }
            }
        }
    }

    public MessageQueueCallback(DbHelper database, String message) {
        this.database = database;
        this.message = message;
    }
}
