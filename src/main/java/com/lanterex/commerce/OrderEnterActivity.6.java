package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.common.PrintHelper;

import app.ui.NoOpDialogListener;
import app.ui.SaveOrderListener;
import app.ui.OrderListener;
import app.ui.QueryTask;
import app.ui.DbHelper;
import app.data.ItemSummary;
import app.data.Predicate;
import app.erp.records.LineSet;
import app.erp.records.SessionData;
import app.erp.records.TransactionPoster;
import app.erp.records.Record;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class OrderEnterActivity extends Activity implements View.OnClickListener, OrderListener {
	public static SessionData session;
	public EditText dateFilterField;
	public EditText barcodeField;
	public DbHelper database;
	public int clientRef;
	public int posRef;
	public Integer customerRef;
	public Integer amountRef;
	public boolean canUpdatePrice;
	public ListView lineListView;
	public LineAdapter adapter;
	public Integer endRef;
	public Integer cachedId;
	public boolean readOnly;
	public int warehouseRef;
	public int countValue;
	public int orderPrint;
	public Short status;
	public String docClass;
	public ArrayList<ItemSummary> lines;
	public boolean isEditable;
	public boolean updateStatus;
	public boolean riskChecked;
	public boolean stockChecked;
	public boolean enabled;

	/**
	 * Removes campaign-generated lines, those with a non-zero CMPGLINEREF, and clears all five
	 * campaign references on the lines that remain.
	 */
	public void resetCampaignLines(){
		ArrayList<Record> items;
		items = PrintHelper.filterArray(((LineSet) StringUtils.getLines(this, ((TransactionPoster) session).document)).items, new Predicate(){
			public boolean test(Object item){ return StringUtils.getInt((Record) item, "CMPGLINEREF") !=0; }
		});
		// Removal walks the filtered list rather than the LineSet items it removes from.
		for (Record child : items){
			((LineSet) StringUtils.getLines(this, ((TransactionPoster) session).document)).remove(child);
		}
		for (Record line : ((LineSet) StringUtils.getLines(this, ((TransactionPoster) session).document)).items){
			line.findField("CAMPAIGNREFS1").setValue(0);
			line.findField("CAMPAIGNREFS2").setValue(0);
			line.findField("CAMPAIGNREFS3").setValue(0);
			line.findField("CAMPAIGNREFS4").setValue(0);
			line.findField("CAMPAIGNREFS5").setValue(0);
		}
	}

	/**
	 * Fills lines with every mismatch between the order rows in ORFLINE_TEMPS and the document
	 * lines. It shows them in a dialog, or sets enabled when there are none.
	 */
	public final void showStockDifferences() {

		lines.clear();
		SQLiteDatabase localStorage = database.getReadableDatabase();
		Cursor cur = null;
		try{ cur = localStorage.rawQuery("SELECT * FROM ORFLINE_TEMPS", null); } catch(SQLException error){}
		// order lines that have no matching stock line in the document
		if (cur.moveToFirst()){
			// A final copy, so the anonymous Predicate can read the cursor's current row.
			final Cursor rowCursor = cur;
			do{
				Record child = (Record) PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).document.findField("STLINE").getChildren()).items, new Predicate(){
					public boolean test(Object item){ return (((Record) item).findField("STOCKREF").getIntValue().equals(rowCursor.getInt(rowCursor.getColumnIndex("STOCKREF")))); }
				});
				if (child == null){
					// Ordered but not entered: entered amount 0, ordered amount WAIT.
					lines.add(new ItemSummary(cur.getString(cur.getColumnIndex("CODE")), cur.getString(cur.getColumnIndex("NAME")), (double)0, StringUtils.getCursorDouble(cur, "WAIT"), cur.getDouble(cur.getColumnIndex("WAIT")) + " Karşılanmamış"));
				}
			}while(cur.moveToNext());
		}
		cur.close();
		// Only LINETYPE 0 lines are compared against the order.
		ArrayList<Record> items = ((LineSet) StringUtils.getLines(this, ((TransactionPoster) session).document)).items;
		items = PrintHelper.filterArray(items, new Predicate(){
			public boolean test(Object item){ return ((Record) item).findField("LINETYPE").getIntValue().equals(0); }
		});
		HashMap<String,String> itemRow;
		Integer stockId;
		boolean isIn = false;
		Double value;
		for (int n = 0; n < items.size(); ++n){
			Record child = items.get(n);
			// A line matches an order row only when both STOCKREF and ORDTRANSREF agree, and a
			// non-zero LOGICALREF counts as found.
			isIn = database.queryInt("ORFLINE_TEMPS", "LOGICALREF", "STOCKREF=? AND LOGICALREF=?", new String[]{StringUtils.getString(child, "STOCKREF"),StringUtils.getString(child, "ORDTRANSREF")}) != 0;
			stockId = child.findField("STOCKREF").getIntValue();
			itemRow = database.queryRow(StringUtils.newBuilder("SELECT * FROM ITEMS WHERE LOGICALREF=").append(String.valueOf(stockId)).toString());
			// Entered but not on the order: ordered amount 0.
			if ((isIn == false) && (isIn == false)) lines.add(new ItemSummary(StringUtils.getMapString(itemRow, "CODE"), StringUtils.getMapString(itemRow, "NAME"), (child.findField("AMOUNT").getDoubleValue()), 0d, child.findField("AMOUNT").getDoubleValue() + " Sipariş Dışı"));
			if ((isIn != false) && (isIn != false)){
				value = database.queryDoubleValue("ORFLINE_TEMPS", "WAIT", "STOCKREF=? AND LOGICALREF=?", new String[]{StringUtils.getString(child, "STOCKREF"),StringUtils.getString(child, "ORDTRANSREF")});
				// Equal amounts add nothing. AMOUNT 12 against WAIT 10 gives "2.0 Fazla", and
				// AMOUNT 8 against WAIT 10 gives "2.0 Eksik".
				if (StringUtils.getDouble(child, "AMOUNT") > value) lines.add(new ItemSummary(StringUtils.getMapString(itemRow, "CODE"), StringUtils.getMapString(itemRow, "NAME"), child.findField("AMOUNT").getDoubleValue(), value, (StringUtils.getDouble(child, "AMOUNT") - value) + " Fazla"));
				if (StringUtils.getDouble(child, "AMOUNT") < value) lines.add(new ItemSummary(StringUtils.getMapString(itemRow, "CODE"), StringUtils.getMapString(itemRow, "NAME"), child.findField("AMOUNT").getDoubleValue(), value, (value - child.findField("AMOUNT").getDoubleValue()) + " Eksik"));
			}
		}
		if (lines.size()== 0){
			enabled = true;return;
		}

		class ViewHolder {}
		final ViewHolder holder = new ViewHolder();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Eksik, fazla veya Sipariş Dışı");
		final ScrollView scrollview = new ScrollView( this);
		final HorizontalScrollView horizotalscroll = new HorizontalScrollView( this);
		final TableLayout dataGrid = new TableLayout( this);
		final TableRow titleRow = new TableRow( this);
		android.widget.TableRow.LayoutParams titleLayoutParams;
		titleRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		titleRow.setBackgroundColor(Color.LTGRAY);
		titleLayoutParams = new TableRow.LayoutParams(android.widget.TableRow.LayoutParams.FILL_PARENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

		final TextView titleCode = new TextView(this);
		titleCode.setText("Kodu ");
		titleCode.setTextColor(Color.WHITE);
		titleCode.setLayoutParams(titleLayoutParams);
		titleRow.addView(titleCode);

		final TextView titleDesc = new TextView(this);
		titleDesc.setText("Aciklama ");
		titleDesc.setTextColor(Color.WHITE);
		titleDesc.setLayoutParams(titleLayoutParams);
		titleRow.addView(titleDesc);

		final TextView titleGir = new TextView(this);
		titleGir.setText("GirMiktar ");
		titleGir.setTextColor(Color.WHITE);
		titleGir.setLayoutParams(titleLayoutParams);
		titleRow.addView(titleGir);

		final TextView titleSip = new TextView(this);
		titleSip.setText("SipMiktar ");
		titleSip.setTextColor(Color.WHITE);
		titleSip.setLayoutParams(titleLayoutParams);
		titleRow.addView(titleSip);
		
		final TextView titleDetail = new TextView(this);
		titleDetail.setText("Detay ");
		titleDetail.setTextColor(Color.WHITE);
		titleDetail.setLayoutParams(titleLayoutParams);
		titleRow.addView(titleDetail);

		dataGrid.addView(titleRow);
		// Starts at BLACK, so the first data row is DKGRAY.
		int colorByIndex = Color.BLACK;
		for (ItemSummary ii : lines) {
			final TableRow contentRow = new TableRow( this);

			// alternate row colors
			if (colorByIndex == Color.BLACK) {
				contentRow.setBackgroundColor(Color.DKGRAY);
				colorByIndex = Color.DKGRAY;
			} else {
				contentRow.setBackgroundColor(Color.BLACK);
				colorByIndex = Color.BLACK;
			}

			// The cell order must match the header row: code, name, entered, ordered, detail.
			final TextView contentCode = new TextView(this);
			contentCode.setText(ii.code + " ");
			contentCode.setTextColor(Color.WHITE);
			contentCode.setLayoutParams(titleLayoutParams);
			contentRow.addView(contentCode);

			final TextView contentDesc = new TextView(this);
			contentDesc.setText(ii.name + " ");
			contentDesc.setTextColor(Color.WHITE);
			contentDesc.setLayoutParams(titleLayoutParams);
			contentRow.addView(contentDesc);

			final TextView contentGir = new TextView(this);
			contentGir.setText(ii.price + " ");
			contentGir.setTextColor(Color.WHITE);
			contentGir.setLayoutParams(titleLayoutParams);
			contentRow.addView(contentGir);

			final TextView contentSip = new TextView(this);
			contentSip.setText(ii.rate + " ");
			contentSip.setTextColor(Color.WHITE);
			contentSip.setLayoutParams(titleLayoutParams);
			contentRow.addView(contentSip);
			
			final TextView contentDetail = new TextView(this);
			contentDetail.setText(ii.unit + " ");
			contentDetail.setTextColor(Color.WHITE);
			contentDetail.setLayoutParams(titleLayoutParams);
			contentRow.addView(contentDetail);
			dataGrid.addView(contentRow);
		}

		horizotalscroll.addView(dataGrid);
		scrollview.addView(horizotalscroll);
		builder.setView(scrollview);

		builder.setPositiveButton("Kaydet", new SaveOrderListener(holder));

		builder.setNegativeButton("Vazgeç", new NoOpDialogListener(holder));
		builder.create().show();
	}

	/**
	 * Builds the stock reference list from LINETYPE 0 and 5 lines and checks it for negative
	 * stock. It runs remotely first and against local tables if that fails. Only a passing check
	 * sets stockChecked and saves.
	 */
	public final void checkNegativeStock(){
		String query;
		Short capiHouseNumber;
		String temp = "";
		// A one-element array, so the callback can reuse the same query template for the offline
		// run.
		final String[] stockList = {""};
		try{
			ArrayList<Record> children = ((LineSet) ((TransactionPoster) session).document.findField(getLineTable()).getChildren()).items;
			children = PrintHelper.filterArray(children, new Predicate(){
				public boolean test(Object item){
					Record current = (Record) item;
					return current.findField("LINETYPE").getIntValue().equals(0) || current.findField("LINETYPE").getIntValue().equals(5);
				}
			});
			for (int n = 0; n < children.size(); ++n)
				temp = temp + children.get(n).findField("STOCKREF").getIntValue() + ",";
			// Drops the trailing comma, so refs 12 and 40 give "12,40". With no lines the list
			// stays empty and nothing is checked or saved.
			if (temp.length() > 0) temp = temp.substring(0, temp.lastIndexOf(','));
		}catch(Exception error){}
		if (temp.length() > 0){
			capiHouseNumber = database.queryShort("L_CAPIWHOUSE", "NR", "LOGICALREF=?", new String[]{String.valueOf(warehouseRef)});
			// The %s slots stay open for the ONHAND expression and the three table names, which
			// differ between the firm database and the local copy.
			stockList[0] = StringUtils.appendAll(new StringBuilder().append("SELECT ITEMS.LOGICALREF STOCKREF, INVDEF.NEGLEVELCTRL, %s FROM %s WITH (NOLOCK) LEFT OUTER JOIN %s WITH (NOLOCK) ON (GNTOTST.STOCKREF=ITEMS.LOGICALREF) AND (GNTOTST.INVENNO=").append(capiHouseNumber).append(") LEFT OUTER JOIN %s WITH (NOLOCK) ON (INVDEF.ITEMREF=ITEMS.LOGICALREF) AND (INVDEF.INVENNO=").append(capiHouseNumber).append(") WHERE (INVDEF.ITEMREF IN ("), temp, ")) ");
			// Remote ONHAND is ONHAND + TEMPOUT - TEMPIN - RESERVED, with null as 0. For example,
			// 10 + 2 - 3 - 4 = 5.
			query = String.format(stockList[0], "ISNULL(((GNTOTST.ONHAND + GNTOTST.TEMPOUT)-GNTOTST.TEMPIN)+(GNTOTST.RESERVED * -1),0) ONHAND", database.getFirmDbName() + ".dbo.LG_FFF_ITEMS ITEMS", database.getFirmDbName() + ".dbo.LV_FFF_DD_GNTOTST GNTOTST", database.getFirmDbName() + ".dbo.LG_FFF_INVDEF INVDEF");
			QueryTask task2 = new QueryTask(this, query, "TEMP_GNTOTST", true);
			task2.execute();
			task2.callback = new QueryTask.ResultCallback(){
				public void onResult(boolean success){
					if (success){
						// checkStock returning false means no line goes negative.
						if (!new NegativeStockChecker(OrderEnterActivity.this).checkStock("SELECT * FROM TEMP_GNTOTST"))
						{ stockChecked = true;saveDocument();return; }
					}else{
						// Without right 36 the offline fallback is refused and the document is not
						// saved.
						if (database.hasRight(HomeActivity.currentUser.userRef, 36, 0) == false){
							PrintHelper.showToast(OrderEnterActivity.this, "Negatif stok kontrolü zorunludur, cihaz çevrimdışı !.. ");
							return;
						}
						// offline: run the same check against the local tables
						String localQuery = String.format(stockList[0], "ISNULL(GNTOTST.ONHAND,0) ONHAND", "ITEMS", "GNTOTST", "INVDEF");
						// SQLite has neither table hints nor ISNULL. The replace runs after
						// format, so the ISNULL inside the ONHAND expression is converted as well.
						localQuery = localQuery.replace("WITH (NOLOCK)", "");
						localQuery = localQuery.replace("ISNULL", "IFNULL");
						if (!new NegativeStockChecker(OrderEnterActivity.this).checkStock(localQuery)){ stockChecked = true;saveDocument();return; }
					}
					PrintHelper.showToast(OrderEnterActivity.this, "Negatife düşen Malzemeler var, Gönderim yapılamaz !.. ");
					adapter.notifyDataSetChanged();
				}
			};
		}
	}

	/**
	 * Checks the account's risk balance remotely. Only a passing check sets riskChecked and saves,
	 * and a failed query does neither.
	 */
	public final void checkAccountRisk(){
		// NEWRISKTOTAL is the sum of the limits minus (RISKTOTAL - ACCRSKBLNCED + ORDRISKTOTAL +
		// ORDRISKTOTALSUGG), plus ACCRSKBLNCED. With limits 1000, RISKTOTAL 300, ACCRSKBLNCED 50,
		// ORDRISKTOTAL 200 and ORDRISKTOTALSUGG 0, that is 1000 - 450 + 50 = 600.
		StringBuilder sb = StringUtils.newBuilder("SELECT ACCRISKOVER, ORDRISKOVER, ORDRISKOVERSUGG, RISKTOTAL, ORDRISKTOTAL, ORDRISKTOTALSUGG, ACCRISKLIMIT, ORDRISKLIMIT, ORDRISKLIMITSUGG,ISNULL( ( (ACCRISKLIMIT+ ORDRISKLIMIT+ ORDRISKLIMITSUGG) - ( RISKTOTAL-ACCRSKBLNCED + ORDRISKTOTAL+ORDRISKTOTALSUGG) )  + ACCRSKBLNCED, 0) NEWRISKTOTAL FROM ");
		StringUtils.appendFirmTable(database, sb, ".dbo.LG_FFF_DD_CLRNUMS WITH (NOLOCK) WHERE CLCARDREF = ");
		String query = sb.append(clientRef).toString();
		QueryTask task = new QueryTask(this, query, "TEMP_CLRNUMS", true);
		task.execute();
		task.callback = new QueryTask.ResultCallback(){
			public void onResult(boolean success){
				if (success){
					SQLiteDatabase localStorage = null;
					Cursor cur = null;
					Double newRisk, gross;
					boolean
						stop = false,
						exceeded,
						overrideOrdrisk;
					try{
						localStorage = database.getReadableDatabase();
						cur = null;
						try{ cur = localStorage.rawQuery("SELECT * FROM TEMP_CLRNUMS", null); } catch(SQLException error){}
						if (cur.moveToFirst()){
							// Order risk applies only to ORFICHE documents with status 1, and only
							// when an order risk mode is 2.
							overrideOrdrisk = docClass.contains("ORFICHE") && (status.shortValue() == 1) && ((cur.getShort(cur.getColumnIndex("ORDRISKOVER")) == 2) || (cur.getShort(cur.getColumnIndex("ORDRISKOVERSUGG")) == 2));

							if ((cur.getShort(cur.getColumnIndex("ACCRISKOVER")) == 2) || overrideOrdrisk){
								gross = Double.parseDouble(((TextView) findViewById(com.lanterex.commerce.R.id.etNet)).getText().toString());
								newRisk = cur.getDouble(cur.getColumnIndex("NEWRISKTOTAL"));
								// Exceeded when the remaining risk is -1 or below, or when the net
								// total shown in etNet is greater than the remaining risk.
								exceeded = (newRisk.doubleValue() <= -1) || (gross.doubleValue() > newRisk.doubleValue());
								// Only ACCRISKOVER == 2 blocks the save. Order risk alone enters
								// this block but never sets stop.
								if ((cur.getShort(cur.getColumnIndex("ACCRISKOVER")) == 2) && exceeded) stop = true;
							}
						}
						cur.close();
					} catch (Exception error){}
					if (stop != false){
						PrintHelper.showToast(OrderEnterActivity.this, "Cari Hesabın riski aşılmıştır, Gönderim yapılamaz !.. ");
						return;
					}
					riskChecked = true;
					saveDocument();
				}
			}
		};
	}
}
