package app.erp.records;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import app.data2.Cell;
import app.data2.ColumnSpec;
import app.data2.Row;
import app.data2.Table;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Database
{
	public DatabaseHelper helper;
	public SQLiteDatabase db;

	public static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * The database file lives under this directory. onCreate and onUpgrade below do nothing,
		 * so every table must already exist in the file.
		 */
		public static final String baseDir = Environment.getExternalStorageDirectory() + "/MobileSales/";

		public DatabaseHelper(Context context)
		{
			super(context, baseDir + "Barpos.Mobile" + ".db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{

		}
	}

	/**
	 * Returns the new row id for an insert, logicalRef[0] when an update changed at least one row,
	 * and -1 otherwise. Only the first logicalRef is used. fields must hold an item for every
	 * column except LOGICALREF. Text columns need a String or null, datetime columns any value or
	 * null, and other columns a Number or null.
	 */
	public Integer saveRecord(SQLiteDatabase db, String tableName, List<Item> fields, Integer... logicalRef)
	{
		try
		{
			HashMap<String, String> tableInfo = new HashMap<String, String>();

			try
			{
				Cursor tInfo = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);

				if (tInfo.moveToFirst())
				{
					do
					{
						if (!tInfo.getString(1).equals("LOGICALREF"))
							tableInfo.put(tInfo.getString(1), tInfo.getString(2));
					}
					while (tInfo.moveToNext());
				}
				tInfo.close();
			}
			catch (SQLiteException se)
			{
				se.printStackTrace();
			}

			// LOGICALREF parametresi verilmemis ise yeni kayit, verilmis ise guncelleme
			String sql = "";

			if (logicalRef.length == 0)
			{
				class InsertSqlBuilder
				{
					public String build(String dbName, Map<String, String> fields)
					{
						// With columns NAME and PRICE this yields INSERT OR REPLACE INTO T (
						// NAME,PRICE ) VALUES ( ?,? ), with the columns in the map's iteration
						// order.
						String sql = "INSERT OR REPLACE INTO " + dbName + " " +
										"( %s ) " +
										"VALUES ( %s )";

						try
						{
							String f = "";
							String v = "";

							Iterator<?> it = fields.entrySet().iterator();
							while (it.hasNext())
							{
								@SuppressWarnings("unchecked")
								Map.Entry<String, String> temp = (Map.Entry<String, String>) it.next();
								f += temp.getKey() + ",";
								v += "?,";
							}

							// Drops the trailing comma. With no columns the substring call throws,
							// the exception is caught, and the statement becomes an empty string.
							f = f.substring(0, f.length() - 1);
							v = v.substring(0, v.length() - 1);

							sql = String.format(sql, f, v);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							sql = "";
						}
						return sql;
					}
				}

				sql = new InsertSqlBuilder().build(tableName, tableInfo);
			}
			else
			{
				String fields1 = "";

				// For logicalRef 7 and columns NAME and PRICE this becomes UPDATE T SET
				// NAME=?,PRICE=? WHERE LOGICALREF=7.
				sql = "UPDATE " + tableName + " " +
								"SET %s WHERE LOGICALREF=%s";

				try
				{
					Iterator<?> it = tableInfo.entrySet().iterator();
					while (it.hasNext())
					{
						@SuppressWarnings("unchecked")
						Map.Entry<String, String> temp = (Map.Entry<String, String>) it.next();
						fields1 += temp.getKey() + "=?,";
					}

					fields1 = fields1.substring(0, fields1.length() - 1);

					sql = String.format(sql, fields1, logicalRef[0]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sql = "";
				}
			}

			Integer result = -1;

			// SQL sorgusunu calistir
			SQLiteStatement stmt = null;
			try
			{
				stmt = db.compileStatement(sql);
				Integer store = 1;
				
				// Binding walks the same unchanged tableInfo map that built the SQL, so the n-th
				// placeholder matches the n-th column in that iteration order.
				for (Map.Entry<String, String> field : tableInfo.entrySet())
				{
					String fieldName = field.getKey();
					String fieldType = field.getValue().toLowerCase();

					Item oc = null;
					for (Item f : fields)
					{
						if (f.getName().equals(fieldName))
						{
							oc = f;
							break;
						}
					}

					Object s = oc.getValue();

					// Text types are matched by substring on the lower-cased declared type. A null
					// value binds an empty string, and any other value is trimmed first.
					if (fieldType.toLowerCase().contains("nvarchar") ||
							fieldType.toLowerCase().contains("nchar") ||
							fieldType.toLowerCase().contains("varchar") ||
							fieldType.toLowerCase().contains("ntext"))
					{
						String value;

						if (s != null)
							value = ((String) s).trim();
						else
							value = "";

						stmt.bindString(store, value);
					}
					else if (fieldType.toLowerCase().contains("datetime"))
					{
						String value;

						// A null date binds today's date as yyyy-MM-dd; any other value is bound
						// through its string form.
						if (s != null)
							value = String.valueOf(s);
						else
							value = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

						stmt.bindString(store, value);
					}
					else
					{
						// Every other declared type, integers included, is bound as a double, and
						// null binds 0.
						double value;

						if (s != null)
							value = ((Number) s).doubleValue();
						else
							value = 0;

						stmt.bindDouble(store, value);
					}

					store += 1;
				}

				if (logicalRef.length == 0)
					result = (int) stmt.executeInsert();
				else
				{
					if (stmt.executeUpdateDelete() <= 0)
						result = -1;
					else
						result = logicalRef[0];
				}

				stmt.clearBindings();
			}
			catch (SQLException se)
			{
				se.printStackTrace();
				result = -1;
			}
			finally
			{
				if (stmt != null)
					stmt.close();
			}

			return result;
		}
		finally
		{

		}
	}

	/**
	 * Only the helper is created here; db stays null until a caller assigns it.
	 */
	public Database(Context context)
	{
		helper = new DatabaseHelper(context);
	}

	/**
	 * Maps declared types to Cursor field types: float becomes FLOAT, integer, int or smallint
	 * become INTEGER, image becomes BLOB, and anything else becomes STRING. Only all-lower or
	 * all-upper spellings match, so a type written Integer falls through to STRING.
	 */
	public ArrayList<ColumnSpec> getColumns(String tableName)
	{
		ArrayList<ColumnSpec> columns = new ArrayList<ColumnSpec>();

		try
		{
			Cursor tInfo = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);

			if (tInfo.moveToFirst())
			{
				do
				{
					int type;
					String colType = tInfo.getString(2);

					String[] intTypes = new String[] {"integer", "INTEGER", "int", "INT", "smallint", "SMALLINT"};

					if (colType.equals("float") || colType.equals("FLOAT"))
						type = Cursor.FIELD_TYPE_FLOAT;
					else if (Arrays.asList(intTypes).contains(colType))
						type = Cursor.FIELD_TYPE_INTEGER;
					else if (colType.equals("image") || colType.equals("IMAGE"))
						type = Cursor.FIELD_TYPE_BLOB;
					else
						type = Cursor.FIELD_TYPE_STRING;

					ColumnSpec col = new ColumnSpec(tInfo.getString(1).trim(), type);
					columns.add(col);
				}
				while (tInfo.moveToNext());

				columns.add(new ColumnSpec("RECORDSTATUS", Cursor.FIELD_TYPE_INTEGER));
			}

			tInfo.close();
		}
		catch (SQLiteException se)
		{
			se.printStackTrace();
		}

		return columns;
	}

	public SQLiteDatabase getDatabase()
	{
		return db;
	}

	/**
	 * filter must not be null. An empty filter selects every row; otherwise its ? placeholders
	 * take values from filterArgs.
	 */
	public Cursor queryRows(String tableName, String filter, String[] filterArgs)
	{
		return db.rawQuery("SELECT * FROM " + tableName + (filter.length() != 0 ? " WHERE " + filter : ""), filterArgs);
	}

	/**
	 * Returns null when the query yields no rows. Column types come from the first row, while each
	 * cell is read by its own row's type, so a NULL cell stores null. Exceptions propagate once
	 * the cursor has been closed.
	 */
	public Table queryTable(String sql)
	{
		Cursor crs = null;
		Table table = null;

		try
		{
			crs = db.rawQuery(sql, null);

			if (crs.moveToFirst())
			{
				table = new Table("Table");

				for (int i = 0; i < crs.getColumnCount(); ++i)
				{
					ColumnSpec column = new ColumnSpec(crs.getColumnName(i), crs.getType(i));
					table.columns.add(column);
				}

				do
				{
					Row row = table.newRow();						

					for (int i = 0; i < crs.getColumnCount(); ++i)
					{
						Cell cell = row.findCell(crs.getColumnName(i));

						switch (crs.getType(i))
						{
							case Cursor.FIELD_TYPE_INTEGER:
								cell.value = crs.getInt(i);
								break;
							case Cursor.FIELD_TYPE_BLOB:
								cell.value = crs.getBlob(i);
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								cell.value = crs.getDouble(i);
								break;
							case Cursor.FIELD_TYPE_NULL:
								cell.value = null;
								break;
							case Cursor.FIELD_TYPE_STRING:
								cell.value = crs.getString(i);
								break;
						}
					}

					table.rows.add(row);
				}
				while (crs.moveToNext());
			}
		}
		finally
		{
			if (crs != null)
				crs.close();
		}

		return table;
	}
}
