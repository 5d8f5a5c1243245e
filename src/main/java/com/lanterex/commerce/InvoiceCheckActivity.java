/*
 * Runs a controlled dispatch screen: a filter dialog picks one of three check modes and a
 * document, then each scanned barcode's quantity is converted into the matching InvoiceItem's unit
 * and added to its count, and InvoiceRowAdapter colours each row by progress. Apply checks the
 * rows. In the two order modes it builds a dispatch record with one line per counted item plus
 * that item's stored discount lines, saves it and records it with DbHelper.addTransfer. In invoice
 * mode it reports a fully matched invoice to the server. The fields filter, invoice, items and
 * adapter are the state shared by the dialogs, the scan handler and Apply, and showFilterDialog
 * rebuilds filter and reopens after each successful post.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.common.PrintHelper;

import app.data.AppSettings;
import app.data.NamedAmount;

import app.erp.records.LineSet;
import app.erp.records.PrintJob;
import app.erp.records.Session;
import app.erp.records.TransactionPoster;

import app.ui.ClearViewsListener;
import app.ui.DbHelper;
import app.ui.HttpRequestTask;
import app.ui.InvoiceQueryClickListener;
import app.ui.InvoiceSelectListener;
import app.ui.PostMode;
import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InvoiceCheckActivity extends Activity {
    /**
     * Shared DbHelper from getInstance, used for barcode, unit, item, warehouse and transfer
     * lookups and for the pending-transfer check in the filter dialog.
     */
    public DbHelper database;
    /**
     * Replaced with a new FilterSettings each time showFilterDialog runs; its mode picks which
     * Apply branch runs, and it stays null until the dialog's Sorgula button is pressed.
     */
    public FilterSettings filter;
    /**
     * Rows of the loaded document; the scan handler and Apply do nothing with rows while adapter
     * is null, and both are cleared after a successful post and in onDestroy.
     */
    public ArrayList<InvoiceItem> items;
    public InvoiceRowAdapter adapter;
    public ListView checkList;
    /**
     * Header of the selected document whose values are copied onto the dispatch record;
     * showFilterDialog sets it to null before each result dialog, and Apply neither posts nor
     * calls the server while it is null.
     */
    public InvoiceHeader invoice;
    /**
     * Counts spinner selection callbacks in the current filter dialog; the listener ignores the
     * first one.
     */
    public int selectionCount = 0;

    /**
     * CheckInvoıceForSales ends in a server confirmation when every line matches exactly;
     * CheckOrderForSales and CheckOrderForBuy both post a dispatch record and differ in the TRCODE
     * written, 8 for CheckOrderForSales and 1 otherwise, and in the result dialog's title.
     */
    public static enum CheckMode {
        CheckInvoıceForSales(1), CheckOrderForSales(1), CheckOrderForBuy(2);

        CheckMode(int code) {
        }
    }

    /**
     * Start date for both date pickers; each label click overwrites these with today's date, so a
     * picker opens on today rather than on the date the label already shows.
     */
    public int year, month, day;

    /**
     * Wires the scan field and the Apply button first and opens the filter dialog last, so the
     * listeners are in place before any document can be loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_check);

        database = DbHelper.getInstance(this);

        PrintHelper.styleActionBar(getActionBar(), "Kontrollü Sevk İşlemleri");

        checkList = (ListView) findViewById(R.id.Checklist);

        final EditText barcodeEntry = (EditText) findViewById(R.id.etControlCheckBarcodeEntry);
        barcodeEntry.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Enter or D-pad centre on key down handles one scan. The key is consumed even
                // when the barcode field is empty, and any other key or action returns false so
                // the field handles it normally.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (i == KeyEvent.KEYCODE_DPAD_CENTER || i == KeyEvent.KEYCODE_ENTER)) {
                    if (barcodeEntry.getText().toString().length() != 0) {
                        String amountText = ((EditText) findViewById(R.id.etControlCheckAmountEntry)).getText().toString();
                        // An empty amount field means 1. Text Integer.parseInt cannot read, such as
                        // a lone "-", leaves the scan undone.
                        Integer amount;
                        try {
                            amount = amountText.length() != 0 ? Integer.parseInt(amountText) : 1;
                        } catch (NumberFormatException e) {
                            return true;
                        }

                        // The amount is passed to parseScaleBarcode unchanged, so a typed negative
                        // such as -2 goes through as -2.0. The conversion below uses the amount
                        // that parseScaleBarcode returns, not the typed one.
                        String barcodeText = barcodeEntry.getText().toString();
                        String amountValue = String.valueOf(amount);
                        NamedAmount namedAmount = database.parseScaleBarcode(barcodeText, amountValue.isEmpty() ? 1.0 : Double.parseDouble(amountValue));

                        Double barcodeAmount = namedAmount.amount;
                        String barcode = namedAmount.name;

                        // Only the first unit row found for the barcode is used. A lookup error is
                        // swallowed and leaves both refs null, which ends in the not-found toast.
                        Integer itemRef = null;
                        Integer unitLineRef = null;
                        try {
                            Cursor cur = database.queryBarcodeUnits(barcode);
                            if (cur.moveToFirst()) {
                                itemRef = cur.getInt(cur.getColumnIndex("ITEMREF"));
                                unitLineRef = cur.getInt(cur.getColumnIndex("UNITLINEREF"));
                            }
                            cur.close();
                        } catch (Exception e) {

                        }
                        boolean itemFound = false;

                        if (itemRef != null && unitLineRef != null && adapter != null) {
                            HashMap<String, Object> unitInfo = database.getUnitConversionItem(itemRef, unitLineRef);

                            // Only the first row with the same item ref is updated because of the
                            // break, even when the document holds several lines of that item.
                            for (int j = 0; j < adapter.getCount(); j++) {
                                if (itemRef.equals(adapter.getItem(j).getItemRef())) {
                                    //PrintHelper.ratio((Double) unitInfo.get("CONVFACT1"), (Double) unitInfo.get("CONVFACT2")) = Ürün Barkodunun Çevirim Oranı ,

                                    Double temp_amount = barcodeAmount * PrintHelper.ratio((Double) unitInfo.get("CONVFACT1"), (Double) unitInfo.get("CONVFACT2"));
                                    // The scanned amount is multiplied by ratio(CONVFACT1,
                                    // CONVFACT2) of the barcode's unit and added to the line's
                                    // current count multiplied by ratio(info1, info2). The sum is
                                    // then divided by the line ratio. With a barcode ratio of 12,
                                    // a line ratio of 1, 3 already counted and 2 scanned, (2*12 +
                                    // 3*1) / 1 = 27, so scannedQty becomes 27.
                                    Double temp_input_amount = adapter.getItem(j).getScannedQty() * PrintHelper.ratio(adapter.getItem(j).info1, adapter.getItem(j).info2);
                                    Double sum_input_amount = (temp_amount + temp_input_amount) / PrintHelper.ratio(adapter.getItem(j).info1, adapter.getItem(j).info2);

                                    // diffQty is orderedQty minus the new count, so an ordered 10
                                    // with 27 counted gives -17. A negative difference means
                                    // over-counting, and the adapter draws that row red.
                                    adapter.getItem(j).diffQty = adapter.getItem(j).orderedQty - sum_input_amount;
                                    adapter.getItem(j).scannedQty = sum_input_amount;

                                    // Line summary text; it is built but not shown
                                    String TextStr = adapter.getItem(j).itemName + "\r\n"
                                            + "Satır Birimi :"
                                            + adapter.getItem(j).unitName + "\r\n"
                                            + "Sip.Miktarı : "
                                            + adapter.getItem(j).orderedQty + "\r\n";

                                    TextStr = TextStr + "Okutulan Miktar : "
                                            + adapter.getItem(j).scannedQty + "\r\n";

                                    TextStr = TextStr + "Fark : "
                                            + adapter.getItem(j).diffQty + "\r\n";


                                    itemFound = true;
                                    break;
                                }
                            }

                            // notifyDataSetChanged makes getView redraw the rows, which recomputes
                            // the changed row's status and colour.
                            if (itemFound) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        // Reached when the barcode has no unit row, the lookup failed, no rows are
                        // loaded, or no loaded row has this item.
                        if (!itemFound) {
                            PrintHelper.showToast(InvoiceCheckActivity.this, "Belgede kayıtlı değil !.. ");
                        }

                        // Both fields are cleared after every handled scan, whether it was found
                        // or not, so the next scan again defaults to an amount of 1.
                        barcodeEntry.setText("");
                        ((EditText) findViewById(R.id.etControlCheckAmountEntry)).setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        barcodeEntry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });

        //Kotrol edilen ürünleri uygulama tarafına aktar.

        Button btnApply = (Button) findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens until rows are loaded.
                if (adapter == null) return;

                boolean emptyVariant = false;

                // Only lines with a nonzero count are tested, and only if their ITEMS row has
                // CANCONFIGURE equal to 1. The first such line with variantRef 0 stops Apply
                // before any other check or posting.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (!adapter.getItem(i).getScannedQty().equals(0.00))
                        if (Integer.valueOf(database.queryInt("ITEMS", "CANCONFIGURE", "LOGICALREF=?", new String[]{String.valueOf(adapter.getItem(i).getItemRef())})).equals(1))
                            if (adapter.getItem(i).getVariantRef().intValue() == 0) {
                                emptyVariant = true;
                                break;
                            }
                }

                if (emptyVariant) {
                    PrintHelper.showToast(InvoiceCheckActivity.this, "Variantı olmayan satırlar var!");
                    return;
                }

                boolean overQty = false;
                boolean emptyData = false;
                boolean itemQty = false;

                // One pass sets three flags. overQty is set if any count exceeds its order.
                // emptyData is set if any count differs from its order by exact Double equality.
                // itemQty is set if any count is nonzero. For rows ordered 10 and 5 and counted 10
                // and 0, overQty is false while emptyData and itemQty are true.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).getScannedQty() > adapter.getItem(i).getOrderedQty())
                        overQty = true;

                    if (!adapter.getItem(i).getScannedQty().equals(adapter.getItem(i).getOrderedQty()))
                        emptyData = true;

                    if (!adapter.getItem(i).getScannedQty().equals(0.00))
                        itemQty = true;
                }

                // These toasts only report. The posting and server branches below test the same
                // flags again themselves.
                if ((filter.mode == CheckMode.CheckOrderForSales) || (filter.mode == CheckMode.CheckOrderForBuy)) {
                    if (overQty) PrintHelper.showToast(InvoiceCheckActivity.this, "Fazla girişi olan kayıtlar var");
                }

                if (!itemQty) PrintHelper.showToast(InvoiceCheckActivity.this, "Hiç Giriş yapılmamış");

                // In invoice mode any mismatched row shows this toast and also blocks the server
                // call further down.
                if (filter.mode == CheckMode.CheckInvoıceForSales)
                    if (emptyData) PrintHelper.showToast(InvoiceCheckActivity.this, "Uyuşmayan satırlar var");

                if ((filter.mode == CheckMode.CheckOrderForSales) || (filter.mode == CheckMode.CheckOrderForBuy))
                    if (invoice != null) {
                        // Posting needs a selected document, no over-counted row and at least one
                        // counted row. In an order mode, rows with missing counts do not block it:
                        // only the counted lines are posted.
                        if ((!overQty) && (itemQty)) {

                            Session session = new Session(InvoiceCheckActivity.this);
                            session.checkPermission("", "", 0, 0, 2144);
                            // The poster created for doSalesDispatch supplies the record that is
                            // filled below, and flushPending runs before any field is set.
                            TransactionPoster irsaliye = (TransactionPoster) session.createPrintTask(PrintJob.doSalesDispatch);
                            irsaliye.flushPending();
                            irsaliye.getRecord().findField("TRCODE").setValue(filter.mode == CheckMode.CheckOrderForSales ? 8 : 1);
                            irsaliye.getRecord().findField("CLIENTREF").setValue(invoice.clientRef);

                            // The date is today's device date as yyyy-MM-dd in the default locale,
                            // and each dispatch gets a new uppercased random UUID as its GUID.
                            irsaliye.getRecord().findField("DATE_").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                            irsaliye.getRecord().findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());

                            irsaliye.getRecord().findField("SALESMANREF").setValue(invoice.salesmanRef);
                            irsaliye.getRecord().findField("CYPHCODE").setValue("");
                            // Rates, currency, exchange types, payment definition and e-invoice
                            // flag are copied from the selected header as they are.
                            irsaliye.getRecord().findField("REPORTRATE").setValue(invoice.reportRate);
                            irsaliye.getRecord().findField("TRCURR").setValue(invoice.trCurr);
                            irsaliye.getRecord().findField("TRRATE").setValue(invoice.trRate);
                            irsaliye.getRecord().findField("GENEXCTYP").setValue(invoice.genExcTyp);
                            irsaliye.getRecord().findField("LINEEXCTYP").setValue(invoice.lineExcTyp);
                            irsaliye.getRecord().findField("SOURCEINDEX").setValue(invoice.sourceIndex);
                            irsaliye.getRecord().findField("PAYDEFREF").setValue(invoice.payDefRef);
                            irsaliye.getRecord().findField("EINVOICE").setValue(invoice.eInvoice);


                            // When isSettingOn(85, database, "EVET") is true, EDESPATCH is 1 and
                            // SHPAGNCOD takes the header's shipAgnCode, or "1" if that is null or
                            // empty. Otherwise EDESPATCH is 0 and SHPAGNCOD is empty.
                            boolean Edespatch = StringUtils.isSettingOn(85, database, "EVET");
                            irsaliye.getRecord().findField("EDESPATCH").setValue(Edespatch ? 1 : 0);
                            irsaliye.getRecord().findField("SHPAGNCOD").setValue(Edespatch ?
                                    ((invoice.shipAgnCode != null && !invoice.shipAgnCode.isEmpty()) ? invoice.shipAgnCode : "1"
                                    ) : "");

                            // BRANCH and SOURCECOSTGRP come from the L_CAPIWHOUSE row whose
                            // LOGICALREF is the header's sourceIndex. The same index is written as
                            // SOURCEINDEX on the header and on every stock line.
                            short divisNr = database.queryShort("L_CAPIWHOUSE", "DIVISNR",
                                    "LOGICALREF=?", new String[]{String.valueOf(invoice.sourceIndex)});
                            irsaliye.getRecord().findField("BRANCH").setValue(divisNr);
                            short costGrp = database.queryShort("L_CAPIWHOUSE", "COSTGRP",
                                    "LOGICALREF=?", new String[]{String.valueOf(invoice.sourceIndex)});
                            irsaliye.getRecord().findField("SOURCECOSTGRP").setValue(costGrp);


                            // Lines are appended to the STLINE children, and while being filled
                            // each one is addressed as the last row, getRowCount() - 1.
                            LineSet irsaliyeSatirL = (LineSet) irsaliye.getRecord().findField("STLINE").getChildren();

                            // at turns true once a stock line has been filled without error, and
                            // the record is saved only if that happens.
                            boolean at = false;
                            for (int i = 0; i < adapter.getCount(); i++) {
                                if (!adapter.getItem(i).getScannedQty().equals(0.00)) {
                                    // The row count taken before addItem lets the catch block
                                    // remove just the line started here, and leave earlier lines
                                    // alone.
                                    int lineCount = irsaliyeSatirL.getRowCount();
                                    try {
                                        irsaliyeSatirL.addItem();
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("STOCKREF").setValue(adapter.getItem(i).getItemRef());

                                        Double price = adapter.getItem(i).getPrice();
                                        // A VAT-inclusive price (inclusiveFlag 1) is made net. For
                                        // example, 118.00 at vatRate 18 gives 118 / 1.18 = 100.00.
                                        // The result is rounded to two places before PRICE and
                                        // TOTAL use it, so 3 counted gives a TOTAL of 300.00.
                                        price = adapter.getItem(i).getInclusiveFlag() == 1 ? (adapter.getItem(i).getPrice() / ((adapter.getItem(i).getVatRate() + 100.00) / 100.00)) : price;
                                        price = PrintHelper.roundToPlaces(price, 2);

                                        // AMOUNT is the counted quantity in the line's unit, not
                                        // the ordered quantity.
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("AMOUNT").setValue(adapter.getItem(i).getScannedQty());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("PRICE").setValue(price);
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("TOTAL").setValue(adapter.getItem(i).getScannedQty() * price);
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("VAT").setValue(adapter.getItem(i).getVatRate());

                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("USREF").setValue(adapter.getItem(i).getUsRef());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("UOMREF").setValue(adapter.getItem(i).getUomRef());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("UINFO1").setValue(adapter.getItem(i).getInfo1());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("UINFO2").setValue(adapter.getItem(i).getInfo2());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("ORDFICHEREF").setValue(adapter.getItem(i).getOrderFicheRef());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("ORDTRANSREF").setValue(adapter.getItem(i).getOrdTransRef());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("LINEEXP").setValue(adapter.getItem(i).getLineExplanation());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("REPORTRATE").setValue(adapter.getItem(i).getReportRate());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("PRCURR").setValue(adapter.getItem(i).getPrCurr());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("PRRATE").setValue(adapter.getItem(i).getPrRate());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("TRRATE").setValue(adapter.getItem(i).getTrRate());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("TRCURR").setValue(adapter.getItem(i).getTrCurr());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("PRPRICE").setValue(adapter.getItem(i).getPrPrice());

                                        // VARIANTREF is copied as it is; the check at the top of
                                        // Apply has already rejected zero variants on configurable
                                        // items with a count.
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("VARIANTREF").setValue(adapter.getItem(i).getVariantRef());
                                        irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("SOURCEINDEX").setValue(invoice.sourceIndex);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // the half-filled line is not saved with the dispatch
                                        if (irsaliyeSatirL.getRowCount() > lineCount)
                                            irsaliyeSatirL.removeItem(irsaliyeSatirL.getItem(lineCount));
                                        // When filling fails, this row is skipped entirely: no
                                        // discount lines are added for it and at is not set on its
                                        // account.
                                        continue;
                                    }


                                    // Discount lines stored for this order line
                                    try {
                                        // Each TEMP_CHECKINVOICE row whose LINEPARENTID equals
                                        // this row's ordTransRef is appended right after the stock
                                        // line, in cursor order, with STOCKREF 0, CALCTYPE 0,
                                        // LINETYPE 2 and its DISCPER. A failure here is swallowed,
                                        // and any discount lines already appended stay in the
                                        // record.
                                        Cursor cur = database.queryWritableCursor("SELECT * FROM TEMP_CHECKINVOICE WHERE LINEPARENTID=?",
                                                new String[]{String.valueOf(adapter.getItem(i).getOrdTransRef())});
                                        if (cur.moveToFirst())
                                            do {
                                                irsaliyeSatirL.addItem();
                                                irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("STOCKREF").setValue(0);
                                                irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("CALCTYPE").setValue(0);
                                                irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("LINETYPE").setValue(2);


                                                irsaliyeSatirL.getItem((irsaliyeSatirL.getRowCount()) - 1).findField("DISCPER").setValue(cur.getDouble(cur.getColumnIndex("DISCPER")));

                                            } while (cur.moveToNext());

                                        cur.close();
                                    } catch (Exception e) {

                                    }

                                    at = true;
                                }
                            }

                            if (at) {
                                // LOGICALREF is read right after save and before clear, and -1 is
                                // the case treated as a failed save. The error text is taken from
                                // getMessage after clear has run.
                                irsaliye.save();
                                Integer ficheNum = irsaliye.getRecord().findField("LOGICALREF").getIntValue();
                                irsaliye.clear();

                                if (ficheNum == -1) {
                                    String msg = "Hata " + irsaliye.getMessage();
                                    PrintHelper.showToast(InvoiceCheckActivity.this, msg);
                                } else {
                                    // The saved ref is recorded as an STFICHE transfer, with 0
                                    // under automatic price mode and -1 otherwise. The filter
                                    // dialog refuses to load another document while BS_TRANSFER
                                    // holds an STFICHE row whose STATUS is not 3.
                                    database.addTransfer(ficheNum, "STFICHE",
                                            (database.getPriceMode() == PostMode.automatic) ? 0 : -1);

                                    String msg = "İşlem başarılı";
                                    PrintHelper.showToast(InvoiceCheckActivity.this, msg);

                                    // The loaded rows are dropped and the filter dialog reopens
                                    // for the next document; invoice keeps its old value until
                                    // that dialog's Sorgula is pressed.
                                    if (items != null)
                                        items.clear();
                                    if (adapter != null)
                                        adapter.clear();

                                    showFilterDialog();
                                }

                            }
                        }
                    }

                // Invoice mode calls the server only when every row's count equals its order
                // exactly; otherwise only the mismatch toast above appears.
                if ((filter.mode == CheckMode.CheckInvoıceForSales) && (invoice != null))
                    if ((!emptyData)) {
                        ArrayList<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("FirmNr", String.valueOf(database.getFirmNr())));
                        params.add(new BasicNameValuePair("Donemnr", String.valueOf(database.getFirmDnmNr())));
                        params.add(new BasicNameValuePair("InvoiceId", String.valueOf(invoice.invoiceId)));
                        params.add(new BasicNameValuePair("machine_id", MyApplication.deviceId));


                        try {
                            // get() waits on the calling thread for the request's result. The
                            // trimmed Data string counts as approval unless it is "0".
                            // JSONObject.optString gives an empty string when Data is absent, so a
                            // reply without Data also reaches the approval toast and closes the
                            // activity.
                            String result = (new HttpRequestTask(MyApplication.serverUrl + "setInvoiceCheckControl", "GET", params).execute().get()).optString("Data").trim();
                            if (!result.equals("0")) {
                                PrintHelper.showToast(InvoiceCheckActivity.this, "Fatura Onaylandı");
                                finish();
                            }
                        } catch (InterruptedException e) {
                            // An interrupted or failed request is only logged, and the activity
                            // stays open with its counts.
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }

            }
        });

        showFilterDialog();
    }

    /**
     * Builds the first dialog, which holds two date labels and a mode spinner preselected from the
     * stored setting. Its Sorgula button first checks for pending transfers, then opens a second
     * dialog whose result table InvoiceQueryClickListener fills and on which InvoiceSelectListener
     * and ClearViewsListener act. Each call starts with a new FilterSettings and a zero spinner
     * counter.
     */
    public void showFilterDialog() {
        filter = new FilterSettings();
        selectionCount = 0;
        // A one-element array so the anonymous listeners can change the chosen text. Its default
        // selects invoice mode, which the spinner itself does not offer.
        final String[] filterViewText = {"Satış Faturası Kontrolü"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Uygulanacak Filitreler");

        View view = getLayoutInflater().inflate(R.layout.controlleditem, null);
        alert.setView(view);

        final TextView tvBegin = (TextView) view.findViewById(R.id.tvInvCheckDateBegin);

        // Both labels start at today in dd/MM/yyyy, the same layout the picker writes back.
        tvBegin.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()));

        tvBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar cal = Calendar.getInstance();
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dateDialog = new DatePickerDialog(
                        InvoiceCheckActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int selectedYear,
                                                  int selectedMonth, int selectedDay) {
                                // The picker's month is zero-based, hence the +1. Day 5 with month
                                // index 2 gives 05/03/ followed by the year.
                                tvBegin.setText(PrintHelper.padLeftZeros(String.valueOf(selectedDay), 2)
                                        + "/" + PrintHelper.padLeftZeros(String.valueOf(selectedMonth + 1), 2)
                                        + "/" + selectedYear);
                            }
                        }, year, month, day);

                dateDialog.show();
            }
        });

        final TextView tvEnd = (TextView) view.findViewById(R.id.tvInvCheckDateEnd);
        tvEnd.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()));

        tvEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Calendar cal = Calendar.getInstance();
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dateDialog = new DatePickerDialog(
                        InvoiceCheckActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int selectedYear,
                                                  int selectedMonth, int selectedDay) {
                                tvEnd.setText(PrintHelper.padLeftZeros(String.valueOf(selectedDay), 2) +
                                        "/" + PrintHelper.padLeftZeros(String.valueOf(selectedMonth + 1), 2) +
                                        "/" + selectedYear);
                            }
                        }, year, month, day);

                dateDialog.show();
            }
        });

        Spinner spControl = (Spinner) view.findViewById(R.id.spControler);
        // Only the two order modes are listed, so invoice mode is reached only through the default
        // text or a stored value that matches neither entry.
        ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                new String[]{"Kontrollü Mal Sevkiyatı", "Kontrollü Mal Kabul"});

        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spControl.setAdapter(spAdapter);

        spControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first selection callback is skipped so the spinner's automatic initial
                // selection does not overwrite the stored choice. selectionCount is reset each
                // time the dialog is built.
                selectionCount++;
                if (selectionCount > 1) {
                    filterViewText[0] = adapterView.getItemAtPosition(i).toString();
                    // The choice is stored under the same key that is read back below, so the
                    // spinner reopens on the last mode picked.
                    AppSettings.Holder.instance.put("CheckInvoıceForSales", filterViewText[0]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        String filterText = "";
        try {
            // A missing property makes getProperty return null and toString throw. The catch then
            // leaves filterText empty and the default invoice-mode text in place.
            filterText = AppSettings.Holder.instance.properties.getProperty("CheckInvoıceForSales").toString();
            filterViewText[0] = filterText;
        } catch (Exception ex) {
        }
        int spPosition = spAdapter.getPosition(filterText);
        spControl.setSelection(spPosition);

        alert.setPositiveButton("Sorgula", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The text is matched by substring in turn, so the last matching check wins. Text
                // that matches none leaves mode null, which the fallback below turns into invoice
                // mode.
                if (filterViewText[0].contains("Satış Faturası Kontrolü"))
                    filter.mode = CheckMode.CheckInvoıceForSales;
                if (filterViewText[0].contains("Kontrollü Mal Sevkiyatı"))
                    filter.mode = CheckMode.CheckOrderForSales;
                if (filterViewText[0].contains("Kontrollü Mal Kabul"))
                    filter.mode = CheckMode.CheckOrderForBuy;

                // filter is created new when this dialog is built, so the dates are taken from the
                // labels as they read when Sorgula is pressed.
                if (filter.beginDate == null)
                    filter.beginDate = tvBegin.getText().toString();

                if (filter.endDate == null)
                    filter.endDate = tvEnd.getText().toString();

                if (filter.mode == null)
                    filter.mode = CheckMode.CheckInvoıceForSales;

                boolean existWaybill = false;
                try {
                    // Any STFICHE row in BS_TRANSFER with a STATUS other than 3 blocks loading. A
                    // query error is swallowed and counts as nothing pending.
                    Cursor cur = database.queryWritableCursor("SELECT STATUS FROM BS_TRANSFER WHERE (STATUS<>3) AND TABLENAME=" + PrintHelper.wrapInQuotes("STFICHE"), null);
                    existWaybill = cur.moveToFirst();
                    cur.close();
                } catch (Exception e) {
                }

                if (existWaybill) {
                    PrintHelper.showToast(InvoiceCheckActivity.this, "İletilmemiş İrsaliyeler var, sonra tekrar deneyiniz!");
                    // The dialog is rebuilt rather than kept open, so a new FilterSettings and
                    // today's dates come back.
                    showFilterDialog();
                } else {

                    AlertDialog.Builder alert = new AlertDialog.Builder(InvoiceCheckActivity.this);
                    alert.setTitle(filter.mode == CheckMode.CheckInvoıceForSales ? "Fatura Kontrolü" :
                            (filter.mode == CheckMode.CheckOrderForSales ? "Kontrollü Mal Sevkiyatı" : "Kontrollü Mal Kabul"));
                    // Cleared so that Apply cannot post against or confirm the previously loaded
                    // document until a new one is chosen.
                    invoice = null;

                    // The table sits in a vertical LinearLayout inside a HorizontalScrollView
                    // inside a ScrollView, so wide and long results scroll both ways. The same
                    // views are handed to the query, select and close listeners.
                    ScrollView sv = new ScrollView(InvoiceCheckActivity.this);
                    HorizontalScrollView hsv = new HorizontalScrollView(InvoiceCheckActivity.this);
                    LinearLayout resultLayout = new LinearLayout(InvoiceCheckActivity.this);
                    final TableLayout table = new TableLayout(InvoiceCheckActivity.this);
                    resultLayout.setOrientation(LinearLayout.VERTICAL);
                    resultLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    final Button queryButton = new Button(InvoiceCheckActivity.this);
                    queryButton.setText("Sorgula");
                    queryButton.setOnClickListener(new InvoiceQueryClickListener(InvoiceCheckActivity.this, table));

                    resultLayout.addView(queryButton);
                    resultLayout.addView(table);

                    hsv.addView(resultLayout);
                    sv.addView(hsv);
                    alert.setView(sv);

                    // Aktar hands the table and its containers to InvoiceSelectListener, and Kapat
                    // hands them to ClearViewsListener.
                    alert.setPositiveButton("Aktar", new InvoiceSelectListener(InvoiceCheckActivity.this, table, resultLayout, sv, hsv));
                    alert.setNegativeButton("Kapat", new ClearViewsListener(InvoiceCheckActivity.this, resultLayout, table, sv, hsv));
                    alert.create().show();

                    // Hide the query button and run the query right away
                    queryButton.setVisibility(View.GONE);
                    queryButton.performClick();
                }

            }
        });
        alert.setNegativeButton("İptal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling the filter dialog closes the activity, so the screen is never left
                // without a confirmed mode.
                finish();
            }
        });
        alert.create().show();
    }

    /**
     * Focuses the view first and then asks InputMethodManager to show the keyboard for it, with no
     * flags.
     */
    public void showSoftKeyboard(View pEntry) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        pEntry.requestFocus();
        imm.showSoftInput(pEntry, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled. A successful result and a cancelled one each show their
        // own toast, and any other result code shows nothing.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                String message = "Lütfen Cihazı döndürmeyiniz !..";
                PrintHelper.showToast(InvoiceCheckActivity.this, message);
            } else if (resultCode == RESULT_CANCELED) {
                String message = "Scanner iptal edildi!";
                PrintHelper.showToast(InvoiceCheckActivity.this, message);
            }
        }
    }

    /**
     * Filled by the filter dialog's Sorgula button. mode picks the Apply branch, and the two dates
     * are the label texts in dd/MM/yyyy.
     */
    public class FilterSettings {
        public CheckMode mode = null;
        public String beginDate = null;
        public String endDate = null;
    }

    /**
     * Header values of the selected document. Apply copies them onto the dispatch record, and in
     * invoice mode it sends invoiceId to the server. sourceIndex also keys the L_CAPIWHOUSE
     * lookups for branch and cost group.
     */
    public class InvoiceHeader {
        public int invoiceId;
        public int clientRef = 0;
        public int salesmanRef = 0;
        public int payDefRef = 0;
        public int sourceIndex = 0;

        public double reportRate = 0.0;
        public int trCurr = 0;
        public double trRate = 0.0;
        public int genExcTyp = 0;
        public int lineExcTyp = 0;

        public String shipAgnCode = "";

        public int eInvoice = 0;
    }

    /**
     * One document line. orderedQty, scannedQty and diffQty are in the line's unit, and
     * ratio(info1, info2) converts to and from that unit. The scan handler keeps diffQty equal to
     * orderedQty minus scannedQty, and the adapter recomputes status every time the row is drawn.
     */
    public class InvoiceItem {
        public byte status;
        public Double orderedQty;
        public Double scannedQty;
        public Double diffQty;
        public String itemCode;
        public String itemName;
        public String unitName;
        public Integer uomRef;
        public Integer itemRef;
        public Integer variantRef;
        public Integer ordTransRef;

        public Double price, vatRate, info1, info2, reportRate, prRate, trRate, trCurr, actualStock, prPrice;
        public Integer usRef, prCurr, orderFicheRef;
        public Integer inclusiveFlag;
        public String lineExplanation;

        public InvoiceItem(Double ordQty, Double scannedQty, Double dfktqty, String itemCode, String itemName,
                           String unitName, Integer uomRef, Integer itemRef, Integer ordTransRef, byte status,
                           Double price, Double vatRate, Integer usRef, Double info1, Double info2, Integer inclusiveFlag,
                           String linePlainExplanation, Double reportRate, Integer prCurr, Double prRate,
                           Double trRate, Double trCurr, Double actualStock, Double prPrice,
                           Integer variantRef, Integer parentLineRef, double prPriceListRef, Integer orderFicheRef) {
            this.orderedQty = ordQty;
            this.scannedQty = scannedQty;
            this.diffQty = dfktqty;
            this.itemCode = itemCode;
            this.itemName = itemName;
            this.unitName = unitName;
            this.uomRef = uomRef;
            this.itemRef = itemRef;
            this.ordTransRef = ordTransRef;
            this.status = status;

            this.price = price;
            this.price = price;
            this.vatRate = vatRate;
            this.usRef = usRef;
            this.info1 = info1;
            this.info2 = info2;
            this.inclusiveFlag = inclusiveFlag;
            this.lineExplanation = linePlainExplanation;
            this.reportRate = reportRate;
            this.prCurr = prCurr;
            this.prRate = prRate;
            this.trRate = trRate;
            this.trCurr = trCurr;
            this.actualStock = actualStock;
            this.prPrice = prPrice;
            this.variantRef = variantRef;
            this.orderFicheRef = orderFicheRef;
        }

        public Integer getItemRef() {
            return itemRef;
        }

        public String getLineExplanation() {
            return lineExplanation;
        }

        public Integer getOrdTransRef() {
            return ordTransRef;
        }

        public Double getOrderedQty() {
            return orderedQty;
        }

        public Double getScannedQty() {
            return scannedQty;
        }

        public Integer getOrderFicheRef() {
            return orderFicheRef;
        }

        public Integer getPrCurr() {
            return prCurr;
        }

        public Double getPrPrice() {
            return prPrice;
        }

        public Double getPrRate() {
            return prRate;
        }

        public Double getPrice() {
            return price;
        }

        public Double getReportRate() {
            return reportRate;
        }

        public Double getTrCurr() {
            return trCurr;
        }

        public Double getTrRate() {
            return trRate;
        }

        public Double getInfo1() {
            return info1;
        }

        public Double getInfo2() {
            return info2;
        }

        public Integer getUomRef() {
            return uomRef;
        }

        public Integer getUsRef() {
            return usRef;
        }

        public Integer getVariantRef() {
            return variantRef;
        }

        public Double getVatRate() {
            return vatRate;
        }

        public Integer getInclusiveFlag() {
            return inclusiveFlag;
        }
    }

    public class InvoiceRowAdapter extends ArrayAdapter<InvoiceItem> {
        /**
         * Cached in each row's tag so that recycled rows skip findViewById.
         */
        public class RowHolder {
            public TextView nameView;
            public TextView codeView;
            public TextView unitView;
            public TextView orderedView;
            public TextView scannedView;
            public TextView diffView;
            public LinearLayout colorLayout;
        }

        /**
         * Row backgrounds alternate by position % 2. The status colour goes on colorLayout inside
         * the row, so both colours show at once.
         */
        public int[] rowColors = new int[]{

                Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC"),
        };

        public InvoiceRowAdapter(ArrayList<InvoiceItem> items, Context context) {
            super(context, R.layout.invoice_check_row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InvoiceItem item = getItem(position);
            RowHolder holder;

            if (convertView == null) {
                holder = new RowHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.invoice_check_row, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.codeView = (TextView) convertView.findViewById(R.id.code);
                holder.unitView = (TextView) convertView.findViewById(R.id.unitName);
                holder.orderedView = (TextView) convertView.findViewById(R.id.Satir_Miktar);
                holder.scannedView = (TextView) convertView.findViewById(R.id.Okutulan_Miktar);
                holder.diffView = (TextView) convertView.findViewById(R.id.Fark_Miktar);
                holder.colorLayout = (LinearLayout) convertView.findViewById(R.id.myColor);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            holder.nameView.setText(item.itemName);
            holder.codeView.setText(item.itemCode);

            // %.2f formats with the default locale, so the decimal separator follows the device
            // language.
            holder.unitView.setText(new StringBuilder("Birim <").append(item.unitName).append("> Fiili Stok:")
                    .append(String.format("%.2f", item.actualStock)).append(" ").toString());

            holder.orderedView.setText(String.format("%.2f", item.orderedQty) + " ");

            holder.scannedView.setText(String.format("%.2f", item.scannedQty) + " ");

            holder.diffView.setText(String.format("%.2f", item.diffQty) + " ");

            // Status comes from the counts: 0 when nothing is counted (transparent), 1 when partly
            // counted (yellow), 2 when exactly equal (green) and 3 when over (red). With 10
            // ordered, a count of 4 is yellow, 10 is green and 12 is red. A negative count matches
            // no branch and keeps the previous status.
            if (item.scannedQty == 0) {
                item.status = 0;
            } else if (item.scannedQty > 0 && item.scannedQty < item.orderedQty) {
                item.status = 1;
            } else if (item.scannedQty.equals(item.orderedQty)) {
                item.status = 2;
            } else if (item.scannedQty > item.orderedQty) {
                item.status = 3;
            }

            if (item.status == 0)
                holder.colorLayout.setBackgroundColor(Color.TRANSPARENT);
            else if (item.status == 1)
                holder.colorLayout.setBackgroundColor(Color.YELLOW);
            else if (item.status == 2)
                holder.colorLayout.setBackgroundColor(Color.GREEN);
            else if (item.status == 3)
                holder.colorLayout.setBackgroundColor(Color.RED);

            int colorPos = position % rowColors.length;
            convertView.setBackgroundColor(rowColors[colorPos]);

            return convertView;
        }
    }

    @Override
    public void onBackPressed() {

        // Back always asks first. Only Evet finishes the activity and discards the counts, while
        // Hayır has no listener and just closes the dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("Fişte yaptığınız değişiklikler iptal edilecek ?");
        b.setPositiveButton("Evet", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                InvoiceCheckActivity.this.finish();
            }
        });
        b.setNegativeButton("Hayır", null);
        b.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (items != null)
            items.clear();
        // Drops the loaded rows when the activity is destroyed.
        if (adapter != null)
            adapter.clear();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button goes through the same confirmation as Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String username = HomeActivity.currentUser.code;
        // With a null or empty user code, the activity hands over to HomeActivity through
        // PrintHelper.startActivityClearTop.
        if (username == null || username.isEmpty())
            PrintHelper.startActivityClearTop(this, HomeActivity.class);
    }
}
