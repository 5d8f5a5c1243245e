/*
 * Fills a dialog's price result table from local SQLite queries, for two temporary tables: default
 * prices and last prices. fillTable reads the cursor into a JSONArray of row objects keyed by
 * column title. addRows then writes a header through addHeaderRow and one striped, clickable
 * TableRow per record. rowIndex numbers the rows and restarts at 1 on each fill, while cellIndex
 * keeps growing for the builder's whole life. selectedRow holds the highlighted row, so the next
 * click can restore it.
 */
package app.ui;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.data.ReportMenu;
import app.data.DocumentInfo;

import com.lanterex.commerce.MaterialsActivity;
import com.lanterex.commerce.R;

import app.common.PrintHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceTableBuilder {
	public final MaterialsActivity activity;
	public final Dialog dialog;
	public Integer rowIndex;
	public int cellIndex;
	public TableLayout table;
	public TableRow selectedRow;

	/**
	 * tableName selects the column layout. The query argument is run only for TEMP_DEFPRICE;
	 * TEMP_LASTPRICE uses its own fixed query ordered by TARIH. Any other name leaves the table
	 * emptied and unfilled.
	 */
	public void fillTable(String tableName, String query) {
		// Starting at 1 gives the first row an odd id, which the row click handler relies on to
		// restore the stripe colour.
		rowIndex = 1;
		table = (TableLayout) this.dialog.findViewById(R.id.FiyatSonuc);
		if (table != null)
			table.removeAllViews();
		try {
			if (tableName.equals("TEMP_DEFPRICE")) {
				ArrayList<DocumentInfo> columnList = new ArrayList();
				columnList.add(new DocumentInfo("Odeme_Kodu", "col1",
						Integer.valueOf(120), Boolean.valueOf(false), ""));
				columnList.add(new DocumentInfo("Fiyat", "col2",
						Integer.valueOf(120), Boolean.valueOf(true), ""));
				columnList.add(new DocumentInfo("Kdv", "col3",
						Integer.valueOf(120), Boolean.valueOf(false), ""));
				columnList.add(new DocumentInfo("Birim", "col4",
						Integer.valueOf(150), Boolean.valueOf(false), ""));
				columnList.add(new DocumentInfo("Cari_Kodu", "col5",
						Integer.valueOf(130), Boolean.valueOf(false),
						""));
				columnList.add(new DocumentInfo("Özel_Kod",
						"col6", Integer.valueOf(130), Boolean.valueOf(false), ""));
				columnList.add(new DocumentInfo("Öncelik", "col7",
						Integer.valueOf(120), Boolean.valueOf(false), ""));
				columnList.add(new DocumentInfo("Sıra_No", "col8",
						Integer.valueOf(120), Boolean.valueOf(false), ""));
				columnList.add(new DocumentInfo("Grup Kodu", "col9",
						Integer.valueOf(120), Boolean.valueOf(false), ""));
				JSONArray resultSet = new JSONArray();
				Cursor cursor = activity.db.getWritableDatabase().rawQuery(query,
						null);
				// If moveToFirst returns false there are no rows. Otherwise the do-while reads
				// each row once.
				if (cursor.moveToFirst()) {
					do {
						JSONObject rowObject = new JSONObject();
						// If one field throws a JSONException, the fields already put are kept and
						// the partial row is still added.
						try {
							rowObject.put(columnList.get(0).title, cursor.getString(cursor.getColumnIndex("ODEME_KODU")));
							rowObject.put(columnList.get(1).title, PrintHelper.roundToPlaces(cursor.getDouble(cursor.getColumnIndex("FIYAT")), 2));
							// An INCVAT of 1 shows "Dahil"; any other value shows "Hariç".
							rowObject.put(columnList.get(2).title, cursor.getInt(cursor.getColumnIndex("INCVAT")) == 1 ? "Dahil" : "Hariç");
							rowObject.put(columnList.get(3).title, cursor.getString(cursor.getColumnIndex("BIRIM")));
							rowObject.put(columnList.get(4).title, cursor.getString(cursor.getColumnIndex("CH_KODU")));
							rowObject.put(columnList.get(5).title, cursor.getString(cursor.getColumnIndex("OZEL_KODU")));
							rowObject.put(columnList.get(6).title, cursor.getInt(cursor.getColumnIndex("ONCELIK")));
							rowObject.put(columnList.get(7).title, cursor.getInt(cursor.getColumnIndex("SIRA_NO")));
							rowObject.put(columnList.get(8).title, cursor.getString(cursor.getColumnIndex("PRC_GRPCODE")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						resultSet.put(rowObject);
					} while (cursor.moveToNext());
				}
				cursor.close();
				// An empty result adds nothing: no header row and no count toast.
				if (resultSet.length() != 0) {
					addRows(columnList, resultSet, table);
				}
			}
			if (tableName.equals("TEMP_LASTPRICE")) {
				ArrayList<DocumentInfo> columnList = new ArrayList();
				columnList.add(new DocumentInfo("Tarih", "col1",
						Integer.valueOf(120), Boolean.valueOf(false),
						""));
				columnList.add(new DocumentInfo("Birim Fiyat",
						"col2", Integer.valueOf(120), Boolean.valueOf(true), ""));
				columnList.add(new DocumentInfo("Birim Fiyat(NET)",
						"col3", Integer.valueOf(120), Boolean.valueOf(true), ""));
				columnList.add(new DocumentInfo("Kdv", "col4",
						Integer.valueOf(150), Boolean.valueOf(false), ""));
				columnList.add(new DocumentInfo("Birim", "col5",
						Integer.valueOf(130), Boolean.valueOf(false),
						""));
				columnList.add(new DocumentInfo("Cari", "col6",
						Integer.valueOf(130), Boolean.valueOf(false),
						""));
				columnList.add(new DocumentInfo("Linenr", "col7",
						Integer.valueOf(220), Boolean.valueOf(false), ""));
				JSONArray resultSet = new JSONArray();
				Cursor cursor = activity.db
						.getWritableDatabase()
						.rawQuery(
								"SELECT * FROM TEMP_LASTPRICE ORDER BY TARIH",
								null);
				if (cursor.moveToFirst()) {
					do {
						JSONObject rowObject = new JSONObject();
						try {
							// The date text is reformatted by DbHelper.formatDate and cut to its
							// first 10 characters. A formatted value shorter than 10 throws out of
							// fillTable, because only JSONException is caught here.
							rowObject.put(columnList.get(0).title,
									DbHelper.formatDate(
											cursor.getString(cursor
													.getColumnIndex("TARIH")),
											ReportMenu.Language.def, ReportMenu.Language.tr)
											.substring(0, 10));
							rowObject
									.put(columnList.get(1).title,
											PrintHelper.roundToPlaces(cursor
													.getDouble(cursor
															.getColumnIndex("FIYAT")),
													2));
							rowObject
									.put(columnList.get(2).title,
											PrintHelper.roundToPlaces(cursor
													.getDouble(cursor
															.getColumnIndex("NET")),
													2));
							rowObject.put(columnList.get(3).title,
									cursor.getString(cursor
											.getColumnIndex("KDV")));
							rowObject.put(columnList.get(4).title,
									cursor.getString(cursor
											.getColumnIndex("BIRIM")));
							rowObject.put(columnList.get(5).title,
									cursor.getString(cursor
											.getColumnIndex("UNVAN")));
							rowObject
									.put(columnList.get(6).title,
											cursor.getString(cursor
													.getColumnIndex("LINENR")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						resultSet.put(rowObject);
					} while (cursor.moveToNext());
				}
				cursor.close();
				if (resultSet.length() != 0) {
					addRows(columnList, resultSet, table);
				}
			}
		} catch (OutOfMemoryError o) {
			Toast.makeText(activity,
					"HATA :" + o.toString(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Both counters start at 0, and fillTable sets rowIndex to 1 before any row is built.
	 */
	public PriceTableBuilder(MaterialsActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
		this.rowIndex = 0;
		this.cellIndex = 0;
	}

	/**
	 * Each row's first cell shows its running number, which is also the row's view id. The
	 * following cells show each column's value plus a trailing space. Stripes start with dark
	 * gray, so rows 1, 2 and 3 are dark gray, black and dark gray. The click handler recolours
	 * rows with the same odd/even rule.
	 */
	public void addRows(List<DocumentInfo> columnList, JSONArray resultSet, final TableLayout table) {
		Integer recordCounter = 0;
		Integer rowColor = Color.BLACK;
		try {
			addHeaderRow(columnList, table);
			for (int i = 0; i < resultSet.length(); i++) {
				Integer cellTextColor = Color.WHITE;
				TableRow newRow = new TableRow(activity);
				newRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click restores the previous row from its id parity (even ids black,
						// odd ids dark gray), then marks this row orange and remembers it.
						PriceTableBuilder owner = PriceTableBuilder.this;
						TableRow prev = owner.selectedRow;
						if (prev != null)
							prev.setBackgroundColor(prev.getId() % 2 == 0 ? Color.BLACK : Color.DKGRAY);

						owner.selectedRow = (TableRow) v;
						v.setBackgroundColor(Color.rgb(245, 92, 44));
					}
				});
				// This extra leading cell sits under the header's "Key " cell, so data columns
				// start at child 1.
				TextView cellView = new TextView(activity);
				cellView.setLayoutParams(new TableRow.LayoutParams(-1, -2,
						1.0f));
				cellView.setText(String.valueOf(rowIndex));
				newRow.setId(rowIndex);
				newRow.addView(cellView);
				if (rowColor == Color.BLACK) {
					newRow.setBackgroundColor(Color.DKGRAY);
					rowColor = Color.DKGRAY;
				} else {
					newRow.setBackgroundColor(Color.BLACK);
					rowColor = Color.BLACK;
				}
				rowIndex = rowIndex + 1;
				for (int j = 0; j < columnList.size(); j++) {
					cellView = new TextView(activity);
					cellView.setLayoutParams(new TableRow.LayoutParams(-1, -2,
							1.0f));
					if (columnList.get(j).active) {
						cellView.setGravity(Gravity.RIGHT);
					}
					// optString returns an empty string for a missing key, so an absent field
					// shows as a single space.
					cellView.setText(resultSet.getJSONObject(i).optString(
							columnList.get(j).title)
							+ " ");
					// Cell ids come from the shared cellIndex counter, which is never reset
					// between fills.
					cellView.setId(cellIndex);
					cellView.setTextColor(cellTextColor);
					// A column whose count is 0 stays in the row but is set to GONE (8), matching
					// the header so the columns stay aligned.
					if (columnList.get(j).count.intValue() == 0) {
						cellView.setVisibility(8);
					}
					newRow.addView(cellView);
					cellIndex++;
				}
				recordCounter = recordCounter + 1;
				table.addView(newRow);
			}
			// The toast counts the rows added in this call, for example "3 tane satır listelendi"
			// for three records.
			Toast.makeText(activity,
					recordCounter + " tane satır listelendi", Toast.LENGTH_LONG)
					.show();
		} catch (Exception e) {
		} catch (OutOfMemoryError o) {
			// An OutOfMemoryError keeps the rows already added and shows a short toast. Other
			// exceptions stop the loop with no message.
			Toast.makeText(activity,
					"Hata : " + o.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds one light gray header row: a "Key " cell above the row numbers, then each column's
	 * code in white. Columns with count 0 are hidden exactly as in addRows. It uses the same
	 * cellIndex counter, and any exception drops the header silently.
	 */
	public void addHeaderRow(List<DocumentInfo> columnList, TableLayout table) {
		try {
			TableRow row = new TableRow(activity);
			TextView cell = new TextView(activity);
			cell.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0f));
			cell.setText("Key ");
			row.addView(cell);
			row.setBackgroundColor(Color.LTGRAY);
			for (int i = 0; i < columnList.size(); i++) {
				cell = new TextView(activity);
				cell.setLayoutParams(new TableRow.LayoutParams(-1, -2,
						1.0f));
				cell.setText(columnList.get(i).code);
				cell.setId(cellIndex);
				cell.setTextColor(Color.WHITE);
				if (columnList.get(i).count.intValue() == 0) {
					cell.setVisibility(8);
				}
				row.addView(cell);
				cellIndex++;
			}
			table.addView(row);
		} catch (Exception e) {
		}
	}
}
