package com.lanterex.commerce;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import app.common.PrintHelper;
import app.data.Predicate;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.SessionData;
import app.erp.records.TransactionPoster;
import app.ui.DbHelper;
import app.ui.OrderListener;
import app.util.StringUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Sipariş giriş ekranı etkinliği.
 */
public class OrderEnterActivity extends Activity
                                implements View.OnClickListener, OrderListener {
    /**
     * This field is static, so it is shared by all instances. It is cast to TransactionPoster
     * wherever document lines are read.
     */
    public static SessionData session;      // Aktif oturum verisi
    public DbHelper db;
    public int clientRef;
    public int workingMode;
    public ListView orderListView;
    public Integer warehouseRef;
    public int paymentType;
    public int clientRef2;
    public Short orderStatus;        // Sipariş durumu
    public String documentClass;

    /**
     * Applies the active sales conditions (ASCOND) to the stock lines of the current document.
     * For every condition whose item, client and payment code filters match a stock line,
     * a discount line is inserted under that line, its percentage taken from the
     * condition's DECARDS formula.
     */
    public final void applyConditions() {
        // 1. Bugünün tarihi 'yyyy-MM-dd 00:00:00'
        String dateTime;
        {
            // Only the day is kept and midnight is appended. Compared as text, a condition whose
            // ENDDATE falls on today still passes.
            SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
            dateTime = dtf.format(new Date()) + " 00:00:00";
        }
        // 2. USETYPE of the conditions to look for
        int useType = 1;
        // eger orFiche ise
        if (documentClass.equals("ORFICHE")) {
            // documentClass and orderStatus must be set before this call. A null orderStatus fails
            // on unboxing. ORFICHE with status 1, or another class with status 6, 7 or 8, selects
            // USETYPE 3; everything else selects 1.
            if (orderStatus.shortValue() == 1)
                useType = 3;
        } else {
            if (orderStatus.shortValue() == 7
                    || orderStatus.shortValue() == 8
                    || orderStatus.shortValue() == 6)
                useType = 3;
        }

        // 3. clientCode, clientSpecode, paymentCode from db
        String clientCode = "";
        String clientSpecode = "";
        String paymentCode = "";
        try {
            // A missing client row or column lands in the outer catch and leaves the remaining
            // codes empty. A missing payment plan clears only paymentCode.
            HashMap<String, Object> client = db.queryRow("SELECT * FROM CLCARD WHERE LOGICALREF=" + String.valueOf(clientRef));
            clientCode = client.get("CODE").toString().trim();
            clientSpecode = client.get("SPECODE").toString().trim();
            try {
                paymentCode = db.getPaymentPlan(workingMode).get("CODE").toString().trim();
            } catch (Exception e) {
                // payment code stays empty
            }
        } catch (Exception e) {
            // not fatal
        }
        // 4. Query ASCOND table for the active conditions of today.
        String sql = "SELECT * FROM ASCOND WHERE USETYPE=" + useType
                   + " AND (LINETYPE=1)  AND (BEGDATE <= '" + dateTime + "')"
                   + "  AND (ENDDATE >= '" + dateTime + "')"
                   + "  AND (ACTIVE=1) ORDER BY USETYPE, LINENO_";
        Cursor c = db.queryCursor(sql);
        boolean hasChanges = false;
        if (c != null) {
            // 5. Stock lines (LINETYPE 0 or 5) of the current document
            for (Iterator iterator = PrintHelper.filter(((LineSet) StringUtils.linesOf(this, ((TransactionPoster) session).document)).items,
                    new Predicate() {
                        @Override
                        public boolean test(Object o) {
                            Record l = (Record) o;
                            // Only lines of type 0 or 5 receive conditions.
                            return l.findField("LINETYPE").getIntValue().equals(0)
                                    || l.findField("LINETYPE").getIntValue().equals(5);
                        }
                    }).iterator(); iterator.hasNext();) {
                Record line = (Record) iterator.next();
                HashMap<String, Object> currentStkCard = db.queryRow("SELECT * FROM ITEMS WHERE LOGICALREF=" + String.valueOf(line.findField("STOCKREF").getIntValue()));
                String itemCode2 = StringUtils.getString(currentStkCard, "CODE");
                String itemSpecode = StringUtils.getString(currentStkCard, "SPECODE");
                // for each applicable condition
                if (c.moveToFirst()) {
                    do {
                        String STCODES = c.getString(c.getColumnIndex("STCODES"));
                        String CARICODES = c.getString(c.getColumnIndex("CICODES"));
                        String PAYCODES = c.getString(c.getColumnIndex("PAYCODES"));
                        // The list separator: ';', '~' (range), '&' or ' '
                        char stSep = STCODES.indexOf(";") > 0 ? ';' : (STCODES.indexOf("~") > 0 ? '~' : (STCODES.indexOf("&") > 0 ? '&' : ' '));
                        char caSep = CARICODES.indexOf(";") > 0 ? ';' : (CARICODES.indexOf("~") > 0 ? '~' : (CARICODES.indexOf("&") > 0 ? '&' : ' '));
                        String[] stArr = (STCODES.contains("MALKOD") || STCODES.contains("MKOD") ||
                            STCODES.contains("ITEMCODE") || STCODES.contains("ITC")) && STCODES.indexOf("[") > 0 && STCODES.lastIndexOf("]") > 0 ?
                            STCODES.substring(STCODES.indexOf("[") + 1, STCODES.lastIndexOf("]")).split(String.valueOf(stSep)) : null;
                        String[] caArr = (CARICODES.contains("CARIKOD") || CARICODES.contains("CKOD") ||
                            CARICODES.contains("CLCODE") || CARICODES.contains("CLC")) && CARICODES.indexOf("[") > 0 && CARICODES.lastIndexOf("]") > 0 ?
                            CARICODES.substring(CARICODES.indexOf("[") + 1, CARICODES.lastIndexOf("]")).split(String.valueOf(caSep)) : null;
                        // Payment codes are always split on ';', whatever separator the text
                        // holds.
                        String[] paArr = (PAYCODES.contains("OPL")) && PAYCODES.indexOf("[") > 0 && PAYCODES.lastIndexOf("]") > 0 ?
                            PAYCODES.substring(PAYCODES.indexOf("[") + 1, PAYCODES.lastIndexOf("]")).split(";") : null;
                        String[] sbArr = null;
                        if (STCODES.contains("MOKOD") || STCODES.contains("MALOKOD") ||
                            STCODES.contains("ITEMSPECODE") || STCODES.contains("ICSC")) {
                            int i1 = STCODES.indexOf("[");
                            int i2 = STCODES.lastIndexOf("]");
                            if ((i1 > 0) && (i2 > 0)) {
                                String b = STCODES.substring(i1 + 1, i2);
                                sbArr = b.split(String.valueOf(stSep));
                            }
                        }
                        String[] caSpecArr = (CARICODES.contains("COKOD") || CARICODES.contains("CARIOKOD") ||
                            CARICODES.contains("CLNTSPECODE") || CARICODES.contains("CCSC")) && CARICODES.indexOf("[") > 0 && CARICODES.lastIndexOf("]") > 0 ?
                            CARICODES.substring(CARICODES.indexOf("[") + 1, CARICODES.lastIndexOf("]")).split(String.valueOf(caSep)) : null;
                        // Only use conditions whose item, client and payment codes match.
                        if (!STCODES.equals("*") && STCODES.length() != 0 && !itemCode2.startsWith(STCODES.replace("*", ""))) {
                            String unpacked = itemCode2.replace("*", "");
                            boolean fits = false;
                            // A list matches by prefix. A '~' range needs exactly two bounds and
                            // compares them as text, so "A10" sorts before "A9". A '&' list
                            // matches nothing here.
                            if (stArr != null && (stSep == ';' || stSep == ' ')) {
                                for (String s : stArr) {
                                    if (unpacked.startsWith(s.replace("*",""))) { fits = true; break; }
                                }
                            } else if (stSep == '~' && stArr != null && stArr.length == 2) {
                                String lo = stArr[0], hi = stArr[1], t = unpacked.replace("*","");
                                if (t.compareTo(lo) >= 0 && t.compareTo(hi) <= 0) fits = true;
                            }
                            // The item special code is tried only when the item code fails. It
                            // uses the separator found in STCODES.
                            if (!fits) {
                                // check sbArr (item special code)
                                String spec = itemSpecode.replace("*","");
                                boolean specFits = false;
                                if (sbArr != null && (stSep == ';' || stSep == ' ')) {
                                    for (String s : sbArr) {
                                        if (spec.startsWith(s.replace("*",""))) { specFits = true; break; }
                                    }
                                } else if (stSep == '~' && sbArr != null && sbArr.length == 2) {
                                    String lo = sbArr[0], hi = sbArr[1], t = spec.replace("*","");
                                    if (t.compareTo(lo) >= 0 && t.compareTo(hi) <= 0) specFits = true;
                                }
                                // A continue inside this do-while jumps to the moveToNext() test,
                                // so the condition is skipped and the loop goes on to the next
                                // one.
                                if (!specFits) continue;
                            }
                        }
                        // Check clientCode
                        if (!CARICODES.equals("*") && CARICODES.length() != 0 && !clientCode.startsWith(CARICODES.replace("*", ""))) {
                            String unpacked = clientCode.replace("*", "");
                            boolean fits = false;
                            if (caArr != null && (caSep == ';' || caSep == ' ')) {
                                for (String s : caArr) {
                                    if (unpacked.startsWith(s.replace("*",""))) { fits = true; break; }
                                }
                            } else if (caSep == '~' && caArr != null && caArr.length == 2) {
                                String lo = caArr[0], hi = caArr[1], t = unpacked.replace("*","");
                                if (t.compareTo(lo) >= 0 && t.compareTo(hi) <= 0) fits = true;
                            }
                            if (!fits) {
                                // check caSpecArr (client special code)
                                String spec = clientSpecode.replace("*","");
                                boolean specFits = false;
                                if (caSpecArr != null && (caSep == ';' || caSep == ' ')) {
                                    for (String s : caSpecArr) {
                                        if (spec.startsWith(s.replace("*",""))) { specFits = true; break; }
                                    }
                                } else if (caSep == '~' && caSpecArr != null && caSpecArr.length == 2) {
                                    String lo = caSpecArr[0], hi = caSpecArr[1], t = spec.replace("*","");
                                    if (t.compareTo(lo) >= 0 && t.compareTo(hi) <= 0) specFits = true;
                                }
                                if (!specFits) continue;
                            }
                        }
                        // Check paymentCode
                        if (!PAYCODES.equals("*") && PAYCODES.length() != 0 && !paymentCode.startsWith(PAYCODES.replace("*", ""))) {
                            String unpacked = paymentCode.replace("*", "");
                            boolean fits = false;
                            // Payments match only by prefix against the list; a range or '&' form
                            // never fits.
                            if (paArr != null) {
                                // just prefix match
                                for (String s : paArr) {
                                    if (unpacked.startsWith(s.replace("*",""))) { fits = true; break; }
                                }
                            }
                            if (!fits) continue;
                        }
                        // 6. Passed all filters; CARDREF refers to a DECARDS LOGICALREF.
                        if (c.getShort(c.getColumnIndex("LINETYPE")) == 1) {
                            // 7. Evaluate the card's formula to get the percent value.
                            String discountExpr = db.queryString("DECARDS", "FORMULA", "LOGICALREF=?", new String[]{String.valueOf(c.getString(c.getColumnIndex("CARDREF")))})
                                .toString().replace("P1", "1").replace("P2", "1").replace("P3", "1").replace("P4", "1")
                                .replace(",", ".");
                            double discountPercent = 0.0;
                            try {
                                // On a formula error the percent stays 0, so no line is added for
                                // this condition.
                                discountPercent = PrintHelper.evaluate(discountExpr) * 100.0;
                            } catch (Exception e) {
                                Log.e("Hata", "Koşul Formulu " + e.getMessage());
                            }
                            if (discountPercent != 0.0) {
                                // 8. Insert a discount line after the line (or after its last child line).
                                try {
                                    int condCardRef = c.getInt(c.getColumnIndex("CARDREF"));
                                    Integer parentIdx = ((LineSet) ((TransactionPoster) session).document
                                        .getTable(getLineTable()).getRows())
                                        .indexOfLogicalRef(line.findField("LOGICALREF").getIntValue());
                                    Integer followupIdx = ((LineSet) ((TransactionPoster) session).document
                                        .getTable(getLineTable()).getRows())
                                        .findLastChildIndex(line.findField("LOGICALREF").getIntValue());
                                    // The discount goes after the last child of the line, if it
                                    // has one, so it follows that line's existing sublines.
                                    if (followupIdx != null) parentIdx = followupIdx;
                                    Integer toAddAfterIndex = parentIdx.intValue() + 2;
                                    LineSet lines = (LineSet) ((TransactionPoster) session).document
                                        .getTable(getLineTable()).getRows();
                                    lines.addItemAt(toAddAfterIndex.intValue());
                                    lines.getItem(toAddAfterIndex.intValue() - 1)
                                        .findField("STOCKREF").setValue(condCardRef);
                                    lines.getItem(toAddAfterIndex.intValue() - 1)
                                        .findField("CALCTYPE").setValue(2);
                                    lines.getItem(toAddAfterIndex.intValue() - 1)
                                        .findField("LINETYPE").setValue(2);
                                    lines.getItem(toAddAfterIndex.intValue() - 1)
                                        .findField("DISCPER").setValue(discountPercent);
                                    lines.getItem(toAddAfterIndex.intValue() - 1)
                                        .findField("PARENTLNREF").setValue(line.findField("LOGICALREF").getIntValue());
                                    lines.getItem(toAddAfterIndex.intValue() - 1)
                                        .findField("CONDITIONREF").setValue(c.getInt(c.getColumnIndex("LOGICALREF")));
                                    hasChanges = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            }
        }
        // The cursor is closed once, after all lines have been processed.
        if (c != null) c.close();
        // update ui after if change
        if (hasChanges) PrintHelper.showToast(this, "Satış Koşulları Uygulandı !..");
        refresh();
    }
    
}
