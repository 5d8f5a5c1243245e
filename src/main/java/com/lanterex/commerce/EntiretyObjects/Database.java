/*
 * Opens an SQLite file on external storage and does three jobs: reading a table's column names and
 * types, running a query into a DataTable, and inserting or replacing a single record built from a
 * list of fields. Call open before any other method that uses db, because db stays null until
 * then. The helper's create and upgrade hooks are empty, so every table has to be present in the
 * file already.
 */
package com.lanterex.commerce.EntiretyObjects;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.lanterex.commerce.Class.Predicate;
import com.lanterex.commerce.Datatable.Column;
import com.lanterex.commerce.Datatable.DataRow;
import com.lanterex.commerce.Datatable.DataTable;
import com.lanterex.commerce.Datatable.Filter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Database {

	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DB_PATH = Environment
				.getExternalStorageDirectory().getPath() + "/MobileSales/";
		private static final String DATABASE_NAME = "Barpos.Mobile";
		private static final int DATABASE_VERSION = 1;

		DatabaseHelper(Context context) {
			super(context, DB_PATH + DATABASE_NAME + ".db", null,
					DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	private DatabaseHelper DBHelper;

	public Database(Context ctx) {
		this.DBHelper = new DatabaseHelper(ctx);
	}

	public Database open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		DBHelper.close();
	}

	public SQLiteDatabase getDatabaseInstance() {
		return db;
	}

	public ArrayList<Column> getColumInfo(String tableName) {

		ArrayList<Column> td= new ArrayList<Column>();

		try {
			Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);
			int type;
			if (cursor.moveToFirst()) {
				do {
					// Type codes are 2 for float, 1 for any type containing "int", 4 for image and
					// 3 for everything else. For example, "smallint" contains "int" and gets 1,
					// while "nvarchar(50)" gets 3.
					if (cursor.getString(2).contains("float")) {
						type=2;
					}
					else if(cursor.getString(2).contains("int") ||cursor.getString(2).contains("smallint") ) {
						type=1;
					}
					else if(cursor.getString(2).contains("image")){
						type=4;
					}
					else {
						type= 3;
					}
					td.add(new Column(cursor.getString(1).trim(),type) );
				} while (cursor.moveToNext());
			}   
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLiteException x) {
			x.printStackTrace();
		}
		return td;
	}

	/**
	 * Returns null when the query yields no rows. Otherwise it returns a table named "Table" whose
	 * column type codes come from the cursor types of the first row.
	 */
	public DataTable GetDataTable(String SqlText) {
		
		DataTable dataTable = null;
		Cursor cursor = null;

		try {
			cursor = db.rawQuery(SqlText, null);
			if (cursor.moveToFirst()) {

				dataTable = new DataTable("Table");

				for (int colmNr = 0; colmNr < cursor.getColumnCount(); colmNr++)
					dataTable.AddColumn(new Column(cursor.getColumnName(colmNr),cursor.getType(colmNr)));
			
				do {
					
					// Each cell is read by its own storage type: NULL cells stay null and integers
					// come back through getInt.
					final DataRow row = dataTable.NewRow();
					
					
					for (int colmNr = 0; colmNr < cursor.getColumnCount(); colmNr++)
					{
						
						class getCursorTypeForValue
						{
							Object getValue(Cursor cursor, Integer ColumNr)
							{
								Object Data=null;
								switch (cursor.getType(ColumNr)) {
									case Cursor.FIELD_TYPE_NULL:
										break;
									case Cursor.FIELD_TYPE_BLOB:
										Data=cursor.getBlob(ColumNr);
										break;
									case Cursor.FIELD_TYPE_STRING:
										Data=cursor.getString(ColumNr);
										break;
									case Cursor.FIELD_TYPE_FLOAT:
										Data=cursor.getDouble(ColumNr);
										break;
									case Cursor.FIELD_TYPE_INTEGER:
										Data=cursor.getInt(ColumNr);
										break;

								} 
								return Data;
							}
						};
				
						// The value is set on the row field that has the same name as the cursor
						// column.
						row.ValueByName(cursor.getColumnName(colmNr)).SetValue(new getCursorTypeForValue().getValue(cursor, colmNr));
						
					}
							
					dataTable.AddRow(row);
							
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return dataTable;
	}
	
	/**
	 * Builds an INSERT OR REPLACE over every column except LOGICALREF and binds each column from
	 * the Record field of the same name. Returns the new row ID, or -1 when an SQLException
	 * occurs.
	 */
	public Integer TableDirect(final SQLiteDatabase conn, String tableName, List<IField> Record) {
		Integer retval=-1;
		SQLiteStatement stmt=null;
		try {
			class getMap
			{
				public Map<String,String> getMaps(String tableName)
				{
					Map<String,String> map = new HashMap<String, String>();
					try {
						Cursor cursor = conn.rawQuery("PRAGMA table_info(" + tableName + ");", null);
						if (cursor.moveToFirst()) {
							do {
								// LOGICALREF is left out of the column list, so it is never bound
								// from Record.
								if (!cursor.getString(1).equals("LOGICALREF"))
								{
									map.put( cursor.getString(1), cursor.getString(2));
								}
							} while (cursor.moveToNext());
						}   
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					} catch (SQLiteException x) {
						x.printStackTrace();
					}
					return map;
				}
			};
			
			// The same map is iterated both to build the SQL and to bind values, and it is not
			// changed in between, so columns and placeholders stay in matching order.
			Map<String,String> map=new getMap().getMaps(tableName);
			
			class buildInsertText
			{
				String insertSql(String tableName, Map<String,String> map)
				{
					String sql = "INSERT OR REPLACE INTO "+ tableName;
					sql += " ( %s ) VALUES ( %s )";
					String sqlFields = "";
					String sqlValue = "";
					try
					{
						for (Map.Entry<String,String> entry : map.entrySet()) {
							sqlFields += entry.getKey() +",";
							sqlValue += "?,";
						}

						// Removes the trailing comma from each list. With an empty map,
						// substring(0, -1) throws and the method returns an empty string.
						sql = String.format(sql,
								sqlFields.substring(0, sqlFields.length() -1),
								sqlValue.substring(0, sqlValue.length() - 1)
						);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return "";
					}
					return sql;
				}
			};
			
			
			
			stmt=conn.compileStatement(new buildInsertText().insertSql(tableName, map));
			
			// The 1-based bind index, advanced once per column in the same order the columns
			// appear in the SQL.
			Integer say = 1 ;
			
			for (Map.Entry<String, String> entryColumType : map.entrySet()) {

				String key = entryColumType.getKey();
				String value = entryColumType.getValue();

				class getValue
				{
					Object getValue(final String Key)
					{
						// Picks the field in Record whose Name equals the column name.
						return Filter.filterForSingle(Record, new Predicate<IField>() {
							public boolean apply(IField c) {
								return(c.Name().equals(Key));
							}
						}).GetValue();
					}
				};
				
				Object Data = new getValue().getValue(key);
				// Text types bind the trimmed string, or "" when the value is null. Datetime binds
				// the value's string form, or today's date as yyyy-MM-dd. Every other type binds a
				// double, with 0 for null, so a value that is not a Number throws an uncaught
				// ClassCastException.
				if (value.contains("nvarchar") || value.contains("nchar") || value.contains("varchar") || value.contains("ntext")) 
				{
					stmt.bindString(say,Data != null ? ((String) Data).trim() : "");
				} 
				else if (value.contains("datetime")) 
				{
					stmt.bindString(say, Data != null ? String.valueOf(Data) : new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				} 
				else 
				{
					stmt.bindDouble(say, Data != null ? ((Number) Data).doubleValue() : 0);
				} 
				say++;
			}
			// executeInsert returns the row ID as a long, which is converted to an Integer through
			// its decimal string.
			retval = Integer.parseInt(String.valueOf( stmt.executeInsert()));
			stmt.clearBindings();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The statement is closed even after a failed insert.
			if (stmt != null) {
				stmt.close();
			}
		}
		return retval;
	}
}
