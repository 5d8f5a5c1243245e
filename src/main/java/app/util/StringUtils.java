package app.util;

import android.database.Cursor;
import android.os.Environment;

import app.data2.ColumnSpec;
import app.erp.records.Item;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.Table;
import app.ui.DbHelper;

import com.lanterex.commerce.OrderEnterActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Static string-building, path, SQL-prefix and field-reading helpers the app calls by name. */
public final class StringUtils {

    private StringUtils() {
    }

    // ---- string building ----

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder newBuilderWith(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder newBuilderThree(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String buildTriple(String a, String b, String c) {
        return a + b + c;
    }

    public static String buildParts(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String appendClause(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String appendToString(StringBuilder sb, String s) {
        return sb.append(s).toString();
    }

    public static String appendAll(StringBuilder sb, String... parts) {
        appendParts(sb, parts);
        return sb.toString();
    }

    public static void appendParts(StringBuilder sb, String... parts) {
        for (String part : parts) sb.append(part);
    }

    // ---- paths under the external storage folder ----

    public static String buildPath(StringBuilder sb, String suffix) {
        return appendToBuilder(sb, suffix).toString();
    }

    public static StringBuilder appendToBuilder(StringBuilder sb, String suffix) {
        return sb.append(Environment.getExternalStorageDirectory()).append(suffix);
    }

    // ---- SQL prefixed with the firm database name ----

    public static void append(DbHelper db, StringBuilder sb, String tail) {
        sb.append(db.getFirmDbName()).append(tail);
    }

    public static void appendFirmParts(DbHelper db, StringBuilder sb, String a, String b, String c) {
        sb.append(db.getFirmDbName()).append(a).append(b).append(c);
    }

    // ---- work-info (setting) tests ----

    public static boolean isSettingOn(int messageNum, DbHelper db, String value) {
        return db.getWorkInfoText(messageNum).equals(value);
    }

    public static boolean workInfoContains(int messageNum, DbHelper db, String value) {
        return db.getWorkInfoText(messageNum).contains(value);
    }

    // ---- record and map fields ----

    /** The field's number as an int (a Double field is truncated); null reads as 0. */
    public static int getInt(Record r, String field) {
        Object value = r.findField(field).getValue();
        return value == null ? 0 : ((Number) value).intValue();
    }

    public static double getDouble(Record r, String field) {
        return r.findField(field).getDoubleValue();
    }

    public static String getString(Record r, String field) {
        Object value = r.findField(field).getValue();
        return value == null ? "" : String.valueOf(value);
    }

    public static boolean intEquals(Record r, String field, int value) {
        return getInt(r, field) == value;
    }

    public static boolean fieldEquals(Record r, String field, Integer value) {
        return r.findField(field).getIntValue().equals(value);
    }

    public static String getMapValue(Map<?, ?> m, String key) {
        return (String) m.get(key);
    }

    // ---- cursor columns ----

    public static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    public static double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndex(column));
    }

    // ---- record structure ----

    /** Adds prev to cols and returns the new column, which the next call (or the caller) adds. */
    public static ColumnSpec addColumn(List<ColumnSpec> cols, ColumnSpec prev, String name, int type) {
        cols.add(prev);
        return new ColumnSpec(name, type);
    }

    /** Field of the line `back` places from the end (length is the line count). */
    public static Item lineField(int length, int back, LineSet lines, String field) {
        return lines.items[length - back].findField(field);
    }

    public static void setCalendarField(Calendar calendar, int calendarField, Item target) {
        target.setValue(calendar.get(calendarField));
    }

    /** The document's line set: the child table of the screen's line table (ORFLINE or STLINE). */
    public static Table getLines(OrderEnterActivity activity, Record document) {
        return document.findField(activity.getLineTable()).getChildren();
    }
}
