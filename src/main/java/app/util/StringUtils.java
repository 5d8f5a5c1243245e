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

    public static StringBuilder startBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder startBuilder(String s, String s2) {
        return new StringBuilder(s).append(s2);
    }

    public static StringBuilder startQuery(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder newBuilderWith(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder newBuilderThree(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String buildTriple(String a, String b, String c) {
        return a + b + c;
    }

    public static String wrap(String pre, String mid, String post) {
        return pre + mid + post;
    }

    public static String buildPair(String a, String b) {
        return a + b;
    }

    public static String buildParts(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String joinPath(String dir, String name) {
        return dir + name;
    }

    public static String appendClause(String a, String b) {
        return a + b;
    }

    public static String appendClause(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String appendSuffix(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String appendWhere(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String withOrder(StringBuilder sb, String s) {
        return sb.append(s).toString();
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

    public static String buildStoragePath(StringBuilder sb, String suffix) {
        return buildPath(sb, suffix);
    }

    public static String storagePath(StringBuilder sb, String suffix) {
        return buildPath(sb, suffix);
    }

    public static String appendPath(StringBuilder sb, String suffix) {
        return buildPath(sb, suffix);
    }

    public static StringBuilder appendToBuilder(StringBuilder sb, String suffix) {
        return sb.append(Environment.getExternalStorageDirectory()).append(suffix);
    }

    // ---- SQL prefixed with the firm database name ----

    public static void append(DbHelper db, StringBuilder sb, String tail) {
        sb.append(db.getFirmDbName()).append(tail);
    }

    public static void appendQuery(DbHelper db, StringBuilder sb, String tail) {
        append(db, sb, tail);
    }

    public static void appendDatabase(DbHelper db, StringBuilder sb, String tail) {
        append(db, sb, tail);
    }

    public static void appendFirmTable(DbHelper db, StringBuilder sb, String tail) {
        append(db, sb, tail);
    }

    public static void appendTable(DbHelper db, StringBuilder sb, String tail) {
        append(db, sb, tail);
    }

    public static void appendSqlFragment(DbHelper db, StringBuilder sb, String tail) {
        append(db, sb, tail);
    }

    public static void appendFirmPart(DbHelper db, StringBuilder sb, String tail) {
        append(db, sb, tail);
    }

    public static void appendFirmParts(DbHelper db, StringBuilder sb, String a, String b, String c) {
        sb.append(db.getFirmDbName()).append(a).append(b).append(c);
    }

    public static void appendTableWithFilter(DbHelper db, StringBuilder sb, String a, String b, String c) {
        appendFirmParts(db, sb, a, b, c);
    }

    // ---- work-info (setting) tests ----

    public static boolean isSettingOn(int messageNum, DbHelper db, String value) {
        return db.getWorkInfoText(messageNum).equals(value);
    }

    public static boolean isParamEnabled(int messageNum, DbHelper db, String value) {
        return isSettingOn(messageNum, db, value);
    }

    public static boolean matchesInfo(int messageNum, DbHelper db, String value) {
        return isSettingOn(messageNum, db, value);
    }

    public static boolean workInfoContains(int messageNum, DbHelper db, String value) {
        return db.getWorkInfoText(messageNum).contains(value);
    }

    public static boolean parameterEquals(int messageNum, DbHelper db, String value) {
        return isSettingOn(messageNum, db, value);
    }

    // ---- record and map fields ----

    /** The field's number as an int (a Double field is truncated); null reads as 0. */
    public static int getInt(Record r, String field) {
        Object value = r.findField(field).getValue();
        return value == null ? 0 : ((Number) value).intValue();
    }

    public static int getIntField(Record r, String field) {
        return getInt(r, field);
    }

    public static double getDouble(Record r, String field) {
        return r.findField(field).getDoubleValue();
    }

    public static String getString(Record r, String field) {
        Object value = r.findField(field).getValue();
        return value == null ? "" : String.valueOf(value);
    }

    public static String getFieldString(Record r, String field) {
        return getString(r, field);
    }

    public static String getString(Map<?, ?> m, String key) {
        return (String) m.get(key);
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

    public static String getMapString(Map<?, ?> m, String key) {
        return (String) m.get(key);
    }

    // ---- cursor columns ----

    public static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    public static int getCursorInt(Cursor c, String column) {
        return getInt(c, column);
    }

    public static int getIntColumn(Cursor c, String column) {
        return getInt(c, column);
    }

    public static int getIntValue(Cursor c, String column) {
        return getInt(c, column);
    }

    public static int cursorInt(Cursor c, String column) {
        return getInt(c, column);
    }

    public static double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndex(column));
    }

    public static double getCursorDouble(Cursor c, String column) {
        return getDouble(c, column);
    }

    public static double getDoubleColumn(Cursor c, String column) {
        return getDouble(c, column);
    }

    public static double getDoubleValue(Cursor c, String column) {
        return getDouble(c, column);
    }

    public static double cursorDouble(Cursor c, String column) {
        return getDouble(c, column);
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

    public static Item column(int length, int back, LineSet lines, String field) {
        return lineField(length, back, lines, field);
    }

    public static void setCalendarField(Calendar calendar, int calendarField, Item target) {
        target.setValue(calendar.get(calendarField));
    }

    /** The document's line set: the child table of the screen's line table (ORFLINE or STLINE). */
    public static Table getLines(OrderEnterActivity activity, Record document) {
        return document.findField(activity.getLineTable()).getChildren();
    }

    public static Table linesOf(OrderEnterActivity activity, Record document) {
        return getLines(activity, document);
    }

    public static Table getTable(OrderEnterActivity activity, Record document) {
        return getLines(activity, document);
    }

    public static Table loadLineSet(OrderEnterActivity activity, Record document) {
        return getLines(activity, document);
    }

    public static Table findTable(OrderEnterActivity activity, Record document) {
        return getLines(activity, document);
    }
}
