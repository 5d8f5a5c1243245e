package com.lanterex.commerce;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import app.common.PrintHelper;
import app.ui.DbHelper;
import app.ui.OrderListener;
import app.data.Predicate;
import app.erp.data.expr.Formula;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.SessionData;
import app.erp.records.TransactionPoster;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;
import org.json.JSONObject;

/**
 * Order entry screen. Campaign logic reads and edits the lines of the static session record, which
 * is cast to TransactionPoster.
 */
public class OrderEnterActivity extends Activity implements View.OnClickListener, OrderListener {

    public static SessionData session;

    public DbHelper db;
    public TabHost tabs;
    public EditText txtBarcode;
    public TextView lblTotal;
    public EditText txtAmount;

    public String headerTable;
    public String documentClass;
    public String code;
    public int selectedClientRef;
    public Integer pendingItemRef;
    public Short lineType;
    public Short pricingMode;
    public Integer selectedByClient;
    public Integer movementAmount;
    public int priceListNumber;
    public int warehouseNumber;
    public int discountPercent;
    public boolean isReadOnly;
    public boolean isEditing;
    public boolean isInTransaction;

    /**
     * Applies today's campaigns for the selected client using one cursor over two passes. The
     * first adds item-level discount lines under goods lines; the second adds document-level free
     * item lines. Errors are swallowed, and anything added before a failure stays.
     */
    public final void applyCampaigns() {
        resetCampaignLines();
        boolean campaignApplied = false;
        String clientCode = "";
        String clientSpecode = "";
        String clientSpecode2 = "";
        String clientSpecode3 = "";
        String clientSpecode4 = "";
        String clientSpecode5 = "";
        String cyphCode = "";
        Cursor campaignCursor = null;
        try {
            // A null column value in the client row throws here. The catch then leaves the cursor
            // null and no campaign is applied.
            HashMap<String, Object> clientRow = db.queryRow("SELECT * FROM CLCARD WHERE LOGICALREF="
                    + String.valueOf(selectedClientRef));
            clientCode = clientRow.get("CODE").toString().trim();
            clientSpecode = clientRow.get("SPECODE").toString().trim();
            clientSpecode2 = clientRow.get("SPECODE2").toString().trim();
            clientSpecode3 = clientRow.get("SPECODE3").toString().trim();
            clientSpecode4 = clientRow.get("SPECODE4").toString().trim();
            clientSpecode5 = clientRow.get("SPECODE5").toString().trim();
            cyphCode = clientRow.get("CYPHCODE").toString().trim();
            // BEGDATE must be at or before midnight today and ENDDATE at or after it, compared as
            // text in this format.
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00";
            String campaignSql = "SELECT CAMPLINE.LOGICALREF,CAMPLINE.CAMPCARDREF,CAMPLINE.LINENR,CAMPCARD.CODE, CAMPLINE.LINETYPE, CAMPLINE.APPLYTYPE,"
                    + "CAMPLINE.CONDITEMCODE,CAMPLINE.CONDITION, CAMPLINE.FORMULA, CAMPLINE.ITEMREF, CAMPLINE.USREF, CAMPLINE.UOMREF, "
                    + "CAMPCARD.VARIABLEDEFS1,CAMPCARD.PRIORITYGRP,CAMPCARD.PRIORITY "
                    + "FROM CMPGNLINE CAMPLINE ,CAMPAIGN CAMPCARD WHERE (CAMPLINE.CAMPCARDREF=CAMPCARD.LOGICALREF)  "
                    + "AND (CAMPCARD.BEGDATE <= '" + today + "')  "
                    + "AND (CAMPCARD.ENDDATE >= '" + today + "')  "
                    + "AND (CAMPCARD.CARDTYPE=2) AND (CAMPCARD.ACTIVE=0) "
                    + "AND ('" + clientCode.replace("'", "''") + "' LIKE REPLACE(CAMPCARD.CLIENTCODE, '*', '%')) "
                    + "AND ('" + clientSpecode.replace("'", "''") + "' LIKE REPLACE(CAMPCARD.CLSPECODE, '*', '%')) "
                    + "AND ('" + clientSpecode2.replace("'", "''") + "' LIKE REPLACE(CAMPCARD.CLSPECODE2, '*', '%')) "
                    + "AND ('" + cyphCode.replace("'", "''") + "' LIKE REPLACE(CAMPCARD.CLCYPHCODE, '*', '%')) "
                    + "AND ((CAMPLINE.APPLYTYPE=1) OR ((CAMPLINE.APPLYTYPE=0) AND (";
            String conditions = "";
            // A failing item lookup ends the list with the conditions gathered so far
            try {
                // Each item code becomes one OR'd pattern, so APPLYTYPE 0 rows are fetched only
                // when their CONDITEMCODE matches an item on the document. APPLYTYPE 1 rows need
                // no match.
                for (Record line : PrintHelper.filterArray(((LineSet) ((TransactionPoster) session).getRecord()
                        .findField(getLineTable()).getChildren()).getItems(), new Predicate() {
                    @Override
                    public boolean test(Object element) {
                        return ((Record) element).findField("LINETYPE").getIntValue().equals(0)
                                || ((Record) element).findField("LINETYPE").getIntValue().equals(5);
                    }
                })) {
                    String itemCode = db.queryString("ITEMS", "CODE", "LOGICALREF=?",
                            new String[]{String.valueOf(line.findField("STOCKREF").getIntValue())});
                    conditions += "'" + String.valueOf(itemCode).replace("'", "''")
                            + "' LIKE REPLACE(CAMPLINE.CONDITEMCODE, '*', '%') OR ";
                }
            } catch (Exception ignoreLines) {
            }
            // With no goods lines, or when the first item lookup fails, conditions is empty.
            // lastIndexOf then returns -1 and substring throws. The catch below leaves the cursor
            // null, so neither pass runs, document-level campaigns included.
            String campaignSqlOrdered = (campaignSql + conditions.substring(0, conditions.lastIndexOf("OR")))
                    + " ))) " + "ORDER BY CAMPCARD.PRIORITYGRP,CAMPCARD.PRIORITY";
            campaignCursor = db.queryCursor(campaignSqlOrdered);
        } catch (Exception ignore) {
        }
        try {
            if (campaignCursor != null) {
                // Item-level discount campaigns, checked for every goods line
                for (Record line2 : PrintHelper.filterArray(((LineSet) ((TransactionPoster) session).getRecord()
                        .findField(getLineTable()).getChildren()).getItems(), new Predicate() {
                    @Override
                    public boolean test(Object element) {
                        return ((Record) element).findField("LINETYPE").getIntValue().equals(0)
                                || ((Record) element).findField("LINETYPE").getIntValue().equals(5);
                    }
                })) {
                    // A null item column throws, and the outer catch abandons the rest of both
                    // passes. Lines already added stay in the document.
                    HashMap<String, Object> item = db.queryRow("SELECT * FROM ITEMS WHERE LOGICALREF="
                            + line2.findField("STOCKREF").getIntValue());
                    String itemCode2 = item.get("CODE").toString().trim();
                    String itemSpecode = item.get("SPECODE").toString().trim();
                    String itemSpecode2 = item.get("SPECODE2").toString().trim();
                    String itemSpecode3 = item.get("SPECODE3").toString().trim();
                    String itemSpecode4 = item.get("SPECODE4").toString().trim();
                    String itemSpecode5 = item.get("SPECODE5").toString().trim();
                    // Per goods line, maps each campaign code to the first CAMPCARDREF seen for
                    // it. TreeMap ordering means refs are written in code order, not priority
                    // order.
                    TreeMap<String, Integer> finalCampaignCodes = new TreeMap<>();
                    // Rewinds so every goods line is checked against every campaign row, in
                    // PRIORITYGRP then PRIORITY order. On an empty result the first read below
                    // throws, and the outer catch skips both passes.
                    campaignCursor.moveToFirst();
                    while (true) {
                        // Every '*' is removed from CONDITEMCODE, so AB* matches item codes
                        // starting with AB. Only rows with LINETYPE 1 and APPLYTYPE 0 give
                        // item-level discounts.
                        if (itemCode2.startsWith(campaignCursor.getString(campaignCursor.getColumnIndex("CONDITEMCODE")).replace("*", ""))
                                && (campaignCursor.getShort(campaignCursor.getColumnIndex("LINETYPE")) == (short) 1)
                                && (campaignCursor.getShort(campaignCursor.getColumnIndex("APPLYTYPE")) == (short) 0)) {
                            Boolean specodeOK = false;
                            String cond = campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")).toString();
                            if (cond.equals("P1") || cond.equals("P2")) {
                                specodeOK = true;
                            }
                            if (cond.equals("2")) {
                                specodeOK = true;
                            }
                            if (cond.contains("P114") || cond.contains("P118") || cond.contains("P119") || cond.contains("P120") || cond.contains("P121")) {
                                if (cond.contains("P114") && (cond.replace("P114=", "").replace("\"", "")).equals(itemSpecode)) {
                                    specodeOK = true;
                                }
                                if (cond.contains("P118") && (cond.replace("P118=", "").replace("\"", "")).equals(itemSpecode2)) {
                                    specodeOK = true;
                                }
                                if (cond.contains("P119") && (cond.replace("P119=", "").replace("\"", "")).equals(itemSpecode3)) {
                                    specodeOK = true;
                                }
                                if (cond.contains("P120") && (cond.replace("P120=", "").replace("\"", "")).equals(itemSpecode4)) {
                                    specodeOK = true;
                                }
                                if (cond.contains("P121") && (cond.replace("P121=", "").replace("\"", "")).equals(itemSpecode5)) {
                                    specodeOK = true;
                                }
                            }
                            // P122..P126 compare against the client's special codes
                            if (cond.contains("P122") || cond.contains("P123") || cond.contains("P124") || cond.contains("P125") || cond.contains("P126")) {
                                String targetCode = "";
                                // Starts as P126 so the last branch only needs to set the target
                                // code.
                                String condCode = "P126";
                                // Only the first code found in this chain is tested, so a
                                // condition naming both P122 and P124 checks SPECODE only.
                                if (cond.contains("P122")) {
                                    targetCode = clientSpecode;
                                    condCode = "P122";
                                } else if (cond.contains("P123")) {
                                    targetCode = clientSpecode2;
                                    condCode = "P123";
                                } else if (cond.contains("P124")) {
                                    targetCode = clientSpecode3;
                                    condCode = "P124";
                                } else if (cond.contains("P125")) {
                                    targetCode = clientSpecode4;
                                    condCode = "P125";
                                } else if (cond.contains("P126")) {
                                    targetCode = clientSpecode5;
                                }
                                if (cond.contains(condCode)) {
                                    // Worked: P122="A" strips to =A and matches only when the
                                    // client's SPECODE is A. P123<>"B" strips to <>B and matches
                                    // when SPECODE2 is anything but B. This assignment can turn
                                    // specodeOK false, overriding an item special-code match
                                    // above.
                                    String stripped = cond.replace(condCode, "").replace("\"", "");
                                    if (stripped.contains("=")) {
                                        specodeOK = stripped.replace("=", "").equals(targetCode);
                                    } else {
                                        specodeOK = !stripped.replace("<>", "").equals(targetCode);
                                    }
                                }
                            }
                            double campAmount = 0.0;
                            String txtFormul = campaignCursor.getString(campaignCursor.getColumnIndex("FORMULA")).trim().replace(",", ".");
                            if (!txtFormul.isEmpty()) {
                                // Comma decimals become dots, and P1..P4 and P82 count as 1 before
                                // evaluation. The result is scaled by 100, so a formula evaluating
                                // to 0.05 gives a DISCPER of 5.0.
                                campAmount = PrintHelper.evaluateArithmetic(txtFormul.replace("P1", "1").replace("P2", "1").replace("P3", "1").replace("P4", "1").replace("P82", "1")) * 100.0;
                            }
                            if (campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")).toUpperCase().contains("FICLC")) {
                                // & and | become && and || before the expression is handed to
                                // Formula.
                                String conditionExpr = ((expandFormulas("FICLC",
                                        campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")))
                                        .replace("&", "&&")).replace("|", "||"));
                                try {
                                    // If evaluation throws, specodeOK keeps the value from the
                                    // special-code checks; otherwise the FICLC result replaces it.
                                    specodeOK = new Formula(conditionExpr).evaluate().doubleValue() > 0.0;
                                } catch (Exception ignored) {
                                }
                            }
                            // A V1 condition replaces any earlier result, and since it is checked
                            // last it decides the match.
                            if (campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")).toUpperCase().contains("V1")) {
                                specodeOK = checkVariableCondition(line2.findField("STOCKREF").getIntValue(),
                                        campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")),
                                        campaignCursor.getString(campaignCursor.getColumnIndex("VARIABLEDEFS1")));
                            }
                            // A matching row whose formula is empty or evaluates to 0 adds no
                            // discount line and is not recorded in finalCampaignCodes.
                            if ((campAmount != 0.0) && specodeOK) {
                                String campCode = campaignCursor.getString(campaignCursor.getColumnIndex("CODE")).toString().trim();
                                if (!finalCampaignCodes.containsKey(campCode)) {
                                    finalCampaignCodes.put(campCode, campaignCursor.getInt(campaignCursor.getColumnIndex("CAMPCARDREF")));
                                }
                                // Discount line goes right after the goods line and its existing children
                                try {
                                    new JSONObject();
                                    Integer lineRef = line2.findField("LOGICALREF").getIntValue();
                                    Integer afterInline = ((LineSet) ((TransactionPoster) session).getRecord()
                                            .findField(getLineTable()).getChildren()).indexOfLogicalRef(lineRef);
                                    Integer lastLine = ((LineSet) ((TransactionPoster) session).getRecord()
                                            .findField(getLineTable()).getChildren()).findLastChildIndex(line2.findField("LOGICALREF").getIntValue());
                                    // Worked: a goods line at index 3 with no children gives
                                    // nextIndex 5, and the new line is read back from index 4. If
                                    // its last child is at index 6, nextIndex is 8.
                                    Integer nextIndex = (lastLine == null ? afterInline : lastLine) + 2;
                                    LineSet lineSet2 = (LineSet) ((TransactionPoster) session).getRecord()
                                            .findField(getLineTable()).getChildren();
                                    lineSet2.addItemAt(nextIndex);
                                    Record discItem = lineSet2.getItem(nextIndex - 1);
                                    discItem.findField("STOCKREF").setValue(0);
                                    discItem.findField("CALCTYPE").setValue(1);
                                    discItem.findField("LINETYPE").setValue(2);
                                    discItem.findField("DISCPER").setValue(campAmount);
                                    discItem.findField("PARENTLNREF").setValue(line2.findField("LOGICALREF").getIntValue());
                                    discItem.findField("CAMPAIGNREFS1").setValue(campaignCursor
                                            .getInt(campaignCursor.getColumnIndex("CAMPCARDREF")));
                                    discItem.findField("CMPGLINEREF").setValue(campaignCursor
                                            .getInt(campaignCursor.getColumnIndex("LOGICALREF")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Set whether or not the insertion above succeeded.
                                campaignApplied = true;
                            }
                        }
                        if (!campaignCursor.moveToNext()) {
                            break;
                        }
                    }
                    if (!finalCampaignCodes.isEmpty()) {
                        Short campIndex = 1;
                        // CAMPAIGNREFS1, 2 and so on are overwritten in code order, replacing
                        // whatever the goods line held in those slots.
                        for (String cCode : finalCampaignCodes.keySet()) {
                            line2.findField("CAMPAIGNREFS" + campIndex).setValue(finalCampaignCodes.get(cCode));
                            campIndex = (short) (campIndex + 1);
                        }
                    }
                }
                // Document-level (FISCCLC) campaigns add free item lines once all lines are handled
                campaignCursor.moveToFirst();
                while (true) {
                    try {
                        if ((campaignCursor.getShort(campaignCursor.getColumnIndex("LINETYPE")) == 3)
                                && (campaignCursor.getShort(campaignCursor.getColumnIndex("APPLYTYPE")) == 1)
                                && campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION"))
                                .toUpperCase().contains("FISCCLC")) {
                            String conditionExpr = ((expandFormulas("FISCCLC",
                                    campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")))
                                    .replace("&", "&&")).replace("|", "||"));
                            boolean condMet = false;
                            try {
                                condMet = new Formula(conditionExpr).evaluate().doubleValue() > 0.0;
                            } catch (Exception ignored) {
                            }
                            if (condMet) {
                                // FORMULA goes through FISCCLC and DIV expansion and must then
                                // read as a plain number; a value of 0 adds nothing.
                                double fiscAmount = Double.valueOf(expandFormulas("DIV", expandFormulas("FISCCLC",
                                        campaignCursor.getString(campaignCursor.getColumnIndex("FORMULA")))));
                                if (fiscAmount != 0) {
                                    // The item-code prefix is read from CONDITION, not FORMULA.
                                    final String formulaStr = campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION"));
                                    // First argument of the FISCCLC(...) call in the condition
                                    String campAmountParam = new Object() {
                                        public String extractCode() {
                                            int firstPos = formulaStr.indexOf("FISCCLC");
                                            int strLen = 0;
                                            if (firstPos != -1) {
                                                for (int i = firstPos; i < formulaStr.length(); i++) {
                                                    char comp = formulaStr.charAt(i);
                                                    strLen++;
                                                    if (comp == ')') {
                                                        break;
                                                    }
                                                }
                                            }
                                            // The start and end offsets go through a comma-joined
                                            // string and back; the result equals firstPos and
                                            // firstPos + strLen.
                                            String[] positions = (firstPos + "," + (firstPos + strLen)).split(",");
                                            String extract = formulaStr.substring(Integer.valueOf(positions[0]),
                                                    Integer.valueOf(positions[1]));
                                            int openParen = extract.indexOf(40);
                                            String stripped = extract.substring(openParen + 1);
                                            return stripped.replace(")", "").replace("\"", "").split(",")[0];
                                        }
                                    }.extractCode();
                                    new Object() {
                                        // Tags every goods line whose item SPECODE starts with
                                        // prefix. The campaign ref goes into the first of
                                        // CAMPAIGNREFS1..5 still holding 0; a line with all five
                                        // slots taken is left as is. Any exception ends tagging
                                        // for lines not yet reached.
                                        public void applyCampaign(String prefix, Integer campaignRef) {
                                            try {
                                                for (Record ln : PrintHelper.filterArray(((LineSet) ((TransactionPoster) session).record
                                                        .findField(getLineTable()).getChildren()).items, new Predicate() {
                                                    @Override
                                                    public boolean test(Object el) {
                                                        return ((Record) el).findField("LINETYPE").getIntValue().equals(0)
                                                                || ((Record) el).findField("LINETYPE").getIntValue().equals(5);
                                                    }
                                                })) {
                                                    String spe = db.queryString("ITEMS", "SPECODE", "LOGICALREF=?",
                                                            new String[]{String.valueOf(ln.findField("STOCKREF").getIntValue())});
                                                    if (spe.startsWith(prefix)) {
                                                        Integer slot = 1;
                                                        do {
                                                            if (ln.findField("CAMPAIGNREFS" + slot).getIntValue().equals(0)) {
                                                                ln.findField("CAMPAIGNREFS" + slot).setValue(campaignRef);
                                                                break;
                                                            }
                                                            slot = slot + 1;
                                                        } while (slot <= 5);
                                                    }
                                                }
                                            } catch (Exception ignored3) {
                                            }
                                        }
                                    }.applyCampaign(campAmountParam,
                                            campaignCursor.getInt(campaignCursor.getColumnIndex("CAMPCARDREF")));
                                    try {
                                        LineSet fiscLineSet = (LineSet) ((TransactionPoster)
                                                session).getRecord().findField(getLineTable()).getChildren();
                                        // The free line is appended at the end of the list, not
                                        // next to any goods line.
                                        fiscLineSet.addItem();
                                        Record fiscItem = fiscLineSet.getItem(fiscLineSet.size() - 1);
                                        fiscItem.findField("STOCKREF").setValue(campaignCursor
                                                .getInt(campaignCursor.getColumnIndex("ITEMREF")));
                                        fiscItem.findField("CALCTYPE").setValue(1);
                                        fiscItem.findField("LINETYPE").setValue(1);
                                        fiscItem.findField("GLOBTRANS").setValue(1);
                                        fiscItem.findField("DISCPER").setValue(100);
                                        fiscItem.findField("AMOUNT").setValue(fiscAmount);
                                        Double itemPrice = 0.0;
                                        try {
                                            // Price is the first space-separated token of the last
                                            // price text for the client's CYPHCODE; any failure
                                            // leaves 0.0.
                                            itemPrice = Double.parseDouble(db.getLastPriceText(
                                                    campaignCursor.getInt(campaignCursor.getColumnIndex("ITEMREF")),
                                                    cyphCode).split(" ")[0]);
                                        } catch (Exception ignorePrice) {
                                        }
                                        fiscItem.findField("PRICE").setValue(itemPrice);
                                        // Worked: price 2.5 and amount 4 give a TOTAL of 10.0.
                                        fiscItem.findField("TOTAL").setValue(itemPrice * fiscAmount);
                                        fiscItem.findField("LINENET").setValue(10.0);
                                        fiscItem.findField("USREF").setValue(campaignCursor
                                                .getInt(campaignCursor.getColumnIndex("USREF")));
                                        fiscItem.findField("UOMREF").setValue(campaignCursor
                                                .getInt(campaignCursor.getColumnIndex("UOMREF")));
                                        fiscItem.findField("UINFO1").setValue(1.0);
                                        fiscItem.findField("UINFO2").setValue(1.0);
                                        fiscItem.findField("CAMPAIGNREFS1").setValue(campaignCursor
                                                .getInt(campaignCursor.getColumnIndex("CAMPCARDREF")));
                                        fiscItem.findField("CMPGLINEREF").setValue(campaignCursor
                                                .getInt(campaignCursor.getColumnIndex("LOGICALREF")));
                                    } catch (Exception insertErr) {
                                        insertErr.printStackTrace();
                                    }
                                    campaignApplied = true;
                                }
                            }
                        }
                        if (!campaignCursor.moveToNext()) {
                            break;
                        }
                    } catch (Exception e) {
                        // Any failure on one row ends the document-level pass for all later rows.
                        // One example is a FORMULA that does not expand to a plain number for
                        // Double.valueOf.
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Closed after both passes, including when either pass ended in an exception.
        if (campaignCursor != null) {
            campaignCursor.close();
        }
        if (campaignApplied) {
            PrintHelper.showToast(this, "Kampanya Uyguland\u0131 !..");
        }
        // Runs whether or not any campaign was applied.
        refresh();
    }
}
