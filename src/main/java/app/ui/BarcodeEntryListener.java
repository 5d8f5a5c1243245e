/*
 * Click handler that turns a scanned barcode and a quantity into a change on the lines of the
 * transaction held in OrderEnterActivity.session. It tries three things in order. First, for stock
 * documents in status 1 or 8 that have order-linked lines, it raises a line that still has open
 * quantity. Next, if allowed, it adds to an existing line with the same item and unit. Otherwise
 * it either opens LinesEntryActivity or appends a new line priced by PriceResolver. Each step
 * looks up the barcode again through queryBarcodeUnits, and updated213 stops the later steps once
 * a line has changed.
 */
package app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.common.PrintHelper;
import app.data.NamedAmount;
import app.data.Predicate;
import app.data.PriceResolver;
import app.erp.records.Item;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;

import app.util.StringUtils;

import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.LinesEntryActivity;
import com.lanterex.commerce.OrderEnterActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Keeps the activity and the four input widgets it reads on each click; no other state is kept
 * between clicks.
 */
public class BarcodeEntryListener implements View.OnClickListener {
    public final OrderEnterActivity orderActivity;
    public final EditText barcodeText;
    public final CheckBox barcodeCheck;
    public final EditText quantityText;
    public final CheckBox openLinesCheck;

    public BarcodeEntryListener(OrderEnterActivity orderActivity, EditText barcodeText, CheckBox barcodeCheck, EditText quantityText, CheckBox openLinesCheck) {
        this.orderActivity = orderActivity;
        this.barcodeText = barcodeText;
        this.barcodeCheck = barcodeCheck;
        this.quantityText = quantityText;
        this.openLinesCheck = openLinesCheck;
    }

    @Override
    public void onClick(View v) {
        // 1. Read barcode and quantity
        String barcode = barcodeText.getText().toString();
        String qtyStr = quantityText.getText().toString();

        // 2. Shorten long barcodes that start with 010 or 012
        if (barcodeCheck.isChecked() &&
                barcode.length() > 90 &&
                (barcode.startsWith("012") || barcode.startsWith("010"))) {
            // Only runs with the barcode option checked, a length over 90 and a 012 or 010 prefix.
            // A 95-character code starting with 010 is cut from offset 3, but a 90-character one
            // is kept whole because the test is strict.
            barcode = PrintHelper.substringClamped(barcode, 3, 13);
        }

        // 3. Exit if empty
        if (barcode.length() == 0) {
            // This return comes before the clean-up at the end, so an empty barcode leaves the
            // quantity text as it was typed.
            return;
        }

        // 4. Parse barcode value and unit
        double qty = qtyStr.length() == 0 ? 0 : Double.parseDouble(qtyStr);
        // From here on, the amount returned by parseScaleBarcode is the quantity, and the returned
        // name is the barcode used for every unit lookup.
        NamedAmount parseResult = orderActivity.database.parseScaleBarcode(barcode, qty);

        Double quantity = parseResult.amount;
        String unitBarcode = parseResult.name;

        // Get document lines
        Record mainDoc = ((TransactionPoster) OrderEnterActivity.session).record;
        LineSet lineSet = (LineSet) StringUtils.getLines(orderActivity, mainDoc);
        // Only order-linked lines, those with a nonzero ORDFICHEREF, are kept; the open-quantity
        // step below needs at least one.
        ArrayList<Record> lines = PrintHelper.filterArray(lineSet.items, new Predicate() {
            @Override
            public boolean test(Object row) {
                return StringUtils.getInt((Record) row, "ORDFICHEREF") != 0;
            }
        });

        // Becomes true once any step has changed a line; later steps test it and skip.
        boolean updated213 = false;

        // Lines taken over from orders: raise the amount of a line that still has open quantity
        if (orderActivity.docClass.contains("STFICHE") &&
                (orderActivity.status == 1 || orderActivity.status == 8) &&
                lines.size() != 0) {

            final Object av = new Object() {
            };
            // The quantity, amount and discount fields of OrderCounters receive the barcode row's
            // ITEMREF, UNITLINEREF and VARIANTREF.
            final OrderCounters cos = new OrderCounters(orderActivity);

            try {
                // If no row is found, or the lookup throws, the exception is swallowed and the
                // counters keep the values they were created with.
                Cursor c = orderActivity.database.queryBarcodeUnits(unitBarcode);
                if (c.moveToFirst()) {
                    cos.quantity = c.getInt(c.getColumnIndex("ITEMREF"));
                    cos.amount = c.getInt(c.getColumnIndex("UNITLINEREF"));
                    cos.discount = c.getInt(c.getColumnIndex("VARIANTREF"));
                }
                c.close();
            } catch (Exception ignore) {
            }

            // Process if line found
            boolean changed213 = false;
            // Both the item ref and the unit-line ref must be nonzero for a line to be searched.
            if (cos.quantity != 0 && cos.amount != 0) {
                Record mainDoc213 = ((TransactionPoster) OrderEnterActivity.session).record;
                LineSet lineSet213 = (LineSet) StringUtils.getLines(orderActivity, mainDoc213);

                ArrayList<Record> filtered = PrintHelper.filterArray(lineSet213.items, new ItemFilter(av, cos));

                for (Record lineRec : filtered) {
                    Double amount = lineRec.findField("AMOUNT").getDoubleValue();
                    DbHelper database = orderActivity.database;
                    String stockRef = String.valueOf(lineRec.findField("STOCKREF").getValue());
                    String logicalRef = String.valueOf(lineRec.findField("ORDTRANSREF").getValue());

                    // Reads WAIT from ORFLINE_TEMPS for the line's STOCKREF and ORDTRANSREF; this
                    // is the limit the line's AMOUNT is compared against.
                    Double filledAmount = database.queryDoubleValue(
                            "ORFLINE_TEMPS", "WAIT", "STOCKREF=? AND LOGICALREF=?",
                            new String[]{stockRef, logicalRef});
                    // Only the first line whose AMOUNT is below that limit is raised. For example,
                    // AMOUNT 2, WAIT 5 and a scanned quantity of 1 give 3, and the loop stops.
                    if (amount < filledAmount) {
                        lineRec.findField("AMOUNT").setValue(quantity + amount);
                        changed213 = true;
                        break;
                    }
                }
                if (changed213) {
                    orderActivity.refresh();
                }
            }

            // Carries the outcome out of this block so that step 5 and step 6 are skipped when a
            // line was raised.
            updated213 = Boolean.valueOf(changed213);
        }

        // 5. Otherwise add the quantity to an existing line with the same item and unit
        if (orderActivity.allowUpdateDocNumber && updated213 == false) {
            // Repeats the barcode lookup into fresh counters, with the same field mapping and the
            // same silent failure as above.
            OrderCounters counters = new OrderCounters(orderActivity);
            try {
                Cursor c = orderActivity.database.queryBarcodeUnits(unitBarcode);
                if (c.moveToFirst()) {
                    counters.quantity = c.getInt(c.getColumnIndex("ITEMREF"));
                    counters.amount = c.getInt(c.getColumnIndex("UNITLINEREF"));
                    counters.discount = c.getInt(c.getColumnIndex("VARIANTREF"));
                }
                c.close();
            } catch (Exception ignore) {
            }

            if (counters.quantity != 0 && counters.amount != 0) {
                Record mainDoc2 = ((TransactionPoster) OrderEnterActivity.session).record;
                final OrderCounters finalCounters = counters;
                // Takes the first line whose STOCKREF equals the item ref and whose UOMREF equals
                // the unit-line ref; null means no line matches.
                Record targetLine = PrintHelper.findFirstInArray(
                        ((LineSet) StringUtils.getLines(orderActivity, mainDoc2)).items,
                        new Predicate() {
                            @Override
                            public boolean test(Object a) {
                                Record rec = ((Record) a);
                                return rec.findField("STOCKREF").getIntValue().equals(finalCounters.quantity) &&
                                        rec.findField("UOMREF").getIntValue().equals(finalCounters.amount);
                            }
                        }
                );
                if (targetLine != null) {
                    Item amountField = targetLine.findField("AMOUNT");
                    double currentAmount = StringUtils.getDouble(targetLine, "AMOUNT");
                    // Adds the scanned quantity to the current AMOUNT, so 3 plus a scan of 1 gives
                    // 4. The line's LOGICALREF then has its barcode count raised.
                    amountField.setValue(quantity + currentAmount);
                    BarcodeCounter counter = new BarcodeCounter(orderActivity);
                    counter.incrementBarcodeCount(targetLine.findField("LOGICALREF").getIntValue());
                    this.orderActivity.refresh();
                    updated213 = true;
                }
            }
        }

        // 6. If not updated, proceed to open line entry or create new
        if (updated213 == false) {
            // With the open-lines option checked, the user completes the line in
            // LinesEntryActivity instead of having it built here.
            if (openLinesCheck.isChecked()) {
                // Barcode look up, intent to LinesEntryActivity
                Integer itemRef = 0;
                Integer unitLineRef = 0;

                try {
                    Cursor c = orderActivity.database.queryBarcodeUnits(unitBarcode);
                    if (c.moveToFirst()) {
                        itemRef = c.getInt(c.getColumnIndex("ITEMREF"));
                        unitLineRef = c.getInt(c.getColumnIndex("UNITLINEREF"));
                        c.getInt(c.getColumnIndex("VARIANTREF"));
                    }
                    c.close();
                } catch (Exception ignore) {
                }

                boolean ok = true;
                // An item ref of 0 plays the default notification sound and shows a not-found
                // toast, and no activity is started. A failure to play the sound is only printed.
                if (itemRef == 0) {
                    try {
                        Uri notification2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(orderActivity.getApplicationContext(), notification2);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PrintHelper.showToast(orderActivity, "Barkodlu malzeme bulunamadı.");
                    ok = false;
                }

                if (ok) {
                    // Passes the item and unit-line refs along with the document class and mode;
                    // CHANGE false and LineReference 0 are sent with it.
                    Intent intent = new Intent(orderActivity.getApplicationContext(), LinesEntryActivity.class);
                    intent.putExtra("ITEMSREF", itemRef);
                    intent.putExtra("CHANGE", false);
                    intent.putExtra("LineReference", 0);
                    intent.putExtra("DOC", orderActivity.docClass);
                    intent.putExtra("BarcodeUnitlineId", unitLineRef);
                    intent.putExtra("BelgeOdemeId", orderActivity.mode);
                    orderActivity.startActivity(intent);
                }
            } else {
                // Add a new line for the scanned item with its resolved price
                HashMap<String, Object> cariyelerhashmap = new HashMap<String, Object>();
                // The CODE and SPECODE of the client row go into the map given to the price
                // resolver. Paydefref comes from orderActivity.mode, and if no client row is found
                // the map stays empty.
                String cariyelerSql = "SELECT CODE, SPECODE, PAYMENTREF FROM CLCARD WHERE LOGICALREF=" + orderActivity.clientRef;
                Cursor cariyelerq = orderActivity.database.queryCursor(cariyelerSql);
                if (cariyelerq.moveToNext()) {
                    cariyelerhashmap.put("caricode", cariyelerq.getString(0));
                    cariyelerhashmap.put("carispecode", cariyelerq.getString(1));
                    cariyelerhashmap.put("Paydefref", orderActivity.mode);
                }
                cariyelerq.close();

                Integer itemRef = 0;
                Integer unitLineRef = 0;
                Integer variantRef = 0;

                try {
                    Cursor c = orderActivity.database.queryBarcodeUnits(unitBarcode);
                    if (c.moveToFirst()) {
                        itemRef = c.getInt(c.getColumnIndex("ITEMREF"));
                        unitLineRef = c.getInt(c.getColumnIndex("UNITLINEREF"));
                        variantRef = c.getInt(c.getColumnIndex("VARIANTREF"));
                    }
                    c.close();
                } catch (Exception ignore) {
                }

                PriceResolver priceResolver = new PriceResolver(orderActivity.getApplicationContext());

                // The access keys for right 1 of the current user are passed to the resolver with
                // the item, client map, date, document class, status and unit-line ref.
                String rights = orderActivity.database.getAccessKeys(1, HomeActivity.currentUser.userId);
                Date today = new Date();
                priceResolver.resolve(itemRef, rights, cariyelerhashmap, today, orderActivity.docClass, orderActivity.status, unitLineRef);

                boolean ok = true;

                // The checks do not stop one another, so a single scan can show more than one
                // toast. Any failed check leaves ok false and no line is added.
                if (priceResolver.trackType > 2) {
                    PrintHelper.showToast(orderActivity, "Malzeme izleme yöntemi uygun değil.");
                    ok = false;
                }

                if (priceResolver.itemRef == 0) {
                    try {
                        Uri notification2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(orderActivity.getApplicationContext(), notification2);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PrintHelper.showToast(orderActivity, "Barkodlu malzeme bulunamadı.");
                    ok = false;
                }

                // A zero quantity is rejected in every status except 61.
                if (orderActivity.status != 61 && quantity == 0) {
                    PrintHelper.showToast(orderActivity, "Miktar hatalı");
                    ok = false;
                }

                if (ok) {
                    try {
                        // The new line is appended at the end, so each getItem(items.length - 1)
                        // below addresses the row just inserted.
                        LineSet lineSet3 = (LineSet) ((TransactionPoster) OrderEnterActivity.session).record.findField(orderActivity.getLineTable()).getChildren();
                        lineSet3.insertItem(null);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("STOCKREF").setValue(priceResolver.itemRef);
                        // ORDERS only
                        if (orderActivity.docClass.contains("ORFICHE")) {
                            DbHelper db = orderActivity.database;
                            // For order documents, DORESERVE is 1 only when the trimmed work value
                            // of message 46 equals EVET.
                            String reserveVal = db.queryString("BS_TERMINAL_WORKINFO",
                                    db.getWorkValueColumn(),
                                    "MESSAGE_NUM=?",
                                    new String[]{"46"}).trim();
                            lineSet3.getItem(lineSet3.items.length - 1).findField("DORESERVE").setValue((reserveVal.equals("EVET") ? 1 : 0));
                        }
                        // ALL doc
                        lineSet3.getItem(lineSet3.items.length - 1).findField("LINETYPE").setValue(0);

                        //unitconv
                        HashMap<String, Object> unitconv = orderActivity.database.getUnitConversionItem(priceResolver.itemRef, priceResolver.priceCardRef);

                        lineSet3.getItem(lineSet3.items.length - 1).findField("AMOUNT").setValue(quantity);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("PRICE").setValue(priceResolver.price);
                        // TOTAL is quantity times the resolved price, so 3 units at 12.5 give
                        // 37.5.
                        lineSet3.getItem(lineSet3.items.length - 1).findField("TOTAL").setValue(quantity * priceResolver.price);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("VAT").setValue(priceResolver.vatRate);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("USREF").setValue(priceResolver.unitSetRef);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("UOMREF").setValue(priceResolver.priceCardRef);
                        // UINFO1 and UINFO2 take CONVFACT1 and CONVFACT2 from the unit conversion
                        // for the item and priceCardRef.
                        lineSet3.getItem(lineSet3.items.length - 1).findField("UINFO1").setValue(unitconv.get("CONVFACT1"));
                        lineSet3.getItem(lineSet3.items.length - 1).findField("UINFO2").setValue(unitconv.get("CONVFACT2"));
                        lineSet3.getItem(lineSet3.items.length - 1).findField("VATINC").setValue(priceResolver.inclVat);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("PRCURR").setValue(priceResolver.currency);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("PRPRICE").setValue(priceResolver.basePrice);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("PRRATE").setValue(0.0);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("VARIANTREF").setValue(variantRef);
                        // PAYDEFREF is the item's own PAYMENTREF from ITEMS.
                        int payDefRef = orderActivity.database.queryInt("ITEMS", "PAYMENTREF", "LOGICALREF=?", new String[]{String.valueOf(priceResolver.itemRef)});

                        lineSet3.getItem(lineSet3.items.length - 1).findField("PAYDEFREF").setValue(payDefRef);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("GLOBTRANS").setValue(0);
                        lineSet3.getItem(lineSet3.items.length - 1).findField("ORDFICHEREF").setValue(0);
                        // ORDTRANSREF is set to 0 only on documents that are not orders.
                        if (orderActivity.docClass.contains("ORFICHE") == false) {
                            lineSet3.getItem(lineSet3.items.length - 1).findField("ORDTRANSREF").setValue(0);
                        }

                        lineSet3.getItem(lineSet3.items.length - 1).findField("DISCPER").setValue(0d);
                        // The new line's barcode count is raised, just as in step 5.
                        BarcodeCounter counter = new BarcodeCounter(orderActivity);
                        counter.incrementBarcodeCount(lineSet3.getItem(lineSet3.items.length - 1).findField("LOGICALREF").getIntValue());
                        orderActivity.refresh();
                    } catch (Exception e) {
                        // Any exception while filling the line is logged, and the refresh is
                        // skipped.
                        Log.e("aa", "Barkod Giriş : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }

        // 7. Clean up
        barcodeText.setText("");
        // Every path except the empty-barcode return ends here, clearing the barcode and setting
        // the quantity back to 1.
        quantityText.setText("1");
    }

}
