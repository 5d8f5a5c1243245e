/*
 * Keeps one document's in-memory header and child line sets in step with several SQLite tables,
 * and with the running client balance table (GNTOTCL) and stock balance table (GNTOTST). The
 * constructor picks the header table from docType and caches its column specs. loadById first
 * turns those specs into header fields through flushPending, then copies stored rows in by column
 * name. For stock documents, invoices and orders, save first runs recalculateTotals. It then
 * reverses and reapplies balance effects and writes the header before its children. Inner classes
 * read the enclosing record and tableName, and every saveRecord result of -1 leaves the
 * transaction uncommitted.
 */
package app.erp.records;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.common.PrintHelper;
import app.data.FieldLayout;
import app.data.Predicate;
import app.data2.ColumnSpec;
import app.data2.Row;
import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Builds one business document of the kind named by docType. It consists of a header Record, whose
 * fields come from the header table's columns, plus child LineSets reached through
 * findField(...).getChildren(). loadById fills it from the database, recalculateTotals derives the
 * line amounts, and save writes header and children inside one SQLite transaction.
 */
public class TransactionPoster implements SessionData {
	/**
	 * Returned by getMessage; save sets it to an empty string on most failed saves.
	 */
	public String message = "";
	/**
	 * Counts flushPending calls, starting from -1, so the first call leaves it at 0 and the second
	 * at 1.
	 */
	public int batchCount = -1;
	/**
	 * Header table name chosen by the constructor; ClientBalanceUpdater checks which table name it
	 * contains to decide where to read a stored record's previous amount and branch.
	 */
	public String tableName = "";
	/**
	 * Document kind driving every switch and if-chain in loadById and save; with the four-argument
	 * constructor it stays null, so no save branch matches.
	 */
	public PrintJob docType;
	/**
	 * Header record; its named fields hold header values and their getChildren LineSets hold the
	 * child rows that save writes.
	 */
	public Record record;
	/**
	 * Column specs of the header table; flushPending creates one empty header field per spec,
	 * using the spec's value as the field's type code.
	 */
	public List<ColumnSpec> pendingLines;
  private double exchOne;
  private double exchTwo;

  /**
   * Wraps a record that already exists under the given table name; docType and pendingLines stay
   * null, so this form is meant for callers that do not go through the docType switches.
   */
  public TransactionPoster(String table, Record record, double exchOne, double exchTwo) {
    this.tableName = table;
    this.record = record;
    this.exchOne = exchOne;
    this.exchTwo = exchTwo;
  }

	/**
	 * Always starts with an empty RecordImpl; the column specs and tableName are filled only when
	 * the session is authorized and docType is one of the listed kinds, otherwise pendingLines
	 * stays null and tableName stays empty.
	 */
	public TransactionPoster(PrintJob docType){
		this.docType = docType;
		record = new RecordImpl();
		// Sales and purchase variants of a kind share one header table, so only the column source
		// differs between the groups below.
		if (Session.authorized){
			switch(this.docType){
				case doSalesInvoice:
				case doPurchInvoice:
					pendingLines = Session.database.getColumns(DocType.INVOICE.toString());
					tableName = DocType.INVOICE.toString();
					break;
				case doARAPVoucher:
					pendingLines = Session.database.getColumns(DocType.CLFICHE.toString());
					tableName = DocType.CLFICHE.toString();
					break;
				case doSalesDispatch:
				case doPurchDispatch:
				case doMaterialSlip:
				case doCensus:
				case doBarcode:
				case doRequest:
					pendingLines = Session.database.getColumns(DocType.STFICHE.toString());
					tableName = DocType.STFICHE.toString();
					break;
				case doSalesOrderSlip:
				case doPurchOrderSlip:
					pendingLines = Session.database.getColumns(DocType.ORFICHE.toString());
					tableName = DocType.ORFICHE.toString();
					break;
				case doCQPnRoll:
					pendingLines = Session.database.getColumns(DocType.CSROLL.toString());
					tableName = DocType.CSROLL.toString();
					break;
				case doSafeDepositTrans:
					pendingLines = Session.database.getColumns(DocType.KSLINES.toString());
					tableName = DocType.KSLINES.toString();
					break;
				// Unlisted kinds leave pendingLines and tableName unset.
				default:
					return;
			};
		}
	}

	/**
	 * Returns the live record, not a copy of it, so edits made by the caller are what
	 * recalculateTotals and save later read.
	 */
	public Record getRecord(){
		return this.record;
	}
	
	/**
	 * Empties both field lists of the header but keeps pendingLines and batchCount, so a later
	 * flushPending rebuilds the header fields from the same column specs.
	 */
	public void clear(){
		record.getDefaultFields().clear();
		record.getFields().clear();
	};

	public String getMessage(){
		return message;
	}
	
	/**
	 * Rebuilds the document from its stored rows and always returns true. Each TableQuery row
	 * carries RECORDSTATUS 1, and its values are copied into the field of the same name.
	 * Single-row children (STFICHE, CLFLINE, PAYTRANS) get one appended line filled from r[0].
	 * Multi-row children get one appended line per row. The header and each single child row must
	 * exist: fetch returns null for no match, so r[0] would throw.
	 */
	public Boolean loadById(Integer id){
		SQLiteDatabase df = Session.database.db;
		// Header fields must exist before values are copied into them by name, so the
		// column-driven fields are added first.
		flushPending();
		if (this.docType == null){
			return true;
		};
		switch(this.docType){
			case doSalesInvoice:
			case doPurchInvoice:
				// The id is formatted as an integer into the WHERE clause, so the query selects
				// exactly the header with this LOGICALREF.
				Record[] r = new TableQuery(df, "INVOICE", String.format("LOGICALREF=%d", id), new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					this.record.findField(i.getName()).setValue(i.getValue());
				};
				// Each copy targets items.length-1, the line addItem just appended.
				LineSet ficheLines = (LineSet)record.findField("STFICHE").getChildren();
				ficheLines.addItem();
				r = new TableQuery(df, "STFICHE", String.format("INVOICEREF=%d", id), new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					ficheLines.getItem(ficheLines.items.length-1).findField(i.getName()).setValue(i.getValue());
				};
				
				LineSet lines = (LineSet)record.findField("CLFLINE").getChildren();
				lines.addItem();
				// The MODULENR filter matches what save writes for each kind: 4 here, 6 for cheque
				// rolls, 5 for vouchers and 10 for safe deposit transactions.
				r = new TableQuery(df, "CLFLINE", String.format("SOURCEFREF=%d", id) + " AND MODULENR=4", new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					lines.getItem(lines.items.length-1).findField(i.getName()).setValue(i.getValue());
				};
				LineSet payLines = (LineSet)record.findField("PAYTRANS").getChildren();
				payLines.addItem();
				r = new TableQuery(df, "PAYTRANS", String.format("FICHEREF=%d", id) + " AND MODULENR=4", new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					payLines.getItem(payLines.items.length-1).findField(i.getName()).setValue(i.getValue());
				};
				
				LineSet stLines = (LineSet)record.findField("STLINE").getChildren();
				// Stock lines come back ordered by STFICHELNNO, the number save assigns from 1 in
				// list order, so the in-memory order matches the order they were saved in.
				r = new TableQuery(df, "STLINE", String.format("INVOICEREF=%d", id), new String[]{"STFICHELNNO"}).fetch();
				for (Record i : r){
					stLines.addItem();
					for (Item j : i.getFields()){
						stLines.getItem(stLines.items.length-1).findField(j.getName()).setValue(j.getValue());
					};
					LineSet srLines = (LineSet)stLines.getItem(stLines.items.length-1).findField("SLTRANS").getChildren();
					// The stored LOGICALREF of each stock line is the STTRANSREF its serial rows
					// point back to.
					Record[] records = new TableQuery(df, "SLTRANS", String.format("STTRANSREF=%d", i.findField("LOGICALREF").getIntValue()), new String[]{}).fetch();
					// fetch returns null rather than an empty array when no serial row matches,
					// hence this check.
					if (records!=null){
						for (Record t : records){
							srLines.addItem();
							for (Item s : t.getFields()){
								srLines.getItem(srLines.items.length-1).findField(s.getName()).setValue(s.getValue());
							};							
						};
					};
				};
				break;
			case doSalesDispatch:
			case doPurchDispatch:
			case doMaterialSlip:
			case doCensus:
			case doBarcode:
			case doRequest:
				r = new TableQuery(df, "STFICHE", String.format("LOGICALREF=%d", id), new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					this.record.findField(i.getName()).setValue(i.getValue());
				};
				LineSet stLines1 = (LineSet)record.findField("STLINE").getChildren();
				String sqlSentence = String.format("STFICHEREF=%d", id);
				// Header values are already copied at this point, which is why TRCODE can be read.
				// For TRCODE 25, save writes every line twice, first with IOCODE 3 and then with
				// IOCODE 2. Loading only the IOCODE 3 copies gives one in-memory line per stored
				// pair.
				if (StringUtils.getInt(record, "TRCODE")==25){
					sqlSentence = sqlSentence + " AND IOCODE=3";
				};
				Record[] recs = new TableQuery(df, "STLINE", sqlSentence, new String[]{"STFICHELNNO"}).fetch();
				for (Record i : recs){
					stLines1.addItem();
					for (Item j : i.getFields()){
						stLines1.getItem(stLines1.items.length-1).findField(j.getName()).setValue(j.getValue());
					};
					LineSet srLines = (LineSet)stLines1.getItem(stLines1.items.length-1).findField("SLTRANS").getChildren();
					Record[] records = new TableQuery(df, "SLTRANS", String.format("STTRANSREF=%d", i.findField("LOGICALREF").getIntValue()), new String[]{}).fetch();
					if (records!=null){
						for (Record t : records){
							srLines.addItem();
							for (Item s : t.getFields()){
								srLines.getItem(srLines.items.length-1).findField(s.getName()).setValue(s.getValue());
							};							
						};
					};
				};
				break;
			case doSalesOrderSlip:
			case doPurchOrderSlip:
				r = new TableQuery(df, "ORFICHE", String.format("LOGICALREF=%d", id), new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					this.record.findField(i.getName()).setValue(i.getValue());
				};		
				LineSet ordLines = (LineSet)record.findField("ORFLINE").getChildren();
				// Order lines are sorted by LINENO_, which save renumbers from 1 on every save.
				recs = new TableQuery(df, "ORFLINE", String.format("ORDFICHEREF=%d", id), new String[]{"LINENO_"}).fetch();
				for (Record i : recs){
					ordLines.addItem();
					for (Item j : i.getFields()){
						ordLines.getItem(ordLines.items.length-1).findField(j.getName()).setValue(j.getValue());
					};
				};
				break;
			case doCQPnRoll:
				r = new TableQuery(df, "CSROLL", String.format("LOGICALREF=%d", id), new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					this.record.findField(i.getName()).setValue(i.getValue());
				};
				LineSet csLines = (LineSet)record.findField("CLFLINE").getChildren();
				csLines.addItem();
				r = new TableQuery(df, "CLFLINE", String.format("SOURCEFREF=%d", id) + " AND MODULENR=6", new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					csLines.getItem(csLines.items.length-1).findField(i.getName()).setValue(i.getValue());
				};
				LineSet cstLines = (LineSet)record.findField("CSTRANS").getChildren();
				LineSet cscLines = (LineSet)record.findField("CSCARD").getChildren();
				LineSet paLines = (LineSet)record.findField("PAYTRANS").getChildren();
				// For every CSTRANS row, one CSCARD line and one PAYTRANS line are appended as
				// well, so the three line sets stay aligned by index. The card is found through
				// CSREF and the payment through FICHELINEREF, which equals the transaction's
				// LOGICALREF.
				r = new TableQuery(df, "CSTRANS", String.format("ROLLREF=%d", id), new String[]{}).fetch();
				for (Record i : r){
					cstLines.addItem();
					for (Item j : i.getFields()){
						cstLines.getItem(cstLines.items.length-1).findField(j.getName()).setValue(j.getValue());
					};
					cscLines.addItem();
					// The referenced card and its payment row must exist, since element 0 of each
					// result is read directly.
					Record[] cardRows = new TableQuery(df, "CSCARD", String.format("LOGICALREF=%d", i.findField("CSREF").getIntValue()), new String[]{}).fetch();
					for (Item j : cardRows[0].getFields()){
						cscLines.getItem(cscLines.items.length-1).findField(j.getName()).setValue(j.getValue());
					};
					paLines.addItem();
					Record[] payRows = new TableQuery(df, "PAYTRANS", String.format("FICHELINEREF=%d", i.findField("LOGICALREF").getIntValue()), new String[]{}).fetch();
					for (Item j : payRows[0].getFields()){
						paLines.getItem(paLines.items.length-1).findField(j.getName()).setValue(j.getValue());
					};
				};
				break;
			case doARAPVoucher:
				r = new TableQuery(df, "CLFICHE", String.format("LOGICALREF=%d", id), new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					this.record.findField(i.getName()).setValue(i.getValue());
				};
				LineSet cl = (LineSet)record.findField("CLFLINE").getChildren();
				cl.addItem();
				r = new TableQuery(df, "CLFLINE", String.format("SOURCEFREF=%d", id) + " AND MODULENR=5", new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					cl.getItem(cl.items.length-1).findField(i.getName()).setValue(i.getValue());
				};
				LineSet pay = (LineSet)record.findField("PAYTRANS").getChildren();
				pay.addItem();
				// Voucher payments are keyed by the client line's LOGICALREF, not by the voucher
				// id, because save stores the client line's ref as the payment's FICHEREF.
				r = new TableQuery(df, "PAYTRANS", String.format("FICHEREF=%d", cl.getItem(cl.items.length-1).findField("LOGICALREF").getIntValue()) + " AND MODULENR=5", new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					pay.getItem(pay.items.length-1).findField(i.getName()).setValue(i.getValue());
				};				
				break;
			case doSafeDepositTrans:
				r = new TableQuery(df, "KSLINES", String.format("LOGICALREF=%d", id), new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					this.record.findField(i.getName()).setValue(i.getValue());
				};
				LineSet cl1 = (LineSet)record.findField("CLFLINE").getChildren();
				cl1.addItem();
				r = new TableQuery(df, "CLFLINE", String.format("SOURCEFREF=%d", id) + " AND MODULENR=10", new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					cl1.getItem(cl1.items.length-1).findField(i.getName()).setValue(i.getValue());
				};
				LineSet pay2 = (LineSet)record.findField("PAYTRANS").getChildren();
				pay2.addItem();
				// Safe deposit payments are keyed by the header id itself, matching save, which
				// sets FICHEREF to the new header ref.
				r = new TableQuery(df, "PAYTRANS", String.format("FICHEREF=%d", id) + " AND MODULENR=10", new String[]{}).fetch();
				for (Item i : r[0].getFields()){
					pay2.getItem(pay2.items.length-1).findField(i.getName()).setValue(i.getValue());
				};
				break;
		};
		return true;
	};
	
	/**
	 * Resolves the name through DocType.valueOf, which throws IllegalArgumentException for a name
	 * that is not a constant, and returns that table's column specs.
	 */
	public ArrayList<ColumnSpec> findLines(String type){
		DocType docType = DocType.valueOf(type);
		return Session.database.getColumns(docType.toString());
	};
	
	/**
	 * Appends one field per cached column without clearing the fields already there, so calling it
	 * twice on the same record adds a second set with the same names.
	 */
	public void flushPending(){
		for (ColumnSpec column : pendingLines){
			record.addField(new ItemImpl(column.name, null, column.value));
		};
		// Counts flushes; the first call moves it from -1 to 0.
		batchCount++;
	};
	
	/**
	 * Adds a signed change to a client's running totals row (TOTTYP 1) for one branch. The change
	 * debit minus credit goes to DEBIT when sign is 0 and to CREDIT otherwise. Example: debit 150,
	 * credit 40 gives DEBIT +110 with sign 0, or CREDIT +110 with sign 1. An existing row is
	 * incremented; when no row is updated, a new row holding just the change is inserted.
	 */
	public void updateClientTotals(SQLiteDatabase df, Integer source, byte sign, double debit, double credit, short branchSrc){
		double deb = debit - credit;
		double cred = 0;
		// Any nonzero sign moves the whole change to the credit side and zeroes the debit side.
		if (sign!=0){
			deb = 0;
			cred = debit - credit;
		};
		SQLiteDatabase db = df;
		ContentValues seg = new ContentValues();
		try {
			String tmp = "CARDREF=? AND TOTTYP=? AND BRANCH=?";
			// The same three arguments identify the row for both the read and the update.
			String[] args = new String[]{String.valueOf(source), String.valueOf(1), String.valueOf(branchSrc)};			
			Cursor c = Session.database.queryRows("GNTOTCL", tmp, args);
			// With no existing row, seg stays empty. Android's update throws on empty values, the
			// catch below swallows that, up stays 0 and the insert path runs.
			if (c.moveToFirst()){
				seg.put("DEBIT", (c.getDouble(c.getColumnIndex("DEBIT")) + deb));
				seg.put("CREDIT", (c.getDouble(c.getColumnIndex("CREDIT")) + cred));
			};
			c.close();
		} catch (Exception g){
		
		};
		// Stays 0 when the update throws or touches no row; both cases lead to the insert.
		Integer up = 0;
		try {
			String tmp = "CARDREF=? AND TOTTYP=? AND BRANCH=?";
			String[] args = new String[]{String.valueOf(source), String.valueOf(1), String.valueOf(branchSrc)};
			up = db.update("GNTOTCL", seg, tmp, args);
		} catch (Exception ex){
		
		};
		// TOTTYP is inserted as 1, the value the lookups filter on, so the next call for this card
		// and branch finds this row.
		if (up.equals(0)){
			ContentValues yeni = new ContentValues();
			yeni.put("CARDREF", source);
			yeni.put("TOTTYP", (byte)1);
			yeni.put("DEBIT", deb);
			yeni.put("CREDIT", cred);
			yeni.put("BRANCH", branchSrc);
			db.insert("GNTOTCL", null, yeni);
		};
	};
	
	/**
	 * Adds a net quantity change to stock on-hand rows, skipped entirely when groupBase is 61, 62,
	 * 63 or 64. For ioCode 1 or 2 the change is qty minus amOut, otherwise amOut minus qty.
	 * Example: qty 10 and amOut 3 give +7 with ioCode 1 and -7 with ioCode 3. The same change is
	 * applied twice: to the INVENNO -1 row and to the given branch's row.
	 */
	public void updateStockTotals(SQLiteDatabase df, int source, short branch, short ioCode, double qty, double amOut, short groupBase){
		double finVal = qty;
		// finVal starts as qty but is recomputed inside this block, the only place it is used.
		if (!((groupBase==61) || (groupBase==62) || (groupBase==63) || (groupBase==64))){
			if ((ioCode!=1) && (ioCode!=2)){
				finVal = amOut - qty;
			} else {
				finVal = qty - amOut;
			};
			// Pass 0 writes INVENNO -1 and pass 1 writes the branch's own row, so both rows move
			// by the same amount.
			for (int i = 0; i<2; i++){
				short neoBranch = branch;
				if (i==0){
					neoBranch = -1;
				};
				SQLiteDatabase db = df;				
				ContentValues seg = new ContentValues();
				try {
					String tmp = "(INVENNO=?) AND (STOCKREF=?)";
					String[] args = new String[]{String.valueOf(neoBranch), String.valueOf(source)};
					// An existing ONHAND is incremented; with no row, seg stays empty and the
					// failing update leads to the insert below, as in updateClientTotals.
					Cursor c = Session.database.queryRows("GNTOTST", tmp, args);
					if (c.moveToFirst()){
						seg.put("ONHAND", (c.getDouble(c.getColumnIndex("ONHAND")) + finVal));
					};
					c.close();
				} catch (Exception e){
					
				};
				Integer up = 0;
				try {
					String tmp = "(INVENNO=?) AND (STOCKREF=?)";
					String[] args = new String[]{String.valueOf(neoBranch), String.valueOf(source)};
					up = db.update("GNTOTST", seg, tmp, args);
				} catch (Exception ex){
					
				};
				// A new stock row starts at the change itself, with TEMPIN and TEMPOUT at 0.
				if (up.equals(0)){
					ContentValues yeni = new ContentValues();
					yeni.put("INVENNO", neoBranch);
					yeni.put("STOCKREF", source);
					yeni.put("ONHAND", finVal);
					yeni.put("TEMPIN", 0);
					yeni.put("TEMPOUT", 0);
					db.insert("GNTOTST", null, yeni);
				};
			};
		};
	};
	
	/**
	 * Scales by 100, rounds with Math.round and scales back. Example: 12.3456 becomes 1234.56,
	 * then 1235, then 12.35. Halves round toward positive infinity, so -0.125 gives -12.5, then
	 * -12, then -0.12.
	 */
	public double round2(double num){
		double result = Math.round(num*100);
		return result/100;
	};
	
	/**
	 * Derives line totals, VAT, line discounts and document-wide discounts, then hands six
	 * one-element accumulators to TotalsCalculator, whose constructor writes the header totals.
	 * The one-element arrays let the local class below write to them, since captured locals must
	 * be effectively final. save calls this before opening its transaction for stock documents,
	 * invoices and orders.
	 */
	public void recalculateTotals(){
		
		// Orders keep their lines under ORFLINE; every other kind uses STLINE.
		String fieldName = DocType.STLINE.toString();
		if ((this.docType == PrintJob.doSalesOrderSlip) || (this.docType == PrintJob.doPurchOrderSlip)){
			fieldName = DocType.ORFLINE.toString();
		};
		// Mapping to TotalsCalculator: ioDistTotal is miscDiscounts, ioTDistTotal is discounts,
		// ioTotal is discounted, ioTVatTotal is vat, goodsTotal is promotions and ioVatTotal is
		// deposit.
		final double[] ioDistTotal = {0.0};
		final double[] ioTDistTotal = {0.0};
		final double[] ioVatTotal = {0.0};
		final double[] goodsTotal = {0.0};
		final double[] ioTotal = {0.0};
		final double[] ioTVatTotal = {0.0};
		LineSet lines = ((LineSet)this.record.findField(fieldName).getChildren());
		// LINETYPE 2 with GLOBTRANS 1 marks the document-wide discount lines, the same ones
		// GlobalTransFilter selects in save.
		ArrayList<Record> defaultLines = PrintHelper.filterArray(lines.items, new Predicate(){
			@Override
    		public boolean test(Object item){
    			return ((Record)item).findField("LINETYPE").getIntValue().equals(2) && ((Record)item).findField("GLOBTRANS").getIntValue().equals(1);
    		};
    	});
		// Their TOTAL is rebuilt below by adding each goods line's share to it, so it must start
		// from zero on every recalculation.
		for (Record line : defaultLines){
			line.findField("TOTAL").setValue(0.0);
		};
		// Constructing it zeros four accumulators; ioTotal and ioTVatTotal are not touched.
		class TotalsReset {
			public TotalsReset(TransactionPoster poster){
				ioDistTotal[0] = 0.0;
				ioTDistTotal[0] = 0.0;
				ioVatTotal[0] = 0.0;
				goodsTotal[0] = 0.0;
			};
		};
		new TotalsReset(this);
		// LINETYPE 0, 4 and 5 lines are priced; only 0 and 4 also receive discounts, and 5 feeds
		// the deposit sum.
		ArrayList<Record> goodsLines = PrintHelper.filterArray(lines.items, new Predicate(){
			@Override
    		public boolean test(Object item){
    			return ((Record)item).findField("LINETYPE").getIntValue().equals(0) || ((Record)item).findField("LINETYPE").getIntValue().equals(4) ||
    					((Record)item).findField("LINETYPE").getIntValue().equals(5);
    		};
    	});
    	for (Record i : goodsLines){
    		i.findField("DISTCOST").setValue(0.0);
    		i.findField("DISTDISC").setValue(0.0);
	    	double vat;
	    	double total;
    		// VATINC 0 means PRICE excludes VAT. Example: AMOUNT 3, PRICE 12.50 and VAT 18 give
    		// total 37.5, VAT 6.75, and VATMATRAH and LINENET both 37.5. VAT is taken from the
    		// unrounded total.
    		if (i.findField("VATINC").getIntValue().equals(0)){
    			double lineQty = StringUtils.getDouble(i, "AMOUNT");
    			total = lineQty * i.findField("PRICE").getDoubleValue();
    			i.findField("TOTAL").setValue(PrintHelper.roundToPlaces(total, 2));
    			vat = (i.findField("VAT").getDoubleValue()/100) * total;
    			i.findField("VATMATRAH").setValue(round2(i.findField("TOTAL").getDoubleValue()));
    			i.findField("LINENET").setValue(i.findField("TOTAL").getDoubleValue());
    		} else {
    			// PRICE includes VAT here. TOTAL keeps the gross amount, and total and VATMATRAH
    			// become the net base. Example: AMOUNT 2, PRICE 59 and VAT 18 give TOTAL 118, xP
    			// 1.18, net 100, then VAT 18 after the last statement of this block.
    			double lineQty = StringUtils.getDouble(i, "AMOUNT");
    			i.findField("TOTAL").setValue(PrintHelper.roundToPlaces(i.findField("PRICE").getDoubleValue() * lineQty, 2));
    			// xP is the gross-to-net divisor, for example 1.18 for a VAT of 18.
    			double xP = (100 + i.findField("VAT").getDoubleValue())/100;
    			vat = (i.findField("TOTAL").getDoubleValue() / xP);
    			total = (i.findField("TOTAL").getDoubleValue() / xP);
    			i.findField("VATMATRAH").setValue(round2(total));
    			i.findField("LINENET").setValue(i.findField("VATMATRAH").getDoubleValue());
    			vat = (i.findField("VAT").getDoubleValue()/100) * vat;
    		};
    		// Provisional value; the discount loops below overwrite VATAMNT whenever a discount
    		// applies.
    		i.findField("VATAMNT").setValue(round2(vat));
    		double distDisc = 0;
	    	// Only these line types take discounts, first their own child discount lines and then
	    	// the document-wide ones.
	    	if (i.findField("LINETYPE").getIntValue().equals(0) || i.findField("LINETYPE").getIntValue().equals(4)){
	        	// Collects LINETYPE 2 lines whose PARENTLNREF equals this line's LOGICALREF, which
	        	// are the discounts attached to this goods line. The filter rescans every line for
	        	// each goods line.
	        	ArrayList<Record> childLines = PrintHelper.filterArray(((LineSet)this.record.findField(fieldName).getChildren()).items, new Predicate(){
	        		@Override
                    public boolean test(Object item){
                    	if (((Record)item).findField("LINETYPE").getIntValue().equals(2)){
                    		Integer parentLnRef = ((Record)item).findField("PARENTLNREF").getIntValue();
                    		if (StringUtils.fieldEquals(i, "LOGICALREF", parentLnRef)){
                   				return true;
                   			};
                    	};
                    	return false;
                    };
                });
    			// Each discount is DISCPER percent of the already reduced total, so discounts
    			// compound. Example: 100 with 10% then 5% gives 10 and 4.5, leaving 85.5. VAT,
    			// VATMATRAH and LINENET are recomputed after each step, and DISTCOST accumulates
    			// the line's discounts.
    			for (Record subLine : childLines){
    				double discTotal = total * (subLine.findField("DISCPER").getDoubleValue()/100);
    				subLine.findField("TOTAL").setValue(round2(discTotal));
    				// The reduced total carries into the next discount and into the document-wide
    				// loop below.
    				total = total - discTotal;
    				vat = (i.findField("VAT").getDoubleValue()/100) * total;
    				i.findField("VATMATRAH").setValue(round2(total));
    				i.findField("LINENET").setValue(i.findField("VATMATRAH").getDoubleValue());
    				i.findField("VATAMNT").setValue(round2(vat));
    				distDisc += discTotal;
    				i.findField("DISTCOST").setValue(round2(distDisc));
    				i.findField("DISTDISC").setValue(i.findField("DISTCOST").getDoubleValue());
    				ioTDistTotal[0] += discTotal;
    			};    			
    			// Document-wide discounts apply after the line's own discounts. Example: 90 after
    			// line discounts with a 10% global line gives 9, which is added to that global
    			// line's TOTAL, leaving 81 with VAT 14.58 at 18%. Each goods line adds its own
    			// share to the same global line.
    			for (Record defaultLine : defaultLines){
    				double disc = (total * (defaultLine.findField("DISCPER").getDoubleValue()/100));
    				// Adds to the TOTAL that was reset to zero above, so the global line ends with
    				// the sum of all goods lines' shares.
    				defaultLine.findField("TOTAL").setValue(round2(disc + StringUtils.getDouble(defaultLine, "TOTAL")));    				
    				total = total - disc;
    				vat = (i.findField("VAT").getDoubleValue()/100) * total;
    				i.findField("VATMATRAH").setValue(round2(total));    				
    				i.findField("LINENET").setValue(i.findField("VATMATRAH").getDoubleValue());
    				i.findField("VATAMNT").setValue(round2(vat));
    				i.findField("DISTCOST").setValue(round2(disc + StringUtils.getDouble(i, "DISTCOST")));
    				i.findField("DISTDISC").setValue(i.findField("DISTCOST").getDoubleValue());
    				ioDistTotal[0] += disc;
    			};
	    	};
	    	// LINETYPE 5 lines add their LINENET to the sum TotalsCalculator receives as its
	    	// deposit argument.
	    	if (i.findField("LINETYPE").getIntValue().equals(5)){
	    		ioVatTotal[0] += i.findField("LINENET").getDoubleValue();
	    	};
	    	// Every priced line adds its final net and VAT, including LINETYPE 5 lines.
	    	ioTotal[0] += total;
	    	ioTVatTotal[0] += vat;
    	};
    	
    	// LINETYPE 1 lines are not priced here; their existing LINENET is only summed into the
    	// promotions argument.
    	ArrayList<Record> goodsLines2 = PrintHelper.filterArray(lines.items, new Predicate(){
    		@Override
    		public boolean test(Object item){
    			return ((Record)item).findField("LINETYPE").getIntValue().equals(1);
    		};
    	});
    	
    	for (Record i : goodsLines2){
    		goodsTotal[0] += i.findField("LINENET").getDoubleValue();
    	};
    	
    	// The constructor does all the work: it writes header totals and then corrects line
    	// rounding against them.
    	new TotalsCalculator(ioDistTotal, ioTDistTotal, ioTotal, ioTVatTotal, goodsTotal, ioVatTotal, fieldName);
	};

	/**
	 * Writes the document in one transaction, in a branch chosen by docType. Each branch stamps
	 * creation fields and fills a missing GUID. It saves the header, then its dependent rows, each
	 * only if the earlier saves succeeded. RECORDSTATUS 0 means insert, while any other value
	 * updates by LOGICALREF; loaded rows carry 1. If every saveRecord result differs from -1, the
	 * transaction commits and LOGICALREF gets the new header ref. Otherwise ending without
	 * setTransactionSuccessful rolls everything back and LOGICALREF becomes -1. A null docType
	 * matches no branch.
	 */
	public void save(){
		try {
		// Boxed constants are compared with equals against the Integer values that getIntValue
		// returns; unique is the -1 failure marker written to LOGICALREF.
		Integer zero = 0;
		Integer one = 1;
		Integer two = 2;
		Integer five = 5;
		Integer unique = -1;
		
		// One timestamp serves the whole save; Calendar.MONTH is zero-based, so each MONTH_ below
		// adds 1.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		
		// The six stock-only kinds share this branch and the STFICHE header table.
		if ((docType==PrintJob.doSalesDispatch) || 
		(docType==PrintJob.doPurchDispatch) || 
		(docType==PrintJob.doMaterialSlip) || 
		(docType==PrintJob.doCensus) || 
		(docType==PrintJob.doBarcode) || 
		(docType==PrintJob.doRequest)){
			boolean hasFicheLines = false;
			boolean hasStLines = false;
			boolean hasArchiveLines = false;
			for (Item item : getRecord().getDefaultFields()){
				// Each default field name must be a DocType constant, or valueOf throws. The cases
				// test ordinal positions, so reordering the DocType constants changes which flag
				// each child set sets.
				switch(DocType.valueOf(item.getName()).ordinal()){
					case 1:
						hasFicheLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 2:
						hasStLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 15:
						hasArchiveLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
				};
			};
			// Nothing is written unless stock lines are present.
			if (hasStLines){
				Table archiveTable = this.record.findField("EARCHIVEDET").getChildren();
				if (!hasArchiveLines){
					((LineSet)archiveTable).addItem();
				};
				int ioCodeInt = this.record.findField("TRCODE").getIntValue();
				// Totals are derived before the transaction opens, so the header values saved
				// below are current.
				recalculateTotals();
				
				// The layout object derived from TRCODE supplies rows, columns, format, code and
				// extraFlag, used for IOCODE, GRPCODE, line IOCODE and RETCOSTTYPE.
				FieldLayout fields = new FieldLayout(ioCodeInt);
				
				Database dbase = Session.database;
				SQLiteDatabase database = dbase.getDatabase();
				
				// Stock reversals and deletions below run inside this transaction, so a failure
				// later in the save rolls them back as well.
				database.beginTransaction();
						
				// Order matters: removed lines first give back their stock and are deleted, then
				// serials removed from remaining lines are deleted, then stock totals move for the
				// current lines. All of this happens before the header is saved.
				StockLineDeleter f1 = new StockLineDeleter();		
				f1.deleteLines(database, ioCodeInt, fields.rows);
				SerialTransDeleter s1 = new SerialTransDeleter();
				s1.deleteSerialTrans(database);
				StockMovementUpdater u1 = new StockMovementUpdater();
				u1.updateMovements(database, ioCodeInt, fields.rows);
				
				// The header IOCODE and GRPCODE come from the layout, replacing any loaded values.
				record.findField("IOCODE").setValue(fields.columns);
				
				record.findField("GRPCODE").setValue(fields.format);				
				
				// Creation stamps are rewritten on every save, updates included: created-by 1,
				// today's date as yyyy-MM-dd, and the hour, minute and second from the shared
				// calendar.
				record.findField("CAPIBLOCK_CREATEDBY").setValue(one);				
				record.findField("CAPIBLOCK_CREADEDDATE").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				StringUtils.setCalendarField(calendar, Calendar.HOUR_OF_DAY, record.findField("CAPIBLOCK_CREATEDHOUR"));
				StringUtils.setCalendarField(calendar, Calendar.MINUTE, record.findField("CAPIBLOCK_CREATEDMIN"));
				StringUtils.setCalendarField(calendar, Calendar.SECOND, record.findField("CAPIBLOCK_CREATEDSEC"));
				
				// A GUID is generated only when empty, so a record loaded with a GUID keeps it
				// across updates.
				if (record.findField("GUID").getStringValue().equals("")){
					record.findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());										
				};
				int stFicheRef;
				// A new header is inserted; a loaded one is updated in place by its LOGICALREF.
				if (record.findField("RECORDSTATUS").getIntValue().equals(zero)){
					stFicheRef = dbase.saveRecord(database, DocType.STFICHE.toString(), record.getFields());
				} else {
					stFicheRef = dbase.saveRecord(database, DocType.STFICHE.toString(), record.getFields(), record.findField("LOGICALREF").getIntValue());
				};
				// warehouse transfers (type 25) write every line twice: once per side
				int width = 1;
				// Example: three lines with code 25 are saved as six rows, numbered 1, 1, 2, 2, 3,
				// 3.
				if (fields.code==25){
					width = 2;
				};
				// Starts at 0 so the loop runs, and a document with no lines still passes the
				// final check.
				int stLineRef = 0;
				if (stFicheRef!=-1){
					Record[] lines = ((LineSet)record.findField(DocType.STLINE.toString()).getChildren()).getItems();
					// Holds the ref of the latest saved LINETYPE 0 line, so a line discount must
					// follow its goods line in list order to be linked to it.
					int last = 0;
					// Raised only on the first pass, so both copies of a transfer line share one
					// STFICHELNNO.
					Integer lineNum = 0;
					for (Record i : lines){
						// Once a save returns -1, this condition also skips every remaining line,
						// because the outer loop has no check of its own.
						for (int s=0; s<width && stLineRef!=-1; s++){
							if (s==0){
								lineNum = lineNum + 1;
							};
							int destIndexLocal = StringUtils.getInt(record, "DESTINDEX");
							int destCostGroup = StringUtils.getInt(record, "DESTCOSTGRP");
							int sourceIndexLocal = StringUtils.getInt(record, "SOURCEINDEX");
							int sourceCostGroupLocal = StringUtils.getInt(record, "SOURCECOSTGRP");
							byte ioCodeLocal = fields.rows;
							// The first copy of a transfer line gets IOCODE 3 with the header's
							// source and destination as they are.
							if ((fields.code==25) && (s==0)){
								ioCodeLocal = 3;
							};
							// The second copy swaps source and destination and gets IOCODE 2, so
							// the same Record is saved once per side.
							if ((fields.code==25) && (s==1)){
								destIndexLocal = StringUtils.getInt(record, "SOURCEINDEX");
								destCostGroup = StringUtils.getInt(record, "SOURCECOSTGRP");
								sourceIndexLocal = StringUtils.getInt(record, "DESTINDEX");
								sourceCostGroupLocal = StringUtils.getInt(record, "DESTCOSTGRP");
								ioCodeLocal = 2;
							};
							// The line Record is mutated in place before each save, so after a
							// transfer it holds the second copy's values.
							i.findField("SOURCEINDEX").setValue(sourceIndexLocal);
							i.findField("SOURCECOSTGRP").setValue(sourceCostGroupLocal);
							i.findField("DESTINDEX").setValue(destIndexLocal);
							i.findField("DESTCOSTGRP").setValue(destCostGroup);
							i.findField("TRCODE").setValue(ioCodeInt);
							i.findField("IOCODE").setValue(ioCodeLocal);
							i.findField("STFICHEREF").setValue(stFicheRef);
							i.findField("STFICHELNNO").setValue(lineNum);
							// Month and year come from the current date, not from the document's
							// DATE_.
							i.findField("MONTH_").setValue(calendar.get(Calendar.MONTH) + 1);
							i.findField("YEAR_").setValue(calendar.get(Calendar.YEAR));
							i.findField("CLIENTREF").setValue(record.findField("CLIENTREF").getIntValue());
							i.findField("DATE_").setValue(record.findField("DATE_").getStringValue());
							// A line discount that is not document-wide points to the goods line
							// saved just before it.
							if ((i.findField("LINETYPE").getIntValue().intValue()==2) && (StringUtils.getInt(i, "GLOBTRANS")==0)){
								i.findField("PARENTLNREF").setValue(last);
							};
							// LINETYPE 5 lines are normalised: a negative AMOUNT flips TOTAL's
							// sign, a negative VATMATRAH becomes 0 and a negative LINENET is made
							// positive.
							if (StringUtils.getInt(i, "LINETYPE")==5){
								if (StringUtils.getInt(i, "AMOUNT")<0){
									i.findField("TOTAL").setValue(i.findField("TOTAL").getDoubleValue()*(-1.0));											
								};
								if (StringUtils.getInt(i, "VATMATRAH")<0){
									i.findField("VATMATRAH").setValue(zero);														
								};
								if (StringUtils.getInt(i, "LINENET")<0){
									i.findField("LINENET").setValue(i.findField("LINENET").getDoubleValue() * (-1.0));
								};
							};								
							// RETCOSTTYPE comes from the layout as an int.
							i.findField("RETCOSTTYPE").setValue((int)fields.extraFlag);
							if (i.findField("RECORDSTATUS").getIntValue().equals(zero)){
								stLineRef = dbase.saveRecord(database, DocType.STLINE.toString(), i.getFields());
							} else if (s!=0){
								// For an existing transfer line, the record only knows the IOCODE
								// 3 copy's LOGICALREF (loadById loads just those). The IOCODE 2
								// copy is therefore found by document ref and line number.
								Row row = dbase.queryTable("SELECT LOGICALREF FROM STLINE WHERE IOCODE=2 AND STFICHEREF=" + String.valueOf(stFicheRef) + " AND STFICHELNNO=" + String.valueOf(lineNum)).getRow(0);
								stLineRef = dbase.saveRecord(database, DocType.STLINE.toString(), i.getFields(), row.findCell("LOGICALREF").getInt());
							} else {
								stLineRef = dbase.saveRecord(database, DocType.STLINE.toString(), i.getFields(), i.findField("LOGICALREF").getIntValue());
							};
							// Ends this line's passes; the inner loop's condition then skips all
							// later lines.
							if (stLineRef==-1){
								break;
							};
							if (StringUtils.getInt(i, "LINETYPE")==0){
								last = stLineRef;
							};
							// Serials are written only once per line, on the first copy.
							if (s==0){
								Record[] subLines = ((LineSet)i.findField(DocType.SLTRANS.toString()).getChildren()).getItems();
								for (Record j : subLines){
									double amount = StringUtils.getDouble(j, "AMOUNT");
									try {
										// The serial row is assembled in the header-level SLTRANS
										// set and saved from there.
										LineSet serials = (LineSet)record.findField("SLTRANS").getChildren();
										serials.addItem();
										// Outside TRCODE 6, 7, 8, 11, 12, 51 and 25, each serial
										// must match a SERILOTN row with STATE 0, the same SLTYPE,
										// LOGICALREF equal to SLREF and ITEMREF equal to the
										// line's STOCKREF. The stored row supplies ITEMREF, SLTYPE
										// and SLREF, and OUTCOST is the line price.
										if ((ioCodeInt!=6) && (ioCodeInt!=7) && (ioCodeInt!=8) && (ioCodeInt!=11) && (ioCodeInt!=12) && (ioCodeInt!=51) && (ioCodeInt!=25)){
											String sql = "SELECT * FROM SERILOTN WHERE (SLTYPE = ";
											sql = sql + j.findField("SLTYPE").getIntValue();
											sql = sql + ") AND (STATE = 0) AND (LOGICALREF=";
											sql = sql + j.findField("SLREF").getIntValue();
											sql = sql + ") AND (ITEMREF =";
											sql = sql + i.findField("STOCKREF").getIntValue()+")";
											// Taking element 0 of an empty result throws, which
											// the generic catch below turns into a skipped serial.
											Row row = dbase.queryTable(sql).getRows().get(0);
											
											Record serial = serials.getItem(0);
											serial.findField("STFICHEREF").setValue(stFicheRef);
											serial.findField("STTRANSREF").setValue(stLineRef);
											serial.findField("INTRANSREF").setValue(zero);
											serial.findField("INSLTRANSREF").setValue(zero);
											serial.findField("INSLAMOUNT").setValue(zero);											
											serial.findField("LINENR").setValue(i.findField("STFICHELNNO").getIntValue());
											serial.findField("ITEMREF").setValue(row.findCell("ITEMREF").getInt());
											serial.findField("DATE_").setValue(record.findField("DATE_").getStringValue());										
											serial.findField("IOCODE").setValue(i.findField("IOCODE").getIntValue());
											serial.findField("INVENNO").setValue(record.findField("SOURCEINDEX").getIntValue());										
											serial.findField("FICHETYPE").setValue(record.findField("TRCODE").getIntValue());										
											serial.findField("SLTYPE").setValue(row.findCell("SLTYPE").getInt());
											serial.findField("SLREF").setValue(row.findCell("LOGICALREF").getInt());
											serial.findField("LOCREF").setValue(zero);										
											serial.findField("MAINAMOUNT").setValue(amount);
											serial.findField("UOMREF").setValue(i.findField("UOMREF").getIntValue());
											serial.findField("AMOUNT").setValue(amount);										
											serial.findField("UINFO1").setValue(i.findField("UINFO1").getDoubleValue());
											serial.findField("UINFO2").setValue(i.findField("UINFO2").getDoubleValue());										
											serial.findField("EXPDATE").setValue(record.findField("DATE_").getStringValue());										
											serial.findField("OUTCOST").setValue(i.findField("PRICE").getDoubleValue());
											
											// In this branch a matched SLTYPE 2 row moves to STATE
											// 1; the other branch sets STATE 2 from the in-memory
											// serial instead.
											if (row.findCell("SLTYPE").getInt().intValue()==2){
												database.execSQL("UPDATE SERILOTN SET STATE=1 WHERE LOGICALREF=" + row.findCell("LOGICALREF").getInt());
											};
										} else {
											Integer sourceIndex = record.findField("SOURCEINDEX").getIntValue();
											Record serial = serials.getItem(0);
											serial.findField("STFICHEREF").setValue(stFicheRef);
											serial.findField("STTRANSREF").setValue(stLineRef);
											serial.findField("INTRANSREF").setValue(j.findField("INTRANSREF").getIntValue());
											serial.findField("INSLTRANSREF").setValue(j.findField("INSLTRANSREF").getIntValue());
											serial.findField("INSLAMOUNT").setValue(amount);										
											serial.findField("LINENR").setValue(i.findField("STFICHELNNO").getIntValue());
											serial.findField("ITEMREF").setValue(j.findField("ITEMREF").getIntValue());
											serial.findField("DATE_").setValue(record.findField("DATE_").getStringValue());										
											serial.findField("IOCODE").setValue(i.findField("IOCODE").getValue());
											serial.findField("INVENNO").setValue(sourceIndex);										
											serial.findField("FICHETYPE").setValue(record.findField("TRCODE").getIntValue());										
											serial.findField("SLTYPE").setValue(j.findField("SLTYPE").getIntValue());
											serial.findField("SLREF").setValue(j.findField("SLREF").getIntValue());
											serial.findField("LOCREF").setValue(zero);										
											serial.findField("MAINAMOUNT").setValue(amount);
											serial.findField("UOMREF").setValue(i.findField("UOMREF").getIntValue());
											serial.findField("AMOUNT").setValue(amount);										
											serial.findField("UINFO1").setValue(i.findField("UINFO1").getDoubleValue());
											serial.findField("UINFO2").setValue(i.findField("UINFO2").getDoubleValue());										
											serial.findField("EXPDATE").setValue(record.findField("DATE_").getStringValue());										
											serial.findField("OUTCOST").setValue(j.findField("OUTCOST").getDoubleValue());
											if (j.findField("SLTYPE").getIntValue().intValue()==2){
												database.execSQL("UPDATE SERILOTN SET STATE=2 WHERE LOGICALREF=" + j.findField("SLREF").getIntValue());
											};
										};
										// Insert or update here follows the parent line's
										// RECORDSTATUS, and only an insert returning -1 fails the
										// whole save.
										if (i.findField("RECORDSTATUS").getIntValue().equals(zero)){
											if (dbase.saveRecord(database, DocType.SLTRANS.toString(), serials.getItem(0).getFields())==-1){
												stLineRef = -1;
												break;
											};
										} else {
											dbase.saveRecord(database, DocType.SLTRANS.toString(), serials.getItem(0).getFields(), j.findField("LOGICALREF").getIntValue());
										};
									} catch (SQLException ex){
										// android.database.SQLException is a RuntimeException, so
										// it must be caught before the generic Exception to mark
										// the save as failed instead of skipping.
										stLineRef = -1;
										break;
									} catch (Exception ex){
										// a serial line that cannot be resolved is skipped
									};
								};
							};
						};
					};
				};
				// Commits only when the header and the last line and serial writes succeeded;
				// LOGICALREF is set after the commit.
				if ((stFicheRef!=-1) && (stLineRef!=-1)){
					database.setTransactionSuccessful();
					database.endTransaction();
					record.findField("LOGICALREF").setValue(stFicheRef);
				} else {
					// Ending without setTransactionSuccessful rolls back every write and balance
					// change made since beginTransaction; LOGICALREF -1 tells the caller.
					database.endTransaction();
					record.findField("LOGICALREF").setValue(unique);
					message = "";
				};
			};
		};
		
		// For invoices, this saves the INVOICE header, one STFICHE row, one CLFLINE row, one
		// PAYTRANS row, and the stock lines with their serials. After those it saves the lines
		// that GlobalTransFilter selects.
		if ((docType==PrintJob.doSalesInvoice) || 
		(docType==PrintJob.doPurchInvoice)){
		
			// Same ordinal scheme as the stock branch, with two more child sets tracked.
			boolean hasFicheLines = false, hasStLines = false, hasClLines = false, hasPayLines = false, hasArchiveLines = false;
			
			// Each default field name must be a DocType constant; the ordinals pick which presence
			// flag is set.
			for (Item item : getRecord().getDefaultFields()){
				switch(DocType.valueOf(item.getName()).ordinal()){
					case 1:
						hasFicheLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 2:
						hasStLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 4:
						hasClLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 6:
						hasPayLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 15:
						hasArchiveLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
				};
			};
			// Missing single rows are created so that getItem(0) below always has a row to fill.
			if (hasStLines){
				// The STFICHE, CLFLINE and PAYTRANS sets need at least one row each, because their
				// first item is filled in unconditionally below.
				Table ficheTable = this.record.findField("STFICHE").getChildren();
				if (!hasFicheLines){
					((LineSet)ficheTable).addItem();
				};
				Table clTable = this.record.findField("CLFLINE").getChildren();
				if (!hasClLines){
					((LineSet)clTable).addItem();
				};
				Table payTable = this.record.findField("PAYTRANS").getChildren();
				if (!hasPayLines){
					((LineSet)payTable).addItem();
				};
				Table archiveTable = this.record.findField("EARCHIVEDET").getChildren();
				if (!hasArchiveLines){
					((LineSet)archiveTable).addItem();
				};
				// TRCODE is read before recalculateTotals, and FieldLayout and the line loop below
				// both use it.
				int ioCodeInt = this.record.findField("TRCODE").getIntValue();
				recalculateTotals();
				
				FieldLayout fields = new FieldLayout(ioCodeInt);
				
				Database dbase = Session.database;
				SQLiteDatabase database = dbase.getDatabase();
				
				// Client balance, stock reversal and stock movement all happen inside this
				// transaction, before the invoice header is saved.
				database.beginTransaction();
						
				// Must run before the header save: for a loaded invoice it reads the stored
				// NETTOTAL and BRANCH, which the save would overwrite. The sign comes from the
				// layout's flag.
				ClientBalanceUpdater u = new ClientBalanceUpdater();
				u.update(record.findField("CLIENTREF").getIntValue(), record.findField("NETTOTAL").getDoubleValue(), this.record.findField("BRANCH").getIntValue().shortValue(), database, fields.flag);
				
				StockLineDeleter f1 = new StockLineDeleter();		
				f1.deleteLines(database, ioCodeInt, fields.rows);
				SerialTransDeleter s1 = new SerialTransDeleter();
				s1.deleteSerialTrans(database);
				StockMovementUpdater u1 = new StockMovementUpdater();
				u1.updateMovements(database, ioCodeInt, fields.rows);
				
				if ((StringUtils.getInt(record, "EINVOICE")==1) || (StringUtils.getInt(record, "EINVOICE")==2)){
					record.findField("EINVOICE").getIntValue().intValue();
					record.findField("EINVOICE").getIntValue().intValue();
				};
				
				// GRPCODE is written before the fiche copies it; TRCODE 7 and 2 also force GVATINC
				// to 1.
				record.findField("GRPCODE").setValue(fields.format);	
				if ((ioCodeInt==7) || (ioCodeInt==2)){
					record.findField("GVATINC").setValue(one);
				};
				// These header values are set to the same constants on every invoice save,
				// overwriting what the record held.
				record.findField("ENTEGSET").setValue(247);
				record.findField("VAT").setValue(18);
				record.findField("GENEXCTYP").setValue(one);
				record.findField("DEDUCTIONPART1").setValue(two);
				record.findField("DEDUCTIONPART2").setValue(3);
	
				record.findField("CAPIBLOCK_CREATEDBY").setValue(one);				
				record.findField("CAPIBLOCK_CREADEDDATE").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				StringUtils.setCalendarField(calendar, Calendar.HOUR_OF_DAY, record.findField("CAPIBLOCK_CREATEDHOUR"));
				StringUtils.setCalendarField(calendar, Calendar.MINUTE, record.findField("CAPIBLOCK_CREATEDMIN"));
				StringUtils.setCalendarField(calendar, Calendar.SECOND, record.findField("CAPIBLOCK_CREATEDSEC"));

				if ("".equals(record.findField("GUID").getStringValue())){
					record.findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());										
				};
				
				// A zero TRNET defaults to NETTOTAL, because the fiche, client line and payment
				// all copy TRNET and the payment's TOTAL is taken from it.
				if (StringUtils.getDouble(record, "TRNET")==0.0){
					record.findField("TRNET").setValue(record.findField("NETTOTAL").getValue());
				};
				
				// The stock fiche mirrors the header: identity, dates, creation stamps and the
				// totals recalculateTotals just produced.
				LineSet ficheLines = (LineSet)ficheTable;
				Record fiche = ficheLines.getItem(0);
				fiche.findField("INVNO").setValue(record.findField("FICHENO").getValue());
				fiche.findField("BILLED").setValue(one);
				fiche.findField("FICHECNT").setValue(one);
				fiche.findField("GRPCODE").setValue(record.findField("GRPCODE").getValue());
				fiche.findField("TRCODE").setValue(record.findField("TRCODE").getValue());
				fiche.findField("IOCODE").setValue(fields.columns);
				fiche.findField("CLIENTREF").setValue(record.findField("CLIENTREF").getValue());
				fiche.findField("SOURCEINDEX").setValue(record.findField("SOURCEINDEX").getValue());
				fiche.findField("SOURCECOSTGRP").setValue(record.findField("SOURCECOSTGRP").getValue());
				fiche.findField("BRANCH").setValue(record.findField("BRANCH").getValue());
				fiche.findField("DATE_").setValue(record.findField("DATE_").getValue());
				fiche.findField("FTIME").setValue(record.findField("TIME_").getValue());
				fiche.findField("SALESMANREF").setValue(record.findField("SALESMANREF").getValue());
				fiche.findField("SPECODE").setValue(record.findField("SPECODE").getValue());
				fiche.findField("GENEXCTYP").setValue(record.findField("GENEXCTYP").getValue());
				fiche.findField("DISPSTATUS").setValue(one);
				fiche.findField("RECSTATUS").setValue(zero);
				fiche.findField("CAPIBLOCK_CREATEDBY").setValue(record.findField("CAPIBLOCK_CREATEDBY").getValue());
				fiche.findField("CAPIBLOCK_CREADEDDATE").setValue(record.findField("CAPIBLOCK_CREADEDDATE").getValue());
				fiche.findField("CAPIBLOCK_CREATEDHOUR").setValue(record.findField("CAPIBLOCK_CREATEDHOUR").getValue());
				fiche.findField("CAPIBLOCK_CREATEDMIN").setValue(record.findField("CAPIBLOCK_CREATEDMIN").getValue());
				fiche.findField("CAPIBLOCK_CREATEDSEC").setValue(record.findField("CAPIBLOCK_CREATEDSEC").getValue());
				fiche.findField("ADDDISCOUNTS").setValue(record.findField("ADDDISCOUNTS").getValue());
				fiche.findField("TOTALDISCOUNTS").setValue(record.findField("TOTALDISCOUNTS").getValue());
				fiche.findField("TOTALDISCOUNTED").setValue(record.findField("TOTALDISCOUNTED").getValue());
				fiche.findField("TOTALVAT").setValue(record.findField("TOTALVAT").getValue());
				fiche.findField("GROSSTOTAL").setValue(record.findField("GROSSTOTAL").getValue());
				fiche.findField("NETTOTAL").setValue(record.findField("NETTOTAL").getValue());
				fiche.findField("TOTALDEPOZITO").setValue(record.findField("TOTALDEPOZITO").getValue());
				fiche.findField("DEDUCTIONPART1").setValue(record.findField("DEDUCTIONPART1").getValue());
				fiche.findField("DEDUCTIONPART2").setValue(record.findField("DEDUCTIONPART2").getValue());
				fiche.findField("REPORTRATE").setValue(record.findField("REPORTRATE").getValue());
				fiche.findField("REPORTNET").setValue(record.findField("REPORTNET").getValue());
				fiche.findField("TRCURR").setValue(record.findField("TRCURR").getValue());
				fiche.findField("TRRATE").setValue(record.findField("TRRATE").getValue());
				fiche.findField("TRNET").setValue(record.findField("TRNET").getValue());
				fiche.findField("GENEXCTYP").setValue(record.findField("GENEXCTYP").getValue());
				fiche.findField("LINEEXCTYP").setValue(record.findField("LINEEXCTYP").getValue());
				
				// The single client ledger line carries the invoice's NETTOTAL, with its TRCODE
				// and SIGN taken from the layout.
				LineSet clFicheLines = (LineSet)clTable;
				Record clLine = clFicheLines.getItem(0);
				clLine.findField("CLIENTREF").setValue(record.findField("CLIENTREF").getValue());
				// MODULENR 4 is the value loadById filters on when it reloads this line.
				clLine.findField("MODULENR").setValue(4);
				clLine.findField("TRCODE").setValue(fields.offset);
				clLine.findField("SIGN").setValue(fields.flag);
				clLine.findField("LINENR").setValue(zero);
				clLine.findField("DATE_").setValue(record.findField("DATE_").getValue());
				clLine.findField("TRANNO").setValue(record.findField("FICHENO").getValue());
				clLine.findField("AMOUNT").setValue(record.findField("NETTOTAL").getValue());
				clLine.findField("CLACCREF").setValue(zero);
				clLine.findField("CASHACCOUNTREF").setValue(zero);
				clLine.findField("PAYDEFREF").setValue(zero);
				clLine.findField("BANKACCREF").setValue(zero);
				clLine.findField("MONTH_").setValue(calendar.get(Calendar.MONTH) + 1);
				clLine.findField("YEAR_").setValue(calendar.get(Calendar.YEAR));
				clLine.findField("BRANCH").setValue(record.findField("BRANCH").getValue());
				clLine.findField("DEPARTMENT").setValue(record.findField("DEPARTMENT").getValue());
				clLine.findField("FTIME").setValue(record.findField("TIME_").getValue());
				clLine.findField("CAPIBLOCK_CREATEDBY").setValue(record.findField("CAPIBLOCK_CREATEDBY").getValue());
				clLine.findField("CAPIBLOCK_CREADEDDATE").setValue(record.findField("CAPIBLOCK_CREADEDDATE").getValue());
				clLine.findField("CAPIBLOCK_CREATEDHOUR").setValue(record.findField("CAPIBLOCK_CREATEDHOUR").getValue());
				clLine.findField("CAPIBLOCK_CREATEDMIN").setValue(record.findField("CAPIBLOCK_CREATEDMIN").getValue());
				clLine.findField("CAPIBLOCK_CREATEDSEC").setValue(record.findField("CAPIBLOCK_CREATEDSEC").getValue());
				clLine.findField("REPORTRATE").setValue(record.findField("REPORTRATE").getValue());
				clLine.findField("REPORTNET").setValue(record.findField("REPORTNET").getValue());
				clLine.findField("TRCURR").setValue(record.findField("TRCURR").getValue());
				clLine.findField("TRRATE").setValue(record.findField("TRRATE").getValue());
				clLine.findField("TRNET").setValue(record.findField("TRNET").getValue());
				clLine.findField("SALESMANREF").setValue(record.findField("SALESMANREF").getValue());
				
				// The single payment line takes its TOTAL from TRNET, not NETTOTAL.
				LineSet paFicheLines = (LineSet)payTable;
				Record payLine = paFicheLines.getItem(0);
				payLine.findField("CARDREF").setValue(record.findField("CLIENTREF").getValue());
				payLine.findField("MODULENR").setValue(4);
				payLine.findField("SIGN").setValue(fields.flag);
				payLine.findField("TRCODE").setValue(record.findField("TRCODE").getValue());
				payLine.findField("CROSSREF").setValue(zero);
				payLine.findField("PAYNO").setValue(one);
				payLine.findField("BANKACCREF").setValue(zero);
				payLine.findField("PAYMENTTYPE").setValue(zero);
				payLine.findField("DATE_").setValue(record.findField("DATE_").getValue());
				payLine.findField("PROCDATE").setValue(record.findField("DATE_").getValue());
				payLine.findField("DISCDUEDATE").setValue(record.findField("DATE_").getValue());
				// With a payment plan, the first PAYLINES row of that plan is read. A FORMULA of
				// "P1" moves DATE_ and DISCDUEDATE to today. A missing plan row or any other
				// failure leaves the invoice date in place.
				if (StringUtils.getInt(record, "PAYDEFREF")!=0){
					try {
						String sql = "SELECT FORMULA, DAY_ FROM PAYLINES WHERE PAYPLANREF=";
						sql = sql + record.findField("PAYDEFREF").getIntValue();
						Row row = dbase.queryTable(sql).getRows().get(0);
						String formula = row.findCell("FORMULA").getString();
						Double.valueOf(row.findCell("DAY_").getString()).doubleValue();
						if ("P1".equals(formula)){
							payLine.findField("DISCDUEDATE").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
							payLine.findField("DATE_").setValue(payLine.findField("DISCDUEDATE").getValue());
						};
					} catch (Exception ex){
						
					};
				};
				payLine.findField("CROSSTOTAL").setValue(zero);
				payLine.findField("REPORTRATE").setValue(record.findField("REPORTRATE").getValue());
				payLine.findField("TRCURR").setValue(record.findField("TRCURR").getValue());
				payLine.findField("TRRATE").setValue(record.findField("TRRATE").getValue());
				payLine.findField("TRNET").setValue(record.findField("TRNET").getValue());
				payLine.findField("TOTAL").setValue(record.findField("TRNET").getValue());
				payLine.findField("PAYTRCURR").setValue(record.findField("TRCURR").getValue());
				payLine.findField("PAYTRRATE").setValue(record.findField("TRRATE").getValue());
				payLine.findField("PAYTRNET").setValue(record.findField("TRNET").getValue());
				// A zero TRRATE clears the currency and currency-net fields on the payment while
				// TOTAL stays as set.
				if (StringUtils.getDouble(record, "TRRATE")==0.0){
					payLine.findField("TRCURR").setValue(zero);
					payLine.findField("TRNET").setValue(0.0);
					payLine.findField("PAYTRCURR").setValue(zero);
					payLine.findField("PAYTRNET").setValue(0.0);
				};
				
				int invoiceRef;
				// The header is saved first because its ref is needed by every dependent row.
				if (record.findField("RECORDSTATUS").getIntValue().equals(zero)){
					invoiceRef = dbase.saveRecord(database, DocType.INVOICE.toString(), this.record.getFields());
				} else {
					invoiceRef = dbase.saveRecord(database, DocType.INVOICE.toString(), this.record.getFields(), this.record.findField("LOGICALREF").getIntValue());
				};
				
				// Links are written only for new invoices; loaded children already carry the
				// INVOICEREF, SOURCEFREF and FICHEREF that loadById found them by.
				if ((record.findField("RECORDSTATUS").getIntValue().equals(zero)) && (invoiceRef != -1)){
					fiche.findField("INVOICEREF").setValue(invoiceRef);
					clLine.findField("SOURCEFREF").setValue(invoiceRef);
					payLine.findField("FICHEREF").setValue(invoiceRef);
				};
				// Each later ref starts at 0 and is saved only if all earlier saves succeeded; a
				// skipped save keeps 0, and the final check still fails on the earlier -1.
				int stFicheRef = 0;
				if (invoiceRef!=-1){
					if (fiche.findField("RECORDSTATUS").getIntValue().equals(zero)){
						stFicheRef = dbase.saveRecord(database, DocType.STFICHE.toString(), fiche.getFields());
					} else {
						stFicheRef = dbase.saveRecord(database, DocType.STFICHE.toString(), fiche.getFields(), fiche.findField("LOGICALREF").getIntValue());
					};
				};
				int clRef = 0;
				if ((invoiceRef!=-1) && (stFicheRef!=-1)){
					if (clLine.findField("RECORDSTATUS").getIntValue().equals(zero)){
						clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), clLine.getFields());
					} else {
						clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), clLine.getFields(), clLine.findField("LOGICALREF").getIntValue());
					};
				};
				int payRef = 0;
				if ((invoiceRef!=-1) && (stFicheRef!=-1) && (clRef!=-1)){
					if (payLine.findField("RECORDSTATUS").getIntValue().equals(zero)){
						payRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), payLine.getFields());
					} else {
						payRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), payLine.getFields(), payLine.findField("LOGICALREF").getIntValue());
					};
				};
				int stLineRef = 0;
				if ((invoiceRef!=-1) && (stFicheRef!=-1) && (clRef!=-1) && (payRef!=-1)){
					// Every stock line is numbered and linked to the new fiche and invoice, and
					// both dates and parties are copied from the header.
					Record[] lines = ((LineSet)record.findField(DocType.STLINE.toString()).getChildren()).getItems();
					// counter1 numbers all lines in list order; invoiceLineNo counts only lines
					// that keep a nonzero INVOICEREF.
					int counter1 = 0;
					int last = 0;
					int invoiceLineNo = 0;
					for (Record i : lines){
						i.findField("TRCODE").setValue(ioCodeInt);
						i.findField("IOCODE").setValue((int)fields.rows);
						i.findField("STFICHEREF").setValue(stFicheRef);
						i.findField("INVOICEREF").setValue(invoiceRef);
						i.findField("SOURCEINDEX").setValue(record.findField("SOURCEINDEX").getValue());
						i.findField("CLIENTREF").setValue(record.findField("CLIENTREF").getValue());
						i.findField("DATE_").setValue(record.findField("DATE_").getValue());
						
						i.findField("STFICHELNNO").setValue(++counter1);
						i.findField("INVOICELNNO").setValue(i.findField("STFICHELNNO").getIntValue());
						i.findField("BILLED").setValue(one);
						i.findField("MONTH_").setValue(calendar.get(Calendar.MONTH) + 1);
						i.findField("YEAR_").setValue(calendar.get(Calendar.YEAR));
						
						// A line discount that is not document-wide takes the ref of the latest
						// saved goods line as its parent.
						if ((i.findField("LINETYPE").getIntValue().intValue()==2) && (StringUtils.getInt(i, "GLOBTRANS")==0)){
							i.findField("PARENTLNREF").setValue(last);
						};
						
						if (StringUtils.getInt(i, "LINETYPE")==5){
							if (StringUtils.getInt(i, "AMOUNT")<0){
								i.findField("TOTAL").setValue(i.findField("TOTAL").getDoubleValue()*(-1.0));											
							};
							if (StringUtils.getInt(i, "VATMATRAH")<0){
								i.findField("VATMATRAH").setValue(0.0);														
							};
							if (StringUtils.getInt(i, "LINENET")<0){
								i.findField("LINENET").setValue(i.findField("LINENET").getDoubleValue() * (-1.0));
							};
						};								
						i.findField("RETCOSTTYPE").setValue((int)fields.extraFlag);
						
						// Document-wide discount lines lose their invoice link and number here, so
						// they do not advance invoiceLineNo; the second loop below numbers them.
						if ((i.findField("LINETYPE").getIntValue().intValue()==2) && (StringUtils.getInt(i, "GLOBTRANS")==1)){
							i.findField("INVOICEREF").setValue(zero);
							i.findField("INVOICELNNO").setValue(zero);
						};
						
						// Counts the lines that stay linked to the invoice; the second loop
						// continues from this count.
						if (StringUtils.getInt(i, "INVOICEREF")!=0){
							invoiceLineNo++;
						};
						// New lines that the filter selects are inserted once, by the loop after this one.
						if (i.findField("RECORDSTATUS").getIntValue().equals(zero) && new GlobalTransFilter().test(i)){
							continue;
						};
						
						// Insert for new lines, update by LOGICALREF for loaded ones.
						if (i.findField("RECORDSTATUS").getIntValue().equals(zero)){
							stLineRef = dbase.saveRecord(database, DocType.STLINE.toString(), i.getFields());
						} else {
							stLineRef = dbase.saveRecord(database, DocType.STLINE.toString(), i.getFields(), i.findField("LOGICALREF").getIntValue());
						};
						// A failed line save leaves the loop and blocks the second loop and the
						// commit.
						if (stLineRef==-1){
							break;
						};
						if (StringUtils.getInt(i, "LINETYPE")==0){
							last = stLineRef;
						};
						// Each serial attached to the line is assembled in the header-level
						// SLTRANS set and then saved.
						Record[] subLines = ((LineSet)i.findField(DocType.SLTRANS.toString()).getChildren()).getItems();
						for (Record j : subLines){
							LineSet serials = (LineSet)record.findField("SLTRANS").getChildren();
							serials.addItem();
							double amount = j.findField("AMOUNT").getDoubleValue();
							try {
								// For these TRCODEs the serial's data comes from the in-memory
								// serial itself. For all others it comes from a matching SERILOTN
								// row with STATE 0.
								if ((ioCodeInt==6) || (ioCodeInt==7) || (ioCodeInt==8) || (ioCodeInt==12) || (ioCodeInt==51) || (ioCodeInt==25)){								
									Record serial = serials.getItem(0);
									serial.findField("STFICHEREF").setValue(stFicheRef);
									serial.findField("STTRANSREF").setValue(stLineRef);
									serial.findField("INTRANSREF").setValue(j.findField("INTRANSREF").getValue());
									serial.findField("INSLTRANSREF").setValue(j.findField("INSLTRANSREF").getValue());
									serial.findField("INSLAMOUNT").setValue(amount);										
									serial.findField("LINENR").setValue(i.findField("STFICHELNNO").getIntValue().intValue());
									serial.findField("ITEMREF").setValue(j.findField("ITEMREF").getValue());
									serial.findField("DATE_").setValue(record.findField("DATE_").getValue());										
									serial.findField("IOCODE").setValue(i.findField("IOCODE").getIntValue().intValue());
									serial.findField("INVENNO").setValue(((Integer)record.findField("SOURCEINDEX").getValue()).intValue());										
									serial.findField("FICHETYPE").setValue(((Integer)record.findField("TRCODE").getValue()).intValue());										
									serial.findField("SLTYPE").setValue(((Integer)j.findField("SLTYPE").getValue()).intValue());
									serial.findField("SLREF").setValue(j.findField("SLREF").getValue());
									serial.findField("LOCREF").setValue(zero);										
									serial.findField("MAINAMOUNT").setValue(amount);
									serial.findField("UOMREF").setValue(i.findField("UOMREF").getIntValue());
									serial.findField("AMOUNT").setValue(amount);										
									serial.findField("UINFO1").setValue(i.findField("UINFO1").getDoubleValue());
									serial.findField("UINFO2").setValue(i.findField("UINFO2").getDoubleValue());										
									serial.findField("EXPDATE").setValue(record.findField("DATE_").getValue());										
									serial.findField("OUTCOST").setValue(j.findField("OUTCOST").getValue());
									if (((Integer)j.findField("SLTYPE").getValue()).intValue()==2){
										database.execSQL("UPDATE " + DocType.SERILOTN + " SET STATE=2 WHERE LOGICALREF=" + j.findField("SLREF").getIntValue());
									};
								} else {
									// SERILOTN is matched on SLTYPE, on its LOGICALREF equal to
									// SLREF, and on ITEMREF equal to the line's STOCKREF.
									String sql = "SELECT * FROM SERILOTN WHERE (SLTYPE = ";
									sql = sql + j.findField("SLTYPE").getIntValue();
									sql = sql + ") AND (STATE = 0) AND (LOGICALREF=";
									sql = sql + j.findField("SLREF").getIntValue();
									sql = sql + ") AND (ITEMREF =";
									sql = sql + i.findField("STOCKREF").getIntValue()+")";
									
									// Taking element 0 of an empty result throws a non-SQL
									// exception, which is logged below and skips this serial.
									Row row = dbase.queryTable(sql).getRows().get(0);
									Record serial = serials.getItem(0);
									serial.findField("STFICHEREF").setValue(stFicheRef);
									serial.findField("STTRANSREF").setValue(stLineRef);
									serial.findField("INTRANSREF").setValue(zero);
									serial.findField("INSLTRANSREF").setValue(zero);
									serial.findField("INSLAMOUNT").setValue(zero);										
									serial.findField("LINENR").setValue(i.findField("STFICHELNNO").getIntValue());
									serial.findField("ITEMREF").setValue(row.findCell("ITEMREF").getValue());
									serial.findField("DATE_").setValue(record.findField("DATE_").getValue());										
									serial.findField("IOCODE").setValue(i.findField("IOCODE").getIntValue().intValue());
									serial.findField("INVENNO").setValue(record.findField("SOURCEINDEX").getValue());										
									serial.findField("FICHETYPE").setValue(record.findField("TRCODE").getValue());										
									serial.findField("SLTYPE").setValue(((Integer)row.findCell("SLTYPE").getValue()).intValue());
									serial.findField("SLREF").setValue(row.findCell("LOGICALREF").getValue());
									serial.findField("LOCREF").setValue(zero);										
									serial.findField("MAINAMOUNT").setValue(amount);
									serial.findField("UOMREF").setValue(i.findField("UOMREF").getIntValue());
									serial.findField("AMOUNT").setValue(amount);										
									serial.findField("UINFO1").setValue(i.findField("UINFO1").getDoubleValue());
									serial.findField("UINFO2").setValue(i.findField("UINFO2").getDoubleValue());										
									serial.findField("EXPDATE").setValue(record.findField("DATE_").getValue());										
									serial.findField("OUTCOST").setValue(i.findField("PRICE").getValue());
									if (((Integer)row.findCell("SLTYPE").getValue()).intValue()==2){
										database.execSQL("UPDATE " + DocType.SERILOTN + " SET STATE=1 WHERE LOGICALREF=" + row.findCell("LOGICALREF").getInt());
									};
								};
								// Unlike the stock branch, the serial's own RECORDSTATUS chooses
								// insert or update, and either result of -1 fails the save.
								if (j.findField("RECORDSTATUS").getIntValue().equals(zero)){
									if (dbase.saveRecord(database, DocType.SLTRANS.toString(), serials.getItem(0).getFields())==-1){
										stLineRef = -1;
										break;
									};
								} else {
									if (dbase.saveRecord(database, DocType.SLTRANS.toString(), serials.getItem(0).getFields(), j.findField("LOGICALREF").getIntValue())==-1){
										stLineRef = -1;
										break;
									};
								};
							} catch(SQLException e){
								// SQL errors fail the whole save; other exceptions only drop the
								// current serial.
								stLineRef = -1;
								break;
							} catch(Exception e){
								// Logs with a fixed tag and moves on to the next serial.
								Log.e("aa", e.getMessage() + " <---");
							};
						};
						// The serial loop's break only leaves that loop, so this check ends the
						// line loop too.
						if (stLineRef==-1){
							break;
						};
					};
					// Runs only when every regular line and serial saved.
					if (stLineRef!=-1){
						// lines the filter selects are saved without a stock fiche
						int trCode = ioCodeInt;
						// Document-wide lines continue both counters. Example: with three regular
						// lines and two linked ones, the first two get STFICHELNNO 4 and 5 and
						// INVOICELNNO 3 and 4. The first saved line gets the document TRCODE, and
						// later ones get 0.
						for (Record i : PrintHelper.filterArray(((LineSet)record.findField(DocType.STLINE.toString()).getChildren()).getItems(), new GlobalTransFilter())){
							invoiceLineNo++;
							i.findField("TRCODE").setValue(trCode);
							i.findField("FTIME").setValue(zero);
							i.findField("IOCODE").setValue(zero);
							i.findField("STFICHEREF").setValue(zero);
							i.findField("STFICHELNNO").setValue(++counter1);
							i.findField("INVOICEREF").setValue(invoiceRef);
							i.findField("INVOICELNNO").setValue(invoiceLineNo);
							if (i.findField("RECORDSTATUS").getIntValue().equals(zero)){
								stLineRef = dbase.saveRecord(database, DocType.STLINE.toString(), i.getFields());
							} else {
								stLineRef = dbase.saveRecord(database, DocType.STLINE.toString(), i.getFields(), i.findField("LOGICALREF").getIntValue());
							};
							if (stLineRef==-1){
								break;
							};
							// After the first successful save, the remaining document-wide lines
							// are saved with TRCODE 0.
							trCode = 0;
						};
					};
				};
				// All five refs must differ from -1; the invoice's own ref then becomes
				// LOGICALREF.
				if ((invoiceRef!=-1) && (stFicheRef!=-1) && (clRef!=-1) && (payRef!=-1) && (stLineRef!=-1)){
					record.findField("LOGICALREF").setValue(invoiceRef);
					database.setTransactionSuccessful();
					database.endTransaction();
				} else {
					// LOGICALREF -1 tells the caller the invoice and all its children were rolled
					// back.
					record.findField("LOGICALREF").setValue(unique);
					database.endTransaction();
					message = "";
				}; 
			};
		};
		
		// Orders save the ORFICHE header, optional client and payment rows, and the order lines;
		// no balance tables are touched.
		if ((this.docType == PrintJob.doSalesOrderSlip) || (this.docType==PrintJob.doPurchOrderSlip)){
			// The ordinals checked here differ from the other branches; only the order-line flag
			// gates the save.
			boolean hasOrderLines = false, hasClLines = false, hasPayLines = false, hasArchiveLines = false;
			for (Item item : getRecord().getDefaultFields()){
				switch(DocType.valueOf(item.getName()).ordinal()){
					case 4:
						hasClLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 6:
						hasPayLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 15:
						hasArchiveLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 8: {
						int count = ((LineSet)item.getChildren()).getItems().length;
						break;
					}
					case 9:
						hasOrderLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
				};
			};
			// Nothing is written unless order lines exist.
			if (hasOrderLines){
				Table clTable = this.record.findField("CLFLINE").getChildren();
				if (!hasClLines){
					((LineSet)clTable).addItem();
				};
				Table payTable = this.record.findField("PAYTRANS").getChildren();
				if (!hasPayLines){
					((LineSet)payTable).addItem();
				};
				Table archiveTable = this.record.findField("EARCHIVEDET").getChildren();
				if (!hasArchiveLines){
					((LineSet)archiveTable).addItem();
				};
				int ioCodeInt = this.record.findField("TRCODE").getIntValue();
				recalculateTotals();
				
				Database dbase = Session.database;
				SQLiteDatabase database = dbase.getDatabase();
				
				// Deleting removed lines inside the transaction means a failed save also restores
				// them.
				database.beginTransaction();
				
				// Removed rows (getRemoved, which getItems no longer returns) that ActiveRecordFilter
				// selects are deleted by LOGICALREF inside the transaction before the header is
				// saved.
				for (Record line : PrintHelper.filterAll(((LineSet)this.record.findField("ORFLINE").getChildren()).getRemoved(), new ActiveRecordFilter())){
					// Rows are matched by the LOGICALREF they were loaded with.
					database.delete("ORFLINE", "LOGICALREF=?", new String[]{StringUtils.getString(line, "LOGICALREF")});
				};
				
				record.findField("CAPIBLOCK_CREATEDBY").setValue(one);				
				record.findField("CAPIBLOCK_CREADEDDATE").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				StringUtils.setCalendarField(calendar, Calendar.HOUR_OF_DAY, record.findField("CAPIBLOCK_CREATEDHOUR"));
				StringUtils.setCalendarField(calendar, Calendar.MINUTE, record.findField("CAPIBLOCK_CREATEDMIN"));
				StringUtils.setCalendarField(calendar, Calendar.SECOND, record.findField("CAPIBLOCK_CREATEDSEC"));
				if ("".equals(record.findField("GUID").getStringValue())){
					record.findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());										
				};
				// A zero TRNET falls back to the freshly recalculated NETTOTAL.
				if (StringUtils.getDouble(record, "TRNET")==0.0){
					record.findField("TRNET").setValue(record.findField("NETTOTAL").getDoubleValue());
				};
				
				// New orders are inserted; loaded ones are updated by LOGICALREF.
				int soFicheRef;
				if (record.findField("RECORDSTATUS").getIntValue().equals(zero)){
					soFicheRef = dbase.saveRecord(database, DocType.ORFICHE.toString(), record.getFields());
				} else {
					soFicheRef = dbase.saveRecord(database, DocType.ORFICHE.toString(), record.getFields(), record.findField("LOGICALREF").getIntValue());
				};
				
				int clRef = 0;
				int payRef = 0;
				// Without WITHPAYTRANS 1, clRef and payRef stay 0 and still pass the final check.
				if (StringUtils.getInt(record, "WITHPAYTRANS")==1){
					LineSet mainTable = (LineSet)clTable;
					Record clLine = mainTable.getItem(0);
					clLine.findField("CLIENTREF").setValue(record.findField("CLIENTREF").getValue());
					clLine.findField("MODULENR").setValue(3);
					// TRCODE is built as text by prefixing "8" to the document TRCODE and then
					// parsed. Example: TRCODE 1 becomes 81, and 2 becomes 82.
					clLine.findField("TRCODE").setValue(Integer.valueOf("8" + ioCodeInt));
					// SIGN is 1 only for TRCODE 2.
					clLine.findField("SIGN").setValue(ioCodeInt==2 ? 1 : 0);
					clLine.findField("LINENR").setValue(zero);
					clLine.findField("DATE_").setValue(record.findField("DATE_").getValue());
					clLine.findField("TRANNO").setValue(record.findField("FICHENO").getValue());
					clLine.findField("AMOUNT").setValue(record.findField("NETTOTAL").getValue());
					clLine.findField("CLACCREF").setValue(zero);
					clLine.findField("CASHACCOUNTREF").setValue(zero);
					clLine.findField("PAYDEFREF").setValue(zero);
					clLine.findField("BANKACCREF").setValue(zero);
					clLine.findField("MONTH_").setValue(calendar.get(Calendar.MONTH) + 1);
					clLine.findField("YEAR_").setValue(calendar.get(Calendar.YEAR));
					clLine.findField("BRANCH").setValue(record.findField("BRANCH").getValue());
					clLine.findField("DEPARTMENT").setValue(record.findField("DEPARTMENT").getValue());
					clLine.findField("FTIME").setValue(record.findField("TIME_").getValue());
					clLine.findField("CAPIBLOCK_CREATEDBY").setValue(record.findField("CAPIBLOCK_CREATEDBY").getValue());
					clLine.findField("CAPIBLOCK_CREADEDDATE").setValue(record.findField("CAPIBLOCK_CREADEDDATE").getValue());
					clLine.findField("CAPIBLOCK_CREATEDHOUR").setValue(record.findField("CAPIBLOCK_CREATEDHOUR").getValue());
					clLine.findField("CAPIBLOCK_CREATEDMIN").setValue(record.findField("CAPIBLOCK_CREATEDMIN").getValue());
					clLine.findField("CAPIBLOCK_CREATEDSEC").setValue(record.findField("CAPIBLOCK_CREATEDSEC").getValue());
					clLine.findField("REPORTRATE").setValue(record.findField("REPORTRATE").getValue());
					clLine.findField("REPORTNET").setValue(record.findField("REPORTNET").getValue());
					clLine.findField("TRCURR").setValue(record.findField("TRCURR").getValue());
					clLine.findField("TRRATE").setValue(record.findField("TRRATE").getValue());
					clLine.findField("TRNET").setValue(record.findField("TRNET").getValue());
					clLine.findField("SALESMANREF").setValue(record.findField("SALESMANREF").getValue());
					clLine.findField("SOURCEFREF").setValue(soFicheRef);
					
					LineSet payLines1 = (LineSet)payTable;
					Record payLine = payLines1.getItem(0);
					payLine.findField("TOTAL").setValue(record.findField("NETTOTAL").getValue());
					payLine.findField("CARDREF").setValue(record.findField("CLIENTREF").getValue());
					payLine.findField("MODULENR").setValue(3);
					payLine.findField("SIGN").setValue(ioCodeInt==2 ? 1 : 0);
					payLine.findField("TRCODE").setValue(record.findField("TRCODE").getValue());
					payLine.findField("CROSSREF").setValue(zero);
					payLine.findField("PAYNO").setValue(one);
					payLine.findField("BANKACCREF").setValue(zero);
					payLine.findField("PAYMENTTYPE").setValue(zero);
					payLine.findField("DATE_").setValue(record.findField("DATE_").getValue());
					payLine.findField("PROCDATE").setValue(record.findField("DATE_").getValue());
					payLine.findField("DISCDUEDATE").setValue(record.findField("DATE_").getValue());
					payLine.findField("FICHEREF").setValue(soFicheRef);
					
					// Both rows are saved only after the header succeeded; the payment is saved
					// even if the client line returned -1, and the final check still blocks the
					// commit.
					if (soFicheRef!=-1){
						if (clLine.findField("RECORDSTATUS").getIntValue().equals(zero)){
							clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), clLine.getFields());
						} else {
							clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), clLine.getFields(), clLine.findField("LOGICALREF").getIntValue());
						};
						if (payLine.findField("RECORDSTATUS").getIntValue().equals(zero)){
							payRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), payLine.getFields());
						} else {
							payRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), payLine.getFields(), payLine.findField("LOGICALREF").getIntValue());
						};
					};
				};
				// Starts at 0, so an empty line set cannot fail the final check.
				int stLineRef = 0;
				if (soFicheRef!=-1){
					// Each line copies the header's people, status, branch, source, dates and
					// payment flag before it is saved.
					Record[] lines = ((LineSet)record.findField(DocType.ORFLINE.toString()).getChildren()).getItems();
					int last = 0;
					// LINENO_ is renumbered from 1 in list order on every save; loadById sorts by
					// it.
					int lineNo = 0;
					for (Record i : lines){
						i.findField("SALESMANREF").setValue(record.findField("SALESMANREF").getValue());
						i.findField("STATUS").setValue(record.findField("STATUS").getValue());
						i.findField("TRCODE").setValue(ioCodeInt);
						i.findField("ORDFICHEREF").setValue(soFicheRef);
						i.findField("BRANCH").setValue(record.findField("BRANCH").getValue());
						i.findField("SOURCEINDEX").setValue(record.findField("SOURCEINDEX").getValue());
						i.findField("WITHPAYTRANS").setValue(record.findField("WITHPAYTRANS").getValue());
						i.findField("CLIENTREF").setValue(record.findField("CLIENTREF").getValue());
						i.findField("DATE_").setValue(record.findField("DATE_").getValue());
						i.findField("TIME_").setValue(record.findField("TIME_").getValue());
						// A line discount that is not document-wide takes the ref of the last
						// saved LINETYPE 0 line.
						if ((i.findField("LINETYPE").getIntValue().intValue()==2) && (StringUtils.getInt(i, "GLOBTRANS")==0)){
							i.findField("PARENTLNREF").setValue(last);
						};
						i.findField("LINENO_").setValue(++lineNo);
						if (i.findField("RECORDSTATUS").getIntValue().equals(zero)){
							stLineRef = dbase.saveRecord(database, DocType.ORFLINE.toString(), i.getFields());
						} else {
							stLineRef = dbase.saveRecord(database, DocType.ORFLINE.toString(), i.getFields(), i.findField("LOGICALREF").getIntValue());
						};
						if (StringUtils.getInt(i, "LINETYPE")==0){
							last = stLineRef;
						};
						if (stLineRef == -1 ){
							break;
						};
					};
				};
				
				// All four refs must differ from -1 before the order commits.
				if ((soFicheRef != -1) && (stLineRef != -1 ) && (clRef != -1) && (payRef != -1)){
					record.findField("LOGICALREF").setValue(soFicheRef);	
					database.setTransactionSuccessful();
					database.endTransaction();
				} else {
					record.findField("LOGICALREF").setValue(unique);
					database.endTransaction();
					message = "";
				};
			};
		};
		
		// Cheque and note rolls save a CSROLL header, one client line, and per card a CSCARD row,
		// a CSTRANS row and a PAYTRANS row.
		if (docType==PrintJob.doCQPnRoll){
			boolean hasCardLines = false, hasClLines = false, hasPayLines = false;
			for (Item item : getRecord().getDefaultFields()){
				switch(DocType.valueOf(item.getName()).ordinal()){
					case 4:
						hasClLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 6:
						hasPayLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 11: {
						int count = ((LineSet)item.getChildren()).getItems().length;
						break;
					}
					case 12:
						hasCardLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
				};
			};
			// Nothing is written unless card lines exist.
			if (hasCardLines){
				Table clTable = this.record.findField("CLFLINE").getChildren();
				if (!hasClLines){
					((LineSet)clTable).addItem();
				};
				// Read through StringUtils here instead of getIntValue; it drives the signs and
				// the prefixed TRCODE below.
				int ioCodeInt = StringUtils.getInt(record, "TRCODE");
				
				Database dbase = Session.database;
				SQLiteDatabase database = dbase.getDatabase();
				
				// Card deletions and the balance change run inside the transaction, so a failed
				// save undoes them.
				database.beginTransaction();
				
				// Each removed card (getRemoved) that ActiveLineFilter selects is deleted inside the
				// transaction, together with its CSTRANS row (found through CsRollFilter) and that
				// row's PAYTRANS row (found through FicheLineFilter).
				for (Record f : PrintHelper.filterAll(((LineSet)record.findField("CSCARD").getChildren()).getRemoved(), new ActiveLineFilter())){
					Record c = PrintHelper.findFirstInArray(((LineSet)getRecord().findField("CSTRANS").getChildren()).getItems(), new CsRollFilter(f));
					Record p = PrintHelper.findFirstInArray(((LineSet)getRecord().findField("PAYTRANS").getChildren()).getItems(), new FicheLineFilter(c));
					database.delete("CSTRANS", "LOGICALREF=?", new String[]{StringUtils.getString(c, "LOGICALREF")});
					database.delete("PAYTRANS", "LOGICALREF=?", new String[]{StringUtils.getString(p, "LOGICALREF")});
					database.delete("CSCARD", "LOGICALREF=?", new String[]{StringUtils.getString(f, "LOGICALREF")});
				};
				// The roll total is the sum of the card amounts. Example: cards of 250 and 100
				// give TOTAL and TRNET 350, with TRRATE forced to 1.
				double total = 0.0;
				Record[] cardItems = ((LineSet)record.findField("CSCARD").getChildren()).items;
				for (Record line : cardItems){
					total = line.findField("AMOUNT").getDoubleValue() + total;
				};
				record.findField("TOTAL").setValue(total);
				record.findField("TRNET").setValue(total);
				record.findField("TRRATE").setValue(one);
				// Runs before the header save so that a loaded roll's stored TOTAL and BRANCH can
				// still be read; the sign is 1 only for TRCODE 1 or 2.
				ClientBalanceUpdater u = new ClientBalanceUpdater();
				u.update(record.findField("CARDREF").getIntValue(), record.findField("TOTAL").getDoubleValue(), this.record.findField("BRANCH").getIntValue().shortValue(), database, ((ioCodeInt!=1) && (ioCodeInt!=2)) ? (byte)0 : (byte)1);				
				
				record.findField("CARDMD").setValue(five);
				record.findField("GENEXCTYP").setValue(one);
				// DOCCNT is the number of cards in the set.
				record.findField("DOCCNT").setValue(((LineSet)this.record.findField(DocType.CSCARD.toString()).getChildren()).getRowCount());
				
				record.findField("CAPIBLOCK_CREATEDBY").setValue(one);				
				record.findField("CAPIBLOCK_CREADEDDATE").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				StringUtils.setCalendarField(calendar, Calendar.HOUR_OF_DAY, record.findField("CAPIBLOCK_CREATEDHOUR"));
				StringUtils.setCalendarField(calendar, Calendar.MINUTE, record.findField("CAPIBLOCK_CREATEDMIN"));
				StringUtils.setCalendarField(calendar, Calendar.SECOND, record.findField("CAPIBLOCK_CREATEDSEC"));
				if ("".equals(record.findField("GUID").getStringValue())){
					record.findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());										
				};
				Record clLine = ((LineSet)clTable).getItem(0);
				clLine.findField("CLIENTREF").setValue(record.findField("CARDREF").getValue());
				clLine.findField("MODULENR").setValue(6);
				// TRCODE is the text "6" followed by the document TRCODE, parsed back to a number.
				// Example: 1 becomes 61, and 2 becomes 62.
				clLine.findField("TRCODE").setValue(Integer.valueOf("6" + ioCodeInt));
				// The client line SIGN is 1 only for TRCODE 1 or 2, the same rule as the balance
				// update.
				clLine.findField("SIGN").setValue(((ioCodeInt!=1) && (ioCodeInt!=2)) ? 0 : 1);
				clLine.findField("LINENR").setValue(zero);
				clLine.findField("DATE_").setValue(record.findField("DATE_").getValue());
				clLine.findField("TRANNO").setValue(record.findField("ROLLNO").getValue());
				clLine.findField("AMOUNT").setValue(record.findField("TRNET").getValue());
				clLine.findField("TRNET").setValue(record.findField("TRNET").getValue());
				clLine.findField("TRRATE").setValue(record.findField("TRRATE").getValue());
				clLine.findField("REPORTRATE").setValue(record.findField("REPORTRATE").getValue());
				clLine.findField("REPORTNET").setValue(record.findField("REPORTNET").getValue());					
				clLine.findField("CLACCREF").setValue(zero);
				clLine.findField("CASHACCOUNTREF").setValue(zero);
				clLine.findField("PAYDEFREF").setValue(zero);
				clLine.findField("BANKACCREF").setValue(zero);
				clLine.findField("MONTH_").setValue(calendar.get(Calendar.MONTH) + 1);
				clLine.findField("YEAR_").setValue(calendar.get(Calendar.YEAR));
				clLine.findField("BRANCH").setValue(record.findField("BRANCH").getValue());
				clLine.findField("DEPARTMENT").setValue(record.findField("DEPARTMENT").getValue());
				clLine.findField("SALESMANREF").setValue(record.findField("SALESMANREF").getValue());
				clLine.findField("AFFECTRISK").setValue(record.findField("AFFECTRISK").getValue());
				clLine.findField("CAPIBLOCK_CREATEDBY").setValue(record.findField("CAPIBLOCK_CREATEDBY").getValue());
				clLine.findField("CAPIBLOCK_CREADEDDATE").setValue(record.findField("CAPIBLOCK_CREADEDDATE").getValue());
				clLine.findField("CAPIBLOCK_CREATEDHOUR").setValue(record.findField("CAPIBLOCK_CREATEDHOUR").getValue());
				clLine.findField("CAPIBLOCK_CREATEDMIN").setValue(record.findField("CAPIBLOCK_CREATEDMIN").getValue());
				clLine.findField("CAPIBLOCK_CREATEDSEC").setValue(record.findField("CAPIBLOCK_CREATEDSEC").getValue());
				
				// The roll header is saved before the client line, which needs its ref as
				// SOURCEFREF.
				int csRollRef;
				if (record.findField("RECORDSTATUS").getIntValue().equals(zero)){
					csRollRef = dbase.saveRecord(database, DocType.CSROLL.toString(), record.getFields());
				} else {
					csRollRef = dbase.saveRecord(database, DocType.CSROLL.toString(), record.getFields(), record.findField("LOGICALREF").getIntValue());
				};
				// SOURCEFREF is refreshed whenever the header save succeeds, for new and loaded
				// rolls alike.
				if (csRollRef != -1){
					clLine.findField("SOURCEFREF").setValue(csRollRef);
				};
				int clRef = 0;
				if (csRollRef!=-1){
					if (clLine.findField("RECORDSTATUS").getIntValue().equals(zero)){
						clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), clLine.getFields());
					} else {
						clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), clLine.getFields(), clLine.findField("LOGICALREF").getIntValue());
					};
				};
				
				int stRef = 0;
				int stLineRef = 0;
				int stPayRef = 0;
				// Cards are saved in list order; a card failure stops the loop before its
				// transaction and payment rows.
				if ((csRollRef!=-1) && (clRef!=-1)){
					Record[] lines = ((LineSet)record.findField(DocType.CSCARD.toString()).getChildren()).getItems();
					int lineNo = 0;
					for (Record i : lines){
						i.findField("DOC").setValue(record.findField("TRCODE").getValue());
						i.findField("CURRSTAT").setValue(one);
						i.findField("SALESMANREF").setValue(record.findField("SALESMANREF").getValue());
						i.findField("CAPIBLOCK_CREATEDBY").setValue(record.findField("CAPIBLOCK_CREATEDBY").getValue());
						i.findField("CAPIBLOCK_CREADEDDATE").setValue(record.findField("CAPIBLOCK_CREADEDDATE").getValue());
						i.findField("CAPIBLOCK_CREATEDHOUR").setValue(record.findField("CAPIBLOCK_CREATEDHOUR").getValue());
						i.findField("CAPIBLOCK_CREATEDMIN").setValue(record.findField("CAPIBLOCK_CREATEDMIN").getValue());
						i.findField("CAPIBLOCK_CREATEDSEC").setValue(record.findField("CAPIBLOCK_CREATEDSEC").getValue());
						i.findField("BRANCH").setValue(record.findField("BRANCH").getValue());
						try {
							// An empty OWING is filled with the client's trimmed DEFINITION_; a
							// missing client leaves OWING as it was.
							String sql = "SELECT DEFINITION_ FROM CLCARD WHERE LOGICALREF=";
							sql = sql + record.findField("CARDREF").getIntValue();
							Row row = dbase.queryTable(sql).getRows().get(0);
							if (i.findField("OWING").getStringValue().length()==0){
								i.findField("OWING").setValue(row.findCell("DEFINITION_").getString().trim());
							};
						} catch (Exception ex){
							
						};
						if (i.findField("RECORDSTATUS").getIntValue().equals(zero)){
							stRef = dbase.saveRecord(database, DocType.CSCARD.toString(), i.getFields());
						} else {
							stRef = dbase.saveRecord(database, DocType.CSCARD.toString(), i.getFields(), i.findField("LOGICALREF").getIntValue());
						};
						if (stRef==-1){
							break;
						};
						// The transaction row for this card is the first one whose CSREF equals
						// the ref just returned for the card.
						Record s = PrintHelper.findFirstInArray(((LineSet)this.record.findField("CSTRANS").getChildren()).getItems(), new CsRefFilter(stRef));
						// Counts cards, giving LINENO_ 1, 2 and so on in list order.
						lineNo++;
						// A matching transaction row is always updated by its own LOGICALREF, with
						// only the line number refreshed.
						if (s!=null){
							s.findField("LINENO_").setValue(lineNo);
							stLineRef = dbase.saveRecord(database, DocType.CSTRANS.toString(), s.getFields(), s.findField("LOGICALREF").getIntValue());
						} else {
							// Otherwise a new CSTRANS row is appended, linked to the roll and to
							// the card, and inserted.
							LineSet seekLines = (LineSet)this.record.findField("CSTRANS").getChildren();
							seekLines.addItem();
							Record trans = seekLines.getItem(seekLines.getRowCount()-1);
							trans.findField("DATE_").setValue(record.findField("DATE_").getValue());
							trans.findField("ROLLREF").setValue(csRollRef);
							trans.findField("CSREF").setValue(stRef);
							trans.findField("TRCODE").setValue(record.findField("TRCODE").getValue());
							trans.findField("STATNO").setValue(one);
							trans.findField("CARDMD").setValue(record.findField("CARDMD").getValue());
							trans.findField("CARDREF").setValue(record.findField("CARDREF").getValue());
							trans.findField("STATUS").setValue(one);
							trans.findField("RECSTATUS").setValue(one);
							trans.findField("LINENO_").setValue(lineNo);
							trans.findField("AFFECTRISK").setValue(record.findField("AFFECTRISK").getValue());
							stLineRef = dbase.saveRecord(database, DocType.CSTRANS.toString(), trans.getFields());
						};
						if (stLineRef==-1){
							break;
						};
						// The payment for this card is the first PAYTRANS row whose FICHELINEREF
						// equals the transaction ref. If one exists, only its amounts are
						// refreshed from the card.
						Record p = PrintHelper.findFirstInArray(((LineSet)this.record.findField("PAYTRANS").getChildren()).getItems(), new FicheLineRefFilter(stLineRef));
						if (p!=null){
							p.findField("TOTAL").setValue(i.findField("AMOUNT").getValue());
							p.findField("TRNET").setValue(i.findField("AMOUNT").getValue());
							stPayRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), p.getFields(), p.findField("LOGICALREF").getIntValue());
						} else {
							// Otherwise a new payment is appended. It is linked to the roll and
							// the transaction, dated at the card's DUEDATE and given PAYMENTTYPE
							// 2.
							LineSet seekLines1 = (LineSet)this.record.findField("PAYTRANS").getChildren();
							seekLines1.addItem();
							Record payLine = seekLines1.getItem(seekLines1.getRowCount()-1);
							payLine.findField("FICHEREF").setValue(csRollRef);
							payLine.findField("FICHELINEREF").setValue(stLineRef);
							payLine.findField("CARDREF").setValue(record.findField("CARDREF").getValue());
							payLine.findField("MODULENR").setValue(6);
							payLine.findField("SIGN").setValue(((ioCodeInt!=1) && (ioCodeInt!=2)) ? 0 : 1);
							payLine.findField("TRCODE").setValue(record.findField("TRCODE").getValue());
							payLine.findField("CROSSREF").setValue(zero);
							payLine.findField("BANKACCREF").setValue(zero);
							payLine.findField("PAYMENTTYPE").setValue(two);
							payLine.findField("DATE_").setValue(i.findField("DUEDATE").getValue());
							payLine.findField("PROCDATE").setValue(record.findField("DATE_").getValue());
							payLine.findField("TOTAL").setValue(i.findField("AMOUNT").getValue());
							payLine.findField("TRNET").setValue(i.findField("AMOUNT").getValue());
							payLine.findField("TRRATE").setValue(i.findField("TRRATE").getValue());
							payLine.findField("REPORTRATE").setValue(i.findField("REPORTRATE").getValue());
							payLine.findField("CROSSTOTAL").setValue(zero);
							stPayRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), payLine.getFields());
						};
						if (stPayRef==-1){
							break;
						};
					};
				};
				// All five refs must differ from -1 before the roll commits.
				if ((csRollRef!=-1) && (clRef!=-1) && (stPayRef!=-1) && (stRef!=-1) && (stLineRef!=-1)){
					record.findField("LOGICALREF").setValue(csRollRef);
					database.setTransactionSuccessful();
					database.endTransaction();
				} else {
					record.findField("LOGICALREF").setValue(unique);
					database.endTransaction();
					message = "";
				}; 
			};			
		};
		
		// Vouchers run whether or not lines exist: one PAYTRANS row is always appended, and a
		// CLFLINE row only when there is none.
		if (docType==PrintJob.doARAPVoucher){
			boolean hasClLines = false;
			for (Item item : getRecord().getDefaultFields()){
				switch(DocType.valueOf(item.getName()).ordinal()){
					case 4:
						hasClLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 11: {
						int count = ((LineSet)item.getChildren()).getItems().length;
						break;
					}
				};
			};
			// Client lines and payment rows are paired by index below, so the payment set must
			// hold at least as many rows as the client set.
			Table clTable = this.record.findField("CLFLINE").getChildren();
			if (!hasClLines){
				((LineSet)clTable).addItem();
			};
			// The appended payment row is added on every save, including saves of a loaded
			// voucher.
			Table payTable = this.record.findField("PAYTRANS").getChildren();
			((LineSet)payTable).addItem();
			int ioCodeInt = StringUtils.getInt(record, "TRCODE");
			
			Database dbase = Session.database;
			SQLiteDatabase database = dbase.getDatabase();
			
			database.beginTransaction();
			
			boolean arap = false;
			// TRCODE 1, 4, 70 and 73 select the credit side, with sign 1 and the CREDIT amount;
			// every other code uses DEBIT with sign 0.
			if ((ioCodeInt==1) || (ioCodeInt==4) || (ioCodeInt==70) || (ioCodeInt==73)){
				arap = true;
			};
			
			// Runs before the header save, so a loaded voucher's stored CREDIT or DEBIT, chosen by
			// the same sign, is what gets reversed.
			ClientBalanceUpdater u = new ClientBalanceUpdater();
			u.update(record.findField("CLCARDREF").getIntValue(), arap?record.findField("CREDIT").getDoubleValue():record.findField("DEBIT").getDoubleValue(), this.record.findField("BRANCH").getIntValue().shortValue(), database, (byte)(arap?1:0));
			
			record.findField("GENEXCTYP").setValue(one);
			record.findField("CAPIBLOCK_CREATEDBY").setValue(one);
			record.findField("CAPIBLOCK_CREADEDDATE").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			StringUtils.setCalendarField(calendar, Calendar.HOUR_OF_DAY, record.findField("CAPIBLOCK_CREATEDHOUR"));
			StringUtils.setCalendarField(calendar, Calendar.MINUTE, record.findField("CAPIBLOCK_CREATEDMIN"));
			StringUtils.setCalendarField(calendar, Calendar.SECOND, record.findField("CAPIBLOCK_CREATEDSEC"));
			if ("".equals(record.findField("GUID").getStringValue())){
				record.findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());										
			};
			int arApRef;
			// New vouchers are inserted; loaded ones are updated by LOGICALREF.
			if (record.findField("RECORDSTATUS").getIntValue().equals(zero)){
				arApRef = dbase.saveRecord(database, DocType.CLFICHE.toString(), record.getFields());
			} else {
				arApRef = dbase.saveRecord(database, DocType.CLFICHE.toString(), record.getFields(), record.findField("LOGICALREF").getIntValue());
			};
			int clRef = 0;
			int stPayRef = 0;
			if (arApRef!=-1){
				LineSet clLines = (LineSet)clTable;
				LineSet payLines = (LineSet)payTable;
				// Every client line gets the header's full DEBIT or CREDIT amount.
				for (int recCounter = 0; recCounter <= clLines.getRowCount()-1; recCounter++){
					Record line = clLines.getItem(recCounter);
					line.findField("TRCODE").setValue(ioCodeInt);
					line.findField("MODULENR").setValue(five);
					line.findField("DATE_").setValue(record.findField("DATE_").getValue());
					line.findField("TRANNO").setValue(record.findField("FICHENO").getValue());
					// The debit values are written first and replaced when the voucher is on the
					// credit side.
					line.findField("AMOUNT").setValue(record.findField("DEBIT").getValue());
					line.findField("TRNET").setValue(record.findField("DEBIT").getValue());
					line.findField("SIGN").setValue(zero);
					if (arap){							
						line.findField("AMOUNT").setValue(record.findField("CREDIT").getValue());
						line.findField("TRNET").setValue(record.findField("CREDIT").getValue());
						line.findField("SIGN").setValue(one);						
					};
					line.findField("CLACCREF").setValue(zero);
					line.findField("CASHACCOUNTREF").setValue(zero);
					line.findField("PAYDEFREF").setValue(zero);
					line.findField("MONTH_").setValue(calendar.get(Calendar.MONTH) + 1);
					line.findField("YEAR_").setValue(calendar.get(Calendar.YEAR));
					line.findField("BRANCH").setValue(record.findField("BRANCH").getValue());
					line.findField("DEPARTMENT").setValue(record.findField("DEPARTMENT").getValue());
					line.findField("SALESMANREF").setValue(record.findField("SALESMANREF").getValue());
					line.findField("CAPIBLOCK_CREATEDBY").setValue(record.findField("CAPIBLOCK_CREATEDBY").getValue());
					line.findField("CAPIBLOCK_CREADEDDATE").setValue(record.findField("CAPIBLOCK_CREADEDDATE").getValue());
					line.findField("CAPIBLOCK_CREATEDHOUR").setValue(record.findField("CAPIBLOCK_CREATEDHOUR").getValue());
					line.findField("CAPIBLOCK_CREATEDMIN").setValue(record.findField("CAPIBLOCK_CREATEDMIN").getValue());
					line.findField("CAPIBLOCK_CREATEDSEC").setValue(record.findField("CAPIBLOCK_CREATEDSEC").getValue());
					line.findField("SOURCEFREF").setValue(arApRef);
					line.findField("CLIENTREF").setValue(record.findField("CLCARDREF").getValue());									
					// LINENR is the 1-based position in the client line set.
					line.findField("LINENR").setValue(recCounter + 1);
					
					if (line.findField("RECORDSTATUS").getIntValue().equals(zero)){
						clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), line.getFields());
					} else {
						clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), line.getFields(), line.findField("LOGICALREF").getIntValue());
					};
					if (clRef == -1){
						break;
					};
					// The payment at the same index copies this client line's sign, date and
					// amount.
					Record payLine = payLines.getItem(recCounter);
					payLine.findField("CARDREF").setValue(line.findField("CLIENTREF").getValue());
					payLine.findField("MODULENR").setValue(line.findField("MODULENR").getValue());
					payLine.findField("SIGN").setValue(line.findField("SIGN").getValue());
					payLine.findField("TRCODE").setValue(line.findField("TRCODE").getValue());
					payLine.findField("CROSSREF").setValue(zero);
					payLine.findField("PAYNO").setValue(one);
					payLine.findField("BANKACCREF").setValue(line.findField("BANKACCREF").getValue());
					payLine.findField("DATE_").setValue(line.findField("DATE_").getValue());
					payLine.findField("PROCDATE").setValue(line.findField("DATE_").getValue());
					payLine.findField("DISCDUEDATE").setValue(line.findField("DATE_").getValue());
					payLine.findField("CROSSTOTAL").setValue(zero);
					payLine.findField("TOTAL").setValue(line.findField("AMOUNT").getValue());
					payLine.findField("TRNET").setValue(line.findField("AMOUNT").getValue());
					payLine.findField("TRRATE").setValue(line.findField("TRRATE").getValue());
					payLine.findField("REPORTRATE").setValue(line.findField("REPORTRATE").getValue());
					// The payment points at the client line's ref, which is how loadById finds it
					// again.
					payLine.findField("FICHEREF").setValue(clRef);
					
					// clRef cannot be -1 here because the loop already broke on it.
					if (clRef!=-1){
						if (payLine.findField("RECORDSTATUS").getIntValue().equals(zero)){
							stPayRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), payLine.getFields());
						} else {
							stPayRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), payLine.getFields(), payLine.findField("LOGICALREF").getIntValue());
						};
					};
					if (stPayRef==-1){
						break;
					};
				};
			};
			// This failure path sets LOGICALREF to -1 but leaves message as it was.
			if ((arApRef!=-1) && (clRef!=-1) &&(stPayRef!=-1)){
				record.findField("LOGICALREF").setValue(arApRef);
				database.setTransactionSuccessful();
				database.endTransaction();
			} else {
				record.findField("LOGICALREF").setValue(unique);
				database.endTransaction();
			}; 
		};
		
		// Safe deposit transactions save a KSLINES header, one client line and one payment row.
		if (docType==PrintJob.doSafeDepositTrans){
			boolean hasClLines = false;
			for (Item item : getRecord().getDefaultFields()){
				switch(DocType.valueOf(item.getName()).ordinal()){
					case 4:
						hasClLines = ((LineSet)item.getChildren()).getItems().length!=0;
						break;
					case 11: {
						int count = ((LineSet)item.getChildren()).getItems().length;
						break;
					}
				};
			};
			// The client line must exist before the balance update, which reads its CLIENTREF.
			Table clTable = this.record.findField("CLFLINE").getChildren();
			if (!hasClLines){
				((LineSet)clTable).addItem();
			};
			// A payment row is appended on every save, and the first row is the one filled below.
			Table payTable = this.record.findField("PAYTRANS").getChildren();
			((LineSet)payTable).addItem();
			int ioCodeInt = StringUtils.getInt(record, "TRCODE");
			int sign;
			int ficheSign;
			int trCode;
			// TRCODE 11 gives client SIGN 1, header SIGN 0 and client line TRCODE 1. Every other
			// code gives SIGN 0, header SIGN 1 and TRCODE 2.
			if (ioCodeInt==11){
				sign = 1;
				ficheSign = 0;
				trCode = 1;
			} else {
				sign = 0;
				ficheSign = 1;
				trCode = 2;
			};
			
			Database dbase = Session.database;
			SQLiteDatabase database = dbase.getDatabase();
			
			database.beginTransaction();
			
			LineSet clLines = (LineSet)clTable;
			Record clLine = clLines.getItem(0);
			// Uses the client line's CLIENTREF and the header AMOUNT. For a loaded record the
			// stored AMOUNT and BRANCH are read before the header is overwritten.
			ClientBalanceUpdater u = new ClientBalanceUpdater();
			u.update(clLine.findField("CLIENTREF").getIntValue(), record.findField("AMOUNT").getDoubleValue(), this.record.findField("BRANCH").getIntValue().shortValue(), database, (byte)sign);
			
			record.findField("CAPIBLOCK_CREATEDBY").setValue(one);
			record.findField("CAPIBLOCK_CREADEDDATE").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			StringUtils.setCalendarField(calendar, Calendar.HOUR_OF_DAY, record.findField("CAPIBLOCK_CREATEDHOUR"));
			StringUtils.setCalendarField(calendar, Calendar.MINUTE, record.findField("CAPIBLOCK_CREATEDMIN"));
			StringUtils.setCalendarField(calendar, Calendar.SECOND, record.findField("CAPIBLOCK_CREATEDSEC"));
			// HOUR_ and MINUTE_ also come from the shared calendar.
			StringUtils.setCalendarField(calendar, Calendar.HOUR_OF_DAY, record.findField("HOUR_"));
			StringUtils.setCalendarField(calendar, Calendar.MINUTE, record.findField("MINUTE_"));
			String sql = "SELECT DEFINITION_ FROM CLCARD WHERE LOGICALREF=";
			sql = sql + clLine.findField("CLIENTREF").getIntValue();
			// A missing client row makes the first-row lookup throw; the outer catch then ends the
			// open transaction and rethrows.
			String defString = dbase.queryTable(sql).getRows().get(0).findCell("DEFINITION_").getString();
			if (defString!=null){
				// Titles longer than 50 characters keep their first 50.
				if (defString.length()>50){
					defString = defString.substring(0,50);
				};
			};
			
			// The client's definition, cut to 50 characters, becomes the header's customer title.
			record.findField("CUSTTITLE").setValue(defString);
			
			if ("".equals(record.findField("GUID").getStringValue())){
				record.findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());										
			};
			// The header SIGN is the opposite of the client line SIGN.
			record.findField("SIGN").setValue((byte)ficheSign);
			clLine.findField("TRCODE").setValue((byte)trCode);
			clLine.findField("SIGN").setValue((byte)sign);
			clLine.findField("MODULENR").setValue(10);
			clLine.findField("DATE_").setValue(record.findField("DATE_").getValue());
			clLine.findField("FTIME").setValue(PrintHelper.parseCompositeId(new SimpleDateFormat("HH:mm:ss").format(new Date())));
			clLine.findField("TRANNO").setValue(record.findField("FICHENO").getValue());
			clLine.findField("AMOUNT").setValue(record.findField("AMOUNT").getValue());
			clLine.findField("TRNET").setValue(record.findField("TRNET").getValue());
			clLine.findField("TRRATE").setValue(record.findField("TRRATE").getValue());
			clLine.findField("REPORTRATE").setValue(record.findField("REPORTRATE").getValue());
			clLine.findField("REPORTNET").setValue(record.findField("REPORTNET").getValue());
			clLine.findField("CLACCREF").setValue(zero);
			clLine.findField("CASHACCOUNTREF").setValue(zero);
			clLine.findField("PAYDEFREF").setValue(zero);
			clLine.findField("BANKACCREF").setValue(zero);
			clLine.findField("MONTH_").setValue(calendar.get(Calendar.MONTH) + 1);
			clLine.findField("YEAR_").setValue(calendar.get(Calendar.YEAR));
			clLine.findField("BRANCH").setValue(record.findField("BRANCH").getValue());
			clLine.findField("DEPARTMENT").setValue(record.findField("DEPARTMENT").getValue());
			clLine.findField("SALESMANREF").setValue(record.findField("SALESMANREF").getValue());
			clLine.findField("CAPIBLOCK_CREATEDBY").setValue(record.findField("CAPIBLOCK_CREATEDBY").getValue());
			clLine.findField("CAPIBLOCK_CREADEDDATE").setValue(record.findField("CAPIBLOCK_CREADEDDATE").getValue());
			clLine.findField("CAPIBLOCK_CREATEDHOUR").setValue(record.findField("CAPIBLOCK_CREATEDHOUR").getValue());
			clLine.findField("CAPIBLOCK_CREATEDMIN").setValue(record.findField("CAPIBLOCK_CREATEDMIN").getValue());
			clLine.findField("CAPIBLOCK_CREATEDSEC").setValue(record.findField("CAPIBLOCK_CREATEDSEC").getValue());
			
			Record payLine = ((LineSet)payTable).getItem(0);
			payLine.findField("CARDREF").setValue(clLine.findField("CLIENTREF").getValue());
			payLine.findField("MODULENR").setValue(10);
			payLine.findField("SIGN").setValue(clLine.findField("SIGN").getValue());
			payLine.findField("TRCODE").setValue(clLine.findField("TRCODE").getValue());
			payLine.findField("CROSSREF").setValue(zero);
			payLine.findField("PAYNO").setValue(one);
			payLine.findField("BANKACCREF").setValue(zero);
			payLine.findField("PAYMENTTYPE").setValue(one);
			payLine.findField("DATE_").setValue(record.findField("DATE_").getValue());
			payLine.findField("PROCDATE").setValue(record.findField("DATE_").getValue());
			payLine.findField("DISCDUEDATE").setValue(record.findField("DATE_").getValue());
			payLine.findField("CROSSTOTAL").setValue(zero);
			payLine.findField("TOTAL").setValue(record.findField("AMOUNT").getValue());
			payLine.findField("TRNET").setValue(record.findField("TRNET").getValue());
			payLine.findField("TRRATE").setValue(record.findField("TRRATE").getValue());
			payLine.findField("REPORTRATE").setValue(record.findField("REPORTRATE").getValue());
			
			int kslRef;
			// The header is saved before the client line so that a new line can take its ref as
			// SOURCEFREF.
			if (record.findField("RECORDSTATUS").getIntValue().equals(zero)){
				kslRef = dbase.saveRecord(database, DocType.KSLINES.toString(), record.getFields());
			} else {
				kslRef = dbase.saveRecord(database, DocType.KSLINES.toString(), record.getFields(), record.findField("LOGICALREF").getIntValue());
			};
			
			// Only new records link the client line to the header; loaded lines keep their
			// SOURCEFREF.
			if (record.findField("RECORDSTATUS").getIntValue().equals(zero)){
				clLine.findField("SOURCEFREF").setValue(kslRef);
			};
			int clRef = 0;
			if (kslRef!=-1){
				if (clLine.findField("RECORDSTATUS").getIntValue().equals(zero)){
					clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), clLine.getFields());
				} else {
					clRef = dbase.saveRecord(database, DocType.CLFLINE.toString(), clLine.getFields(), clLine.findField("LOGICALREF").getIntValue());
				};
			};
			// The header is saved before the client line exists, so for new records its TRANSREF
			// is written afterwards with a direct UPDATE.
			if (record.findField("RECORDSTATUS").getIntValue().equals(zero)){
				// The payment of a new record also points at the header ref, as loadById expects.
				database.execSQL("UPDATE " + DocType.KSLINES.toString() + " SET TRANSREF=" + clRef + " WHERE LOGICALREF=" + kslRef);
				payLine.findField("FICHEREF").setValue(kslRef);
			};
			int payRef = 0;
			if ((kslRef!=-1) && (clRef!=-1)){
				if (clLine.findField("RECORDSTATUS").getIntValue().equals(zero)){
					payRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), payLine.getFields());
				} else {
					payRef = dbase.saveRecord(database, DocType.PAYTRANS.toString(), payLine.getFields(), payLine.findField("LOGICALREF").getIntValue());
				};
			};
			
			// All three refs must differ from -1 before the transaction commits.
			if ((kslRef!=-1) && (clRef!=-1) && (payRef!=-1)){
				record.findField("LOGICALREF").setValue(kslRef);
				database.setTransactionSuccessful();
				database.endTransaction();
			} else {
				record.findField("LOGICALREF").setValue(unique);
				database.endTransaction();
				message = "";
			}; 
		};
		} catch (RuntimeException e){
			// a save that throws leaves no transaction open behind it
			SQLiteDatabase database = Session.database.getDatabase();
			// An exception can arrive before beginTransaction or after endTransaction; ending a
			// transaction that is not open throws IllegalStateException. Ending without
			// setTransactionSuccessful rolls back.
			if (database.inTransaction())
				database.endTransaction();
			// The caller still sees the original failure; LOGICALREF is not reset on this path.
			throw e;
		};
	};

  /**
   * Matches a CSTRANS line whose CSREF equals a card ref just returned by saveRecord, pairing each
   * saved card with its transaction row.
   */
  public class CsRefFilter implements Predicate<Record> {
    public final int csRef;

    @Override
    public boolean test(Record o) {
      return o.findField("CSREF").getIntValue().equals(csRef);
    }

    public CsRefFilter(int csRef) {
      this.csRef = csRef;
    }
  }

  /**
   * Matches a PAYTRANS line whose FICHELINEREF equals a transaction ref, pairing each card's
   * transaction with its payment.
   */
  public class FicheLineRefFilter implements Predicate<Record> {
    public final int ficheLineRef;

    @Override
    public boolean test(Record o) {
      return o.findField("FICHELINEREF").getIntValue().equals(ficheLineRef);
    }

    public FicheLineRefFilter(int ficheLineRef) {
      this.ficheLineRef = ficheLineRef;
    }
  }

  /**
   * Runs one SELECT * against a table with a caller-built WHERE clause and an optional ORDER BY,
   * turning each row into a RecordImpl typed by the table's column specs.
   */
  public class TableQuery {
    public SQLiteDatabase database;
    public String table;
    public String where;
    public String orderBy;

    /**
     * Returns null, not an empty array, when no row matches. Each column is read by the type code
     * in its spec: 1 int, 2 double, 3 string, 4 blob, anything else null.
     */
    public Record[] fetch() {
      SQLiteDatabase db = database;
      // The WHERE text is inserted as given, so callers format their own values into it.
      String sql = StringUtils.newBuilder("SELECT * FROM ").append(table).append(" WHERE ").append(where).append(" ").append(orderBy)
          .toString();
      RecordImpl[] records = null;
      Cursor cursor = db.rawQuery(sql, null);
      // moveToFirst is false for an empty result, which leaves records null.
      if (cursor.moveToFirst()) {
        // The short index limits one fetch to 32767 rows.
        short index = 0;
        records = new RecordImpl[cursor.getCount()];
        do {
          RecordImpl row = new RecordImpl();
          for (ColumnSpec column : Session.database.getColumns(table)) {
            // A stored RECORDSTATUS column is ignored; the row gets its own status field below.
            if (column.name.equals("RECORDSTATUS")) {
              continue;
            }
            int columnIndex = cursor.getColumnIndex(column.name);
            // Nested conditionals choose the cursor getter from the column's type code.
            Object value = column.value.intValue() == 1 ? Integer.valueOf(cursor.getInt(columnIndex))
                : column.value.intValue() == 2 ? Double.valueOf(cursor.getDouble(columnIndex))
                : column.value.intValue() == 3 ? cursor.getString(columnIndex)
                : column.value.intValue() == 4 ? cursor.getBlob(columnIndex) : null;
            ItemImpl field = new ItemImpl(column.name, value, column.value);
            row.fields.add(field);
          }
          // Every fetched row is marked RECORDSTATUS 1, which makes save update it by LOGICALREF
          // and lets the deleters treat it as stored.
          ItemImpl status = new ItemImpl("RECORDSTATUS", 1, 1);
          row.fields.add(status);
          records[index] = new RecordImpl();
          records[index] = row;
          index++;
        } while (cursor.moveToNext());
      }
      cursor.close();
      // The cursor is closed before returning, whether or not rows were found.
      return records;
    }

    /**
     * Only the first order column is used; the varargs form allows an empty array.
     */
    public TableQuery(SQLiteDatabase database, String table, String where, String... orderColumns) {
      this.database = database;
      this.table = table;
      this.where = where;
      // With no order columns, the clause is empty and the SQL simply ends after the WHERE text.
      orderBy = orderColumns.length != 0 ? StringUtils.newBuilder("ORDER BY ").append(orderColumns[0]).toString() : "";
    }
  }

  /**
   * Applies the net change of a document's client amount to the running client totals, taking the
   * document's previously stored amount into account.
   */
  public class ClientBalanceUpdater {
    /**
     * For a new record the whole amount is posted to the branch. For a loaded record on the same
     * branch, only the difference is posted. Example: stored NETTOTAL 500, new 650, sign 0 gives
     * DEBIT +150. If the branch changed, the old branch gets -500 and the new branch gets +650.
     */
    public void update(Integer clientRef, Double amount, Short branch, SQLiteDatabase database, byte sign) {
      double oldAmount;
      // Only loaded records have a stored amount to reverse.
      if (record.findField("RECORDSTATUS").getIntValue().equals(1)) {
        Row row;
        short oldBranch;
        // tableName decides which header table and amount column hold the previous value; only an
        // INVOICE, CSROLL, CLFICHE or KSLINES name yields a stored amount.
        if (tableName.contains("INVOICE")) {
          row = Session.database.queryTable(StringUtils.newBuilder("SELECT NETTOTAL, BRANCH FROM INVOICE WHERE LOGICALREF=")
              .append(record.findField("LOGICALREF").getIntValue()).toString()).rows.get(0);
          oldAmount = row.findCell("NETTOTAL").getDouble();
          oldBranch = row.findCell("BRANCH").getInt().shortValue();
        } else if (tableName.contains("CSROLL")) {
          row = Session.database.queryTable(StringUtils.newBuilder("SELECT TOTAL, BRANCH FROM CSROLL WHERE LOGICALREF=")
              .append(record.findField("LOGICALREF").getIntValue()).toString()).rows.get(0);
          oldAmount = row.findCell("TOTAL").getDouble();
          oldBranch = row.findCell("BRANCH").getInt().shortValue();
        } else if (!tableName.contains("KSLINES")) {
          if (tableName.contains("CLFICHE")) {
            row = Session.database.queryTable(StringUtils.newBuilder("SELECT CREDIT, DEBIT, BRANCH FROM CLFICHE WHERE LOGICALREF=")
                .append(record.findField("LOGICALREF").getIntValue()).toString()).rows.get(0);
            String amountColumn;
            // Vouchers on the credit side compare against the stored CREDIT; the others use DEBIT,
            // matching what save passes in.
            if (sign == 1) {
              amountColumn = "CREDIT";
            } else {
              amountColumn = "DEBIT";
            }
            oldAmount = row.findCell(amountColumn).getDouble();
            oldBranch = row.findCell("BRANCH").getInt().shortValue();
          } else {
            oldAmount = 0.0;
            oldBranch = 0;
          }
        } else {
          row = Session.database.queryTable(StringUtils.newBuilder("SELECT AMOUNT, BRANCH FROM KSLINES WHERE LOGICALREF=")
              .append(record.findField("LOGICALREF").getIntValue()).toString()).rows.get(0);
          oldAmount = row.findCell("AMOUNT").getDouble();
          oldBranch = row.findCell("BRANCH").getInt().shortValue();
        }
        // Branch changed: take the old amount off the old branch first.
        if (branch.shortValue() != oldBranch) {
          // Passing 0 as debit and the old amount as credit posts the negative of the old amount
          // on the old branch.
          updateClientTotals(database, clientRef, sign, 0.0, oldAmount, oldBranch);
          // Cleared so the new branch receives the full new amount.
          oldAmount = 0.0;
        }
      } else {
        // New records have nothing to reverse.
        oldAmount = 0.0;
      }
      // Posts amount minus oldAmount on the current branch, through the DEBIT or CREDIT side
      // chosen by sign.
      updateClientTotals(database, clientRef, sign, amount, oldAmount, branch);
    }
  }

  /**
   * Deletes the stock lines removed from the document that exist in the database, along with their
   * serials. Before deleting, it reverses each goods line's stock effect.
   */
  public class StockLineDeleter {
    /**
     * Only lines with RECORDSTATUS 1 in the removed list are handled, so lines added and removed
     * before any save are never touched.
     */
    public void deleteLines(SQLiteDatabase database, int trCode, byte ioType) {
      for (Record line : PrintHelper.filterAll(((LineSet) record.findField("STLINE").getChildren()).removed, new Predicate<Record>() {
        @Override
        public boolean test(Record o) {
          return o.findField("RECORDSTATUS").getIntValue().equals(1);
        }
      })) {
        // Only goods lines (LINETYPE 0, GLOBTRANS 0) moved stock, so only they are reversed and
        // have serials deleted.
        if (line.findField("LINETYPE").getIntValue().equals(0) && line.findField("GLOBTRANS").getIntValue().equals(0)) {
          // Stored values are used instead of in-memory ones, so edits made before the removal do
          // not distort the reversal.
          Row row = Session.database.queryTable(StringUtils.newBuilder("SELECT UINFO1, UINFO2, AMOUNT FROM STLINE WHERE LOGICALREF=")
              .append(line.findField("LOGICALREF").getIntValue()).toString()).rows.get(0);
          double f = PrintHelper.ratio(row.findCell("UINFO1").getDouble(), row.findCell("UINFO2").getDouble());
          double departure = row.findCell("AMOUNT").getDouble() * f;

          // Passing qty 0 and the stored quantity as amOut gives the negative of the original
          // change. Example: 6 units with ioCode 1 give 0 - 6 = -6.
          updateStockTotals(database, StringUtils.getInt(line, "STOCKREF"), line.findField("SOURCEINDEX").getIntValue().shortValue(), (short) ioType, 0.0, departure, (short) trCode);

          // Transfers also reverse the destination side, using IOCODE 2.
          if (trCode == 25)
            updateStockTotals(database, StringUtils.getInt(line, "STOCKREF"), line.findField("DESTINDEX").getIntValue().shortValue(), (short) 2, 0.0, departure, (short) trCode);

          // The serials still attached to the removed line, matched by its LOGICALREF, are deleted
          // with it.
          for (Record trans : PrintHelper.filterArray(((LineSet) line.findField("SLTRANS").getChildren()).items, new Predicate<Record>() {
            @Override
            public boolean test(Record o) {
              Integer stTransRef = o.findField("STTRANSREF").getIntValue();
              return StringUtils.intEquals(line, "LOGICALREF", stTransRef);
            }
          })) {
            database.delete("SLTRANS", "LOGICALREF=?", new String[]{StringUtils.getString(trans, "LOGICALREF")});
          }
        }

        // The STLINE row is deleted for every removed stored line, whatever its type.
        database.delete("STLINE", "LOGICALREF=?", new String[]{StringUtils.getString(line, "LOGICALREF")});
      }
    }
  }

  /**
   * Applies the stock change of every current goods line to GNTOTST, as the difference between its
   * new quantity and its stored quantity.
   */
  public class StockMovementUpdater {
    /**
     * Called after the deleters and before the header save, inside save's transaction.
     */
    public void updateMovements(SQLiteDatabase db, int trCode, byte ioType) {
      for (Record line : PrintHelper.filterArray(((LineSet) record.findField("STLINE").getChildren()).items, new Predicate<Record>() {
        @Override
        public boolean test(Record o) {
          Record rec = o;
          Integer lineType = rec.findField("LINETYPE").getIntValue();
          Integer zero = 0;
          return lineType.equals(zero) && rec.findField("GLOBTRANS").getIntValue().equals(zero);
        }
      })) {
        // v is the new quantity, the line's AMOUNT scaled by the ratio PrintHelper.ratio gives for
        // UINFO1 and UINFO2.
        double v = PrintHelper.ratio(line.findField("UINFO1").getDoubleValue(), line.findField("UINFO2").getDoubleValue()) * line.findField("AMOUNT").getDoubleValue();
        // Only loaded lines have a stored quantity to offset.
        boolean existing = line.findField("RECORDSTATUS").getIntValue().equals(1);
        double departure = 0.0;
        double arrival;

        // Reads the stored quantity and warehouse indexes so that moved lines can be handled side
        // by side.
        if (existing) {
          Row row = Session.database.queryTable(StringUtils.newBuilder("SELECT UINFO1, UINFO2, AMOUNT, SOURCEINDEX, DESTINDEX FROM STLINE WHERE LOGICALREF=")
              .append(line.findField("LOGICALREF").getIntValue()).toString()).rows.get(0);
          double f = PrintHelper.ratio(row.findCell("UINFO1").getDouble(), row.findCell("UINFO2").getDouble());
          // arrival is the stored quantity, passed later as amOut so the source side receives only
          // the difference.
          arrival = row.findCell("AMOUNT").getDouble() * f;

          if (row.findCell("SOURCEINDEX").getValue() != line.findField("SOURCEINDEX").getIntValue()) {
            // When the source warehouse changed, the stored quantity is reversed on the old
            // source.
            updateStockTotals(db, StringUtils.getInt(line, "STOCKREF"), row.findCell("SOURCEINDEX").getInt().shortValue(), (short) ioType, 0.0, arrival, (short) trCode);
            // Cleared so the new source receives the full new quantity.
            arrival = 0.0;
          }

          if (trCode == 25 && row.findCell("DESTINDEX").getValue() != line.findField("DESTINDEX").getIntValue()) {
            updateStockTotals(db, StringUtils.getInt(line, "STOCKREF"), row.findCell("DESTINDEX").getInt().shortValue(), (short) 2, 0.0, row.findCell("AMOUNT").getDouble() * f, (short) trCode);
          } else {
            // On an unchanged destination the stored quantity offsets the new one on that side as
            // well.
            departure = row.findCell("AMOUNT").getDouble() * f;
          }
        } else {
          // New lines post their full quantity on each side.
          arrival = 0.0;
          departure = 0.0;
        }

        // Example: stored 10, now 12, same source, ioCode 1 gives 12 - 10 = +2; a new line of 12
        // gives +12.
        updateStockTotals(db, StringUtils.getInt(line, "STOCKREF"), line.findField("SOURCEINDEX").getIntValue().shortValue(), (short) ioType,
                v, arrival, (short) trCode);

        // Transfers also post on the destination warehouse with IOCODE 2.
        if (trCode == 25) {
          updateStockTotals(db, StringUtils.getInt(line, "STOCKREF"), line.findField("DESTINDEX").getIntValue().shortValue(), (short) 2,
                  v, departure, (short) trCode);
        }
      }
    }
  }

  /**
   * Deletes serials removed from lines that are still in the document; serials of removed lines
   * are handled by StockLineDeleter.
   */
  public class SerialTransDeleter {
    /**
     * For each stored goods line still present, its removed stored serials are deleted from
     * SLTRANS and their SERILOTN rows by SLREF.
     */
    public void deleteSerialTrans(SQLiteDatabase database) {
      for (Record line : PrintHelper.filterArray(((LineSet) record.findField("STLINE").getChildren()).items, new Predicate<Record>() {
        @Override
        public boolean test(Record o) {
          return o.findField("RECORDSTATUS").getIntValue().equals(1);
        }
      })) {
        // Only goods lines carry serials here.
        if (line.findField("LINETYPE").getIntValue().equals(0)) {
          for (Record trans : PrintHelper.filterAll(((LineSet) line.findField("SLTRANS").getChildren()).removed, new Predicate<Record>() {
            @Override
            public boolean test(Record o) {
              return o.findField("RECORDSTATUS").getIntValue().equals(1);
            }
          })) {
            database.delete("SLTRANS", "LOGICALREF=?", new String[]{StringUtils.getString(trans, "LOGICALREF")});

            try {
              // A failure to delete the SERILOTN row is ignored and does not fail the save.
              database.execSQL("DELETE FROM SERILOTN WHERE LOGICALREF=" + trans.findField("SLREF").getIntValue());
            } catch (Exception e) {
            }
          }
        }
      }
    }
  }

  /**
   * Selects document-wide discount lines (LINETYPE 2, GLOBTRANS 1), the same lines
   * recalculateTotals spreads over the goods lines.
   */
  public class GlobalTransFilter implements Predicate<Record> {
    @Override
    public boolean test(Record o) {
      Record rec = o;
      return (StringUtils.getInt(rec, "LINETYPE") == 2) && (StringUtils.getInt(rec, "GLOBTRANS") == 1);
    }
  }

  /**
   * Selects stored records, those with RECORDSTATUS 1, so only rows that exist in the database are
   * deleted.
   */
  public class ActiveLineFilter implements Predicate<Record> {
    @Override
    public boolean test(Record o) {
      return o.findField("RECORDSTATUS").getIntValue().equals(1);
    }
  }

  /**
   * Same test as ActiveLineFilter; save uses it for removed order lines.
   */
  public class ActiveRecordFilter implements Predicate<Record> {
    @Override
    public boolean test(Record o) {
      return o.findField("RECORDSTATUS").getIntValue().equals(1);
    }
  }

  /**
   * Matches the CSTRANS row belonging to a given card within this roll, both by card LOGICALREF
   * against CSREF and by the header LOGICALREF against ROLLREF.
   */
  public class CsRollFilter implements Predicate<Record> {
    public CsRollFilter(Record rec) {
      this.clientroll = rec;
    }

    public final Record clientroll;

    @Override
    public boolean test(Record o) {
      Record rec = o;
      if (StringUtils.intEquals(clientroll, "LOGICALREF", rec.findField("CSREF").getIntValue())) {
        if (StringUtils.intEquals(record, "LOGICALREF", rec.findField("ROLLREF").getIntValue())) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Matches the PAYTRANS row of a given transaction within this roll, through FICHELINEREF and
   * FICHEREF.
   */
  public class FicheLineFilter implements Predicate<Record> {
    public FicheLineFilter(Record rec) {
      this.ficheLine = rec;
    }

    public final Record ficheLine;

    @Override
    public boolean test(Record o) {
      Record rec = o;
      if (StringUtils.intEquals(ficheLine, "LOGICALREF", rec.findField("FICHELINEREF").getIntValue())) {
        if (StringUtils.intEquals(record, "LOGICALREF", rec.findField("FICHEREF").getIntValue())) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Writes the header totals from the recalculation accumulators, then nudges line values by whole
   * cents so they agree with those totals.
   */
  public class TotalsCalculator {
    public final double[] miscDiscounts;
    public final double[] discounts;
    public final double[] discounted;
    public final double[] vat;
    public final double[] promotions;
    public final double[] deposit;
    public final String lineField;

    /**
     * All the work happens in the constructor; the fields keep the arrays and the line field name
     * for VatRounder.
     */
    public TotalsCalculator(double[] miscDiscounts, double[] discounts, double[] discounted, double[] vat, double[] promotions, double[] deposit, String lineField) {
      this.miscDiscounts = miscDiscounts;
      this.discounts = discounts;
      this.discounted = discounted;
      this.vat = vat;
      this.promotions = promotions;
      this.deposit = deposit;
      this.lineField = lineField;
      // Example: one line of 100 with a 10% line discount and a 10% global discount gives
      // discounts 10, miscDiscounts 9, discounted 81 and VAT 14.58.
      record.findField("ADDDISCOUNTS").setValue(round2(miscDiscounts[0]));
      // In the example, TOTALDISCOUNTS is 10 + 9 = 19.
      record.findField("TOTALDISCOUNTS").setValue(round2(discounts[0] + miscDiscounts[0]));
      // In the example, TOTALDISCOUNTED is 81 + 9 = 90, each part rounded on its own.
      record.findField("TOTALDISCOUNTED").setValue(round2(discounted[0]) + round2(miscDiscounts[0]));
      record.findField("TOTALVAT").setValue(round2(vat[0]));
      // In the example, NETTOTAL is 81 + 14.58 = 95.58.
      record.findField("NETTOTAL").setValue(round2(discounted[0]) + round2(vat[0]));
      // Stored unrounded, unlike the other totals.
      record.findField("TOTALPROMOTIONS").setValue(promotions[0]);
      // In the example, GROSSTOTAL is 95.58 - 14.58 + 19 = 100, the amount before any discount.
      record.findField("GROSSTOTAL").setValue(StringUtils.getDouble(record, "NETTOTAL") - record.findField("TOTALVAT").getDoubleValue() + record.findField("TOTALDISCOUNTS").getDoubleValue());
      int trCode = StringUtils.getInt(record, "TRCODE");
      // The deposit applies only when TRCODE is neither 1 nor 2; otherwise TOTALDEPOZITO is left
      // as it was.
      if (trCode != 1 && StringUtils.getInt(record, "TRCODE") != 2) {
        if (deposit[0] > 0.0) {
          // Both branches together subtract the signed deposit. Example: 90 with a deposit of 5
          // gives 85, and with -5 it gives 95.
          record.findField("TOTALDISCOUNTED").setValue(StringUtils.getDouble(record, "TOTALDISCOUNTED") - deposit[0]);
        }
        if (deposit[0] < 0.0) {
          record.findField("TOTALDISCOUNTED").setValue(StringUtils.getDouble(record, "TOTALDISCOUNTED") + deposit[0] * -1.0);
        }
        // TOTALDEPOZITO keeps the signed, unrounded deposit.
        record.findField("TOTALDEPOZITO").setValue(deposit[0]);
      }

      // Spread VAT rounding differences over the item lines.
      double vatSum = 0.0;
      // Compares the sum of item-line VAT with the header VAT after rounding both to cents.
      for (Record value : PrintHelper.filterArray(((LineSet) record.findField(lineField).getChildren()).items, new Predicate<Record>() {
        @Override
        public boolean test(Record o) {
          return o.findField("LINETYPE").getIntValue().equals(0);
        }
      })) {
        vatSum += value.findField("VATAMNT").getDoubleValue();
      }
      // Example: TOTALVAT 14.60 against a line sum of 14.58 gives a difference of 0.02 with sign
      // '+', so the first two item lines each gain 0.01.
      if (round2(vatSum) != round2(record.findField("TOTALVAT").getDoubleValue())) {
        double difference;
        char sign;
        // The sign tells VatRounder whether to add or remove cents.
        if (StringUtils.getDouble(record, "TOTALVAT") > vatSum) {
          difference = round2(StringUtils.getDouble(record, "TOTALVAT") - vatSum);
          sign = '+';
        } else {
          difference = round2(vatSum - record.findField("TOTALVAT").getDoubleValue());
          sign = '-';
        }
        // The rounder's constructor applies the adjustment to the line VAT amounts immediately.
        new VatRounder(this, difference, sign);
      }

      // Trim line nets when the lines add up to more than the net total.
      double lineTotal = 0.0;
      // Each item line contributes its VAT plus its VAT base.
      for (Record value : PrintHelper.filterArray(((LineSet) record.findField(lineField).getChildren()).items, new Predicate<Record>() {
        @Override
        public boolean test(Record o) {
          return o.findField("LINETYPE").getIntValue().equals(0);
        }
      })) {
        lineTotal += value.findField("VATAMNT").getDoubleValue() + StringUtils.getDouble(value, "VATMATRAH");
      }

      // Example: lines summing to 95.60 against a NETTOTAL of 95.58 give an excess of 0.02, so the
      // first two item lines each lose 0.01 of LINENET.
      if (round2(lineTotal) > round2(record.findField("NETTOTAL").getDoubleValue())) {
        double excess = round2(lineTotal - record.findField("NETTOTAL").getDoubleValue());

        for (Record line : PrintHelper.filterArray(((LineSet) record.findField(lineField).getChildren()).items, new Predicate<Record>() {
          @Override
          public boolean test(Record o) {
            return StringUtils.getInt(o, "LINETYPE") == 0;
          }
        })) {
          // One cent per line in list order; if the excess has more cents than there are lines,
          // the rest stays.
          line.findField("LINENET").setValue(line.findField("LINENET").getDoubleValue() - 0.01);
          excess = excess - 0.01;
          if (excess <= 0.0) {
            break;
          }
        }
      }

      // Put any discount difference on the first item line.
      double distCost = 0.0;
      // Compares the discount spread over item lines with TOTALDISCOUNTS, both rounded to cents.
      for (Record value : PrintHelper.filterArray(((LineSet) record.findField(lineField).getChildren()).items, new Predicate<Record>() {
        @Override
        public boolean test(Record o) {
          return o.findField("LINETYPE").getIntValue().equals(0);
        }
      })) {
        distCost += value.findField("DISTCOST").getDoubleValue();
      }

      // Example: TOTALDISCOUNTS 19 against a DISTCOST sum of 18.99 adds 0.01 to the first item
      // line.
      if (round2(distCost) != round2(record.findField("TOTALDISCOUNTS").getDoubleValue())) {
        double difference = round2(StringUtils.getDouble(record, "TOTALDISCOUNTS") - distCost);
        Record firstLine = PrintHelper.findFirstInArray(((LineSet) record.findField(lineField).getChildren()).items, new Predicate<Record>() {
          @Override
          public boolean test(Record o) {
            return o.findField("LINETYPE").getIntValue().equals(0);
          }
        });
        // The whole difference goes to the first item line, with DISTDISC kept equal to DISTCOST.
        firstLine.findField("DISTCOST").setValue(difference + StringUtils.getDouble(firstLine, "DISTCOST"));
        firstLine.findField("DISTDISC").setValue(firstLine.findField("DISTCOST").getDoubleValue());

        // The first discount line of any kind also absorbs the same difference in its TOTAL.
        Record discountLine = PrintHelper.findFirstInArray(((LineSet) record.findField(lineField).getChildren()).items, new Predicate<Record>() {
          @Override
          public boolean test(Record o) {
            return o.findField("LINETYPE").getIntValue().equals(2);
          }
        });
        // Documents without a discount line skip this part.
        if (discountLine != null) {
          discountLine.findField("TOTAL").setValue(difference + StringUtils.getDouble(discountLine, "TOTAL"));
        }
      }
    }

    /**
     * Adds or removes one cent of VAT per item line in list order until the difference is used up.
     */
    public class VatRounder {
      /**
       * Each item line gets exactly one cent in the direction of sign. With more cents than lines,
       * the remainder is left unapplied.
       */
      public VatRounder(TotalsCalculator calculator, Double remaining, char sign) {
        for (Record line : PrintHelper.filterArray(((LineSet) record.findField(calculator.lineField).getChildren()).items, new VatLineFilter())) {
          Item vatAmount;
          double adjusted;
          if (sign == '-') {
            vatAmount = line.findField("VATAMNT");
            adjusted = line.findField("VATAMNT").getDoubleValue() - 0.01;
          } else {
            vatAmount = line.findField("VATAMNT");
            adjusted = line.findField("VATAMNT").getDoubleValue() + 0.01;
          }
          vatAmount.setValue(adjusted);
          // The loop ends as soon as the remaining difference reaches zero or below.
          remaining = remaining - 0.01;
          if (remaining <= 0.0) {
            break;
          }
        }
      }

      /**
       * Limits the cent adjustment to item lines, LINETYPE 0.
       */
      public class VatLineFilter implements Predicate<Record> {
        @Override
        public boolean test(Record o) {
          return o.findField("LINETYPE").getIntValue().equals(0);
        }
      }
    }
  }

}
