/*
 * Runs a four-tab screen (header, lines, totals, currency) that creates a new document or loads a
 * stored one into the static session, lets the user add item, service and discount lines, and
 * saves it. onCreate picks the print task from the class and status, fills or loads the header,
 * wires every spinner to a header field, and starts autoSaveTask, which writes the lines as JSON
 * under the draft name in lastCode whenever the line count changes. Sales conditions, campaigns
 * and discount dialogs edit the session's line set directly, and refresh must follow each change
 * so totals and the list agree. The docSave menu item validates header and lines, then may start
 * asynchronous checks (unplaced documents, overdue balance, negative stock, account risk, stock
 * differences). Each check sets its own flag and calls saveDocument, which saves only once every
 * check that is switched on has passed.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.view.Gravity;
import android.widget.Toast;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.view.ContextMenu;
import android.view.inputmethod.EditorInfo;
import android.content.ContentValues;

import app.common.PrintHelper;
import app.ui.DbHelper;
import app.ui.LineTypeFilter2;
import app.ui.OrderLineTypeFilter;
import app.ui.OrderListener;
import app.data.IdNamePair;
import app.data.ItemSummary;
import app.data.Measurements;
import app.data.SerializeStorage;
import app.erp.records.Callbacks;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.SessionData;
import app.erp.records.Table;
import app.erp.records.TransactionPoster;
import app.util.StringUtils;
import app.ui.OfflineTempsCallback;
import app.ui.QueryTask;
import app.data.Predicate;
import app.data.ReportMenu;
import app.erp.records.Session;
import app.erp.records.Item;
import app.data.AppSettings;
import app.data.PriceRecord;
import app.ui.BarcodeEntryListener;
import app.ui.ButtonEnterKeyListener;
import app.ui.OrderDialogDismissListener;
import app.ui.DirectAddCheckListener;
import app.ui.OrderEnterDismissAltListener;
import app.ui.OrderEnterDismissListener;
import app.ui.OrderEnterKeyMatcher;
import app.ui.OrderNoOpClickListener;
import app.ui.OrderPlaceholderClickListener;
import app.ui.PostMode;
import app.ui.QrCheckListener;
import app.pos.core.ScannerButtonListener;
import app.ui.StockRefListener;
import app.ui.VariantRefListener;
import app.ui.NoOpDialogListener;
import app.ui.SaveOrderListener;
import app.erp.records.ItemImpl;
import app.erp.records.PrintJob;
import app.data.ReportMenu.Edition;
import app.data.ReportMenu.ReportFilter;
import app.ui.DiscountDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.TreeMap;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for entering and saving lines of one document. The document lives in the static session,
 * whose record holds the header fields and, under getLineTable(), the line set. docClass is
 * matched against ORFICHE, INVOICE and STFICHE, and status picks the rules applied within each
 * class. Campaign logic reads and edits the lines of the static session record, which is cast to
 * TransactionPoster.
 */
public class OrderEnterActivity extends Activity implements View.OnClickListener, OrderListener {
    /**
     * Root layout of the barcode dialog built in onClick, replaced each time the dialog opens.
     * onActivityResult walks its LinearLayout children to find the EditText whose id equals the
     * request code, so it must still be set when a scan result arrives; null there means the
     * dialog was never built in this instance, and the user gets the rotation warning instead.
     */
    public LinearLayout buttonBar;
    public Integer startFctarget;
    /**
     * Bound to cbOdemeli in onCreate. Its row is shown only for ORFICHE when work info 69 is EVET.
     * docSave writes it to WITHPAYTRANS for ORFICHE, and a loaded order whose WITHPAYTRANS is 1
     * starts with it checked.
     */
    public CheckBox paidCheckBox;
    /**
     * The barcode entry dialog created in onClick; onDestroy drops the reference together with the
     * views of buttonBar.
     */
    public AlertDialog dialog;
    /**
     * Despite its name this is the document number field etBelgeNo. refreshCodeField fills it with
     * the next number, edit mode shows the stored DOCODE, and docSave writes the trimmed text to
     * DOCODE and, for a new document, back into the work info entry it came from.
     */
    public EditText amountEdit;
    /**
     * LOGICALREF of the document to open, taken from the FicheReference extra; 0 for a new
     * document. In edit mode it selects the stored TRCODE, the transfer status check and the
     * record passed to loadById.
     */
    public int exchangeMode;
    /**
     * kayıtların satırını listeleyen customer adaptor değişkeni *
     */
    public LineAdapter adapter;
    /**
     * Set in onCreate when an edited document already has a transfer status of 0 or more. It hides
     * the add buttons, locks the warehouse spinner, hides docSave in the options menu, keeps
     * autoSaveTask from being scheduled, and makes the context menu and the campaign, condition
     * and discount actions return without doing anything.
     */
    public boolean readOnly;
    /**
     * CYPHCODE extra. A new document stores it in its CYPHCODE field, and the draft file name uses
     * it, with an empty value written as the word null.
     */
    public String code;
    /**
     * The Aciklama3 field, hidden in onCreate but still loaded from GENEXP3 in edit mode and saved
     * back to GENEXP3 by docSave.
     */
    public EditText dateFilterField;
    /**
     * The Session created in onCreate. It produces the print task stored in session, and onDestroy
     * closes it and clears this reference.
     */
    public Callbacks cardStore;
    /**
     * Static, so the document being edited is shared by every instance of this activity and
     * reachable from other classes. It is reassigned only when a docClass/status pair in onCreate
     * matches. It is cast to TransactionPoster wherever document lines are read.
     */
    public static SessionData session;      // Aktif oturum verisi
    public TabHost tabHost;
    /**
     * Currency id chosen in the sp8 spinner. updateCurrencyTotals compares it with the period's
     * local currency type to decide whether a transaction currency rate and net are computed, and
     * docSave stores the result as TRCURR.
     */
    public Integer endRef;
    /**
     * The Aciklama1 field, loaded from and saved to GENEXP1.
     */
    public EditText codeInput;
    /**
     * Reference of the receiving account picked through CustomersActivity with request code 1. It
     * starts at 0 and docSave writes it to RECVREF.
     */
    public Integer amountRef;
    /**
     * Payment type position from spOdemeTipi, 0 to 4. For INVOICE it is also PAYMENTTYPE. After a
     * save it picks the follow-up screen (1 CashActivity, 2 or 3 CsrolActivity, 4 CrediActivity),
     * and print after save requires it to be 0.
     */
    public Short cardType;
    /**
     * LOGICALREF of the last tapped line. Delete, explanation, variant and alternative actions
     * find their line by it, delete refuses while any line carries it as PARENTLNREF, and
     * MaterialsActivity and LinesEntryActivity receive it as LineReference.
     */
    public int lineRef;
    /**
     * Must be true when the activity is destroyed after a normal close. onBackPressed and a
     * successful saveDocument set it; if onDestroy finds it false it returns to HomeActivity and
     * ends the process instead of deleting the draft file.
     */
    public boolean editable;
    /**
     * Set to true by every docSave; saveDocument opens the payment follow-up screen only when it
     * is true.
     */
    public boolean hasChanges;
    /**
     * Used as a holder for currency results: id is the transaction currency, left its rate, top
     * the net in that currency, right the report rate and bottom the report net.
     * updateCurrencyTotals computes them, and docSave copies them into TRCURR, TRRATE, TRNET,
     * REPORTRATE and REPORTNET of the header and the rates of every line.
     */
    public Measurements exchangeRates;
    public DbHelper database;
    /**
     * True until the currency spinner reports its first selection. That first callback, made by
     * the spinner on its own after setupViews, therefore keeps what is already in et28 instead of
     * fetching a rate for the document date; every later choice fetches one.
     */
    public Boolean autoSave;
    /**
     * Destination warehouse reference from spAmbarGiris. Only status 25 uses it, when docSave
     * fills DESTINDEX, DESTCOSTGRP and COMPBRANCH from that warehouse.
     */
    public int countValue;
    /**
     * kayıtların satırını listeleyen ListView değişkeni *
     */
    public ListView lineListView;
    /**
     * Built in onCreate after the customer card is read. Its calcMode also decides the entries of
     * the invoice type spinner and is passed to assignEDocumentNumber after an automatic-mode
     * save.
     */
    public DocumentInfo eInvoiceInfo;
    /**
     * Customer LOGICALREF from the clcard_logicalref extra. A new document stores it as CLIENTREF,
     * and the risk, overdue, campaign, condition, open order, shipping address and customer
     * discount queries all filter by it.
     */
    public int clientRef;
    /**
     * Shipping address id chosen in spSevkAdresi; docSave stores it as SHIPINFOREF.
     */
    public Integer customerRef;
    /**
     * True when work info 45 is EVET. It makes the account risk check part of every qualifying
     * save, so saveDocument then needs flagS, locks the affect-risk box checked, and is passed to
     * the payment screen as riskKontrolSistem.
     */
    public boolean isEditable;
    /**
     * ORFICHE, INVOICE or STFICHE from the DOC extra. Menus, getLineTable and the adapter call
     * equals on it, so it must be set before any of them runs.
     */
    public String docClass;
    /**
     * Mismatch rows built by showStockDifferences; the method clears it at the start of each run.
     */
    public ArrayList<ItemSummary> lines;
    /**
     * Her bir satırı seçer *
     */
    public int selectedLine;
    /**
     * Payment plan id from spOdeme, written to PAYDEFREF at the same time. applyConditions reads
     * the plan's CODE through it, and MaterialsActivity receives it as BelgeOdemeId.
     */
    public int mode;
    /**
     * Despite its name this is the textTarih view holding DATE_ as dd/MM/yyyy. docSave parses it
     * for the fiscal period and approval date checks, and setupViews parses the same text for
     * exchange rate lookups.
     */
    public TextView totalView;
    /**
     * True when work info 23 is EVET. It makes the negative stock check part of qualifying saves,
     * so saveDocument then needs flagT.
     */
    public boolean allowLineEdit;
    /**
     * Passed flag of the unplaced document and stock difference checks; saveDocument needs it only
     * while allowItemEdit is true.
     */
    public boolean flagU;
    /**
     * Set when work info 91 is EVET during a status 7 or 8 save and never cleared afterwards.
     * While true, saveDocument needs flagU and docSave runs the stock difference dialog.
     */
    public boolean allowItemEdit;
    /**
     * Final gate read by saveDocument: false means the save waits. docSave sets it true; the
     * unplaced document check and the stock differences dialog clear it while they are pending.
     */
    public boolean enabled;
    /**
     * True when editing an existing document (the Change extra). It skips the discard prompt on
     * back, loads the record instead of creating one, keeps the document number out of the work
     * info update and suppresses the payment follow-up after saving.
     */
    public boolean changeMode;
    /**
     * Set when the overdue balance check passes, or directly for document types the check does not
     * cover. saveDocument needs it only while clearPending is true.
     */
    public boolean confirmed;
    /**
     * Source warehouse reference from spAmbar. docSave rejects 0 and fills SOURCEINDEX,
     * SOURCECOSTGRP and BRANCH from it; the open order and negative stock queries look up its NR.
     */
    public int warehouseRef;
    public EditText description4;
    /**
     * TRCODE of the document, from the Trcode extra or, in edit mode, from the stored record. It
     * is compared with int literals throughout, which unboxes it, so it must never be null once
     * onCreate has run.
     */
    public Short status;
    /**
     * Name of the carrier chosen in spTasiyici. docSave writes it to SHPAGNCOD for INVOICE and
     * STFICHE status 7 or 8 and requires it under some e-document settings.
     */
    public String carrierName;
    public boolean flagR;
    /**
     * Main-thread handler that runs autoSaveTask once a second.
     */
    public Handler handler;
    /**
     * Draft file name built in onCreate from docClass, TRCODE, CLIENTREF, CYPHCODE, the saved
     * reference and the GUID. autoSaveTask writes under it, and onDestroy deletes that file after
     * a normal close.
     */
    public String lastCode;
    /**
     * Text of the selected invoice type entry; the spinner listener maps it to
     * eInvoiceInfo.calcMode.
     */
    public String customerCode;
    /**
     * Passed flag of the account risk check; saveDocument needs it only when isEditable is true.
     */
    public boolean flagS;
    public boolean flagX;
    /**
     * Stock references whose rows the adapter paints in a highlight color; null turns the check
     * off. onDestroy clears and drops it.
     */
    public List<Integer> highlightedRefs;
    /**
     * The Aciklama2 field despite its name, loaded from and saved to GENEXP2.
     */
    public EditText barcodeField;
    public int itemCount;
    /**
     * Overdue balance settings read once in onCreate. clearEntry reads days, kind and amount and
     * sets defaultUnit to pick its warning text.
     */
    public ItemDefaults itemDefaults;
    /**
     * Line count at the last draft write; autoSaveTask writes again only when the current count
     * differs from it.
     */
    public int lastLineCount;
    /**
     * Counts trading group spinner selections. The first one, which the spinner reports on its own
     * after its adapter is attached, is skipped, so only a choice made afterwards writes
     * TRADINGGRP.
     */
    public int rowIndex;
    /**
     * The cbRisk box. docSave writes AFFECTRISK as 0 when it is checked and 1 when it is not.
     */
    public CheckBox affectRiskCheck;
    /**
     * Shown only for INVOICE status 7 or 8 and preset from the customer's INSTEADOFDESP. docSave
     * saves it as INSTEADOFDESP, and when it is checked the carrier is not required under settings
     * 70 or 71.
     */
    public CheckBox insteadOfDespCheck;
    /**
     * Stock references of serial or lot tracked lines whose assigned amounts do not add up, filled
     * by docSave. The adapter paints their rows and applies this list after highlightedRefs, so
     * its color wins.
     */
    public List<Integer> excludedIds;
    /**
     * Passed flag of the negative stock check; saveDocument needs it only when allowLineEdit is
     * true.
     */
    public boolean flagT;
    public Runnable updateRunnable;
    /**
     * LINETYPE of the tapped line; Düzelt opens the line editor only when it is 0.
     */
    public Integer cachedId;
    public String docNumber;
    public boolean pendingFlag;
    /**
     * Posted one second after onCreate unless the screen is read only. It reposts itself after
     * every run, and onDestroy removes it.
     */
    public Runnable autoSaveTask;
    public EditText inputEditText;
    public TextView infoTextView;
    // Durum değişkenleri
    public boolean isPaused;
    public boolean isLoaded;
    public boolean isSaving;
    public boolean isModified;
    public boolean isClosing;
    public boolean hasDiscount;
    public boolean showPrices;
    public boolean isPrinted;
    public String draftKey;
    public boolean allowConfirmEdit;
    public int posRef;
    public boolean canUpdatePrice;
    public int orderPrint;
    public boolean updateStatus;
    public boolean riskChecked;
    public boolean stockChecked;
    public int workingMode;
    public ListView orderListView;
    public int paymentType;
    public int clientRef2;
    public Short orderStatus;        // Sipariş durumu
    public String documentClass;
    public TabHost tabs;
    public EditText txtBarcode;
    public TextView lblTotal;
    public EditText txtAmount;
    public String headerTable;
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
    public LinearLayout lineLayout;
    /**
     * STOCKREF of the tapped line, passed as ITEMSREF to LinesEntryActivity.
     */
    public int stockRef;
    public Integer selectedRef;
    public boolean documentSaved;
    public boolean documentPrinted;
    public boolean backPressed;
    public boolean allowUpdateDocNumber;
    public int tickCount;
    public Runnable refreshTask;
    public CheckBox cbxAffectRisk;
    public int height;
    public TextView total;
    public Integer lineID;
    public boolean modifyLineMode;
    public String validateStr;
    public String m_sCode;
    public EditText description1;
    public LinearLayout lnlyPay;
    public Boolean stateFlag;
    public int docNum;
    public EditText docCodeInput;
    /**
     * Set by docSave when ItemDefaults.days is not 0 for a qualifying document. While true,
     * saveDocument waits for confirmed from clearEntry; nothing in this class sets it back to
     * false.
     */
    public boolean clearPending;


    /**
     * Shows a dialog for adding a service line: a service card spinner, quantity, unit price and,
     * for orders, a VAT included choice. On Kaydet the inputs are checked and a LINETYPE 4 line is
     * appended to the session's line set, with price, total, unit set, conversion factors and VAT
     * taken from the chosen card.
     */
    public void showAddServiceDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Hizmet Kartı Seçim");
        LinearLayout container = new LinearLayout(this);
        EditText qtyInput = new EditText(this);
        EditText priceInput = new EditText(this);
        // One-element arrays so the anonymous listeners can write the choices back. Both are reset
        // to 0 at once, 0 meaning no card chosen and VAT excluded.
        final Integer[] selectedCard = {1};
        final Byte[] vatOption = {1};
        selectedCard[0] = 0;
        vatOption[0] = 0;
        container.setOrientation(LinearLayout.VERTICAL);
        int cardKind;
        // Card type to list: ORFICHE status 1 uses 2 and other order statuses 1; for the other
        // classes statuses 6, 7 and 8 use 2 and the rest 1, so INVOICE status 3 lists type 1
        // cards.
        if (docClass.equals("ORFICHE")) {
            cardKind = status.shortValue() != 1 ? 1 : 2;
        } else {
            cardKind = status.shortValue() != 7 && status.shortValue() != 8 && status.shortValue() != 6 ? 1 : 2;
        }
        Spinner cardSpinner = new Spinner(this);
        DbHelper db = this.database;
        byte kindValue = (byte) cardKind;
        // Throws NullPointerException at once when onCreate has not set database yet.
        Objects.requireNonNull(db);
        IdNamePair[] cards;
        try {
            // kindValue is a byte made from a fixed 1 or 2, so it is the only value placed into
            // this statement.
            String query = new StringBuilder()
                    .append("SELECT LOGICALREF, DEFINITION_ FROM SRVCARD WHERE ACTIVE=0 AND CARDTYPE=").append(kindValue)
                    .toString();
            Cursor cursor = db.queryCursor(query);
            // One slot more than the rows, with an empty entry at index 0 whose id is 0. The
            // spinner starts on that entry, which the Kaydet check treats as no card chosen.
            cards = new IdNamePair[cursor.getCount() + 1];
            cards[0] = new IdNamePair(0, "");
            if (cursor.moveToFirst()) {
                int idx = 1;
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("LOGICALREF"));
                    String name = cursor.getString(cursor.getColumnIndex("DEFINITION_"));
                    cards[idx] = new IdNamePair(id, name);
                    idx++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e2) {
            // A failed query leaves only the empty entry, so Kaydet cannot save until the cards
            // load.
            cards = new IdNamePair[]{new IdNamePair(0, "")};
            Log.e("hata", e2.getMessage());
        }
        ArrayAdapter<IdNamePair> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cards);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardSpinner.setAdapter(spinnerAdapter);
        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Also runs for the spinner's initial selection of position 0, which keeps the
                // chosen card at 0.
                selectedCard[0] = ((IdNamePair) parent.getAdapter().getItem(pos)).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        container.addView(cardSpinner);
        qtyInput.setHint("Miktar");
        qtyInput.setText("");
        qtyInput.setInputType(2);
        qtyInput.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        container.addView(qtyInput);
        priceInput.setHint("Birim Fiyat");
        priceInput.setText("");
        priceInput.setInputType(8194);
        priceInput.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        container.addView(priceInput);
        Spinner vatSpinner = new Spinner(this);
        String[] vatOptions = {"Kdv Hariç", "Kdv Dahil"};
        ArrayAdapter<String> vatAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, vatOptions);
        vatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vatSpinner.setAdapter(vatAdapter);
        vatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 (Kdv Hariç) stores 0 and position 1 (Kdv Dahil) stores 1; the value
                // is copied to VATINC of the new line.
                vatOption[0] = Byte.parseByte(String.valueOf(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // For other classes the spinner is hidden but stays in the layout, so VATINC stays 0.
        if (!docClass.equals("ORFICHE")) {
            vatSpinner.setVisibility(4);
        }
        container.addView(vatSpinner);
        dialog.setView(container);
        dialog.setPositiveButton("Kaydet", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean validationOk;
                // Checks run quantity first, then unit price, then card, each only if the previous
                // one passed, so the user sees only the first problem.
                if (qtyInput.getText().toString().length() == 0) {
                    PrintHelper.showToast(OrderEnterActivity.this.getBaseContext(), "Miktar Girilmeli !!!");
                    validationOk = false;
                } else {
                    validationOk = true;
                }
                if (validationOk && priceInput.getText().toString().length() == 0) {
                    PrintHelper.showToast(OrderEnterActivity.this.getBaseContext(), "Birim Fiyat Girilmeli !!!");
                    validationOk = false;
                }
                if (validationOk && selectedCard[0].intValue() == 0) {
                    PrintHelper.showToast(OrderEnterActivity.this.getBaseContext(), "Hizmet Kartı Seçilmeli !!!");
                    validationOk = false;
                }
                if (validationOk && selectedCard[0].intValue() != 0) {
                    // The new line is always the last element of items. Anything thrown after
                    // insertItem removes that line again, shows a message and refreshes the list.
                    Record newLine = null;
                    try {
                        // The line set is the child table of the header field named by
                        // getLineTable: ORFLINE for orders, STLINE for the other classes.
                        Table lineTable = ((TransactionPoster) OrderEnterActivity.session).record.findField(OrderEnterActivity.this.getLineTable()).getChildren();
                        ((LineSet) lineTable).insertItem(null);
                        LineSet lineSet = (LineSet) lineTable;
                        Integer integer = ((LineSet) lineTable).items.length - 1;
                        newLine = lineSet.getItem(integer);
                        newLine.findField("STOCKREF").setValue(selectedCard[0]);
                        if (OrderEnterActivity.this.docClass.contains("ORFICHE")) {
                            DbHelper db = OrderEnterActivity.this.database;
                            // For orders, work info 46 set to EVET marks the new line with
                            // DORESERVE 1; any other value gives 0.
                            String gg = db.queryString("BS_TERMINAL_WORKINFO", db.getWorkValueColumn(), "MESSAGE_NUM=?", new String[]{"46"}).trim();
                            ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("DORESERVE").setValue(!gg.equals("EVET") ? 0 : 1);
                        }
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("LINETYPE").setValue(4);
                        // The card's unit set and VAT rate, read once and reused for VAT, USREF
                        // and the unit lookups below.
                        HashMap<String, Object> res = OrderEnterActivity.this.database.queryRow(String.format("SELECT UNITSETREF, VAT FROM SRVCARD WHERE LOGICALREF=%d", selectedCard[0]));
                        String lt = String.valueOf(PrintHelper.toIntOrZero(res.get("UNITSETREF")));
                        // The UNITSETL row of that unit set gives UOMREF, and getUnitConversion
                        // then supplies CONVFACT1 and CONVFACT2, which also go to UINFO1 and
                        // UINFO2.
                        Integer sref = OrderEnterActivity.this.database.queryInt("UNITSETL", "LOGICALREF", "UNITSETREF=?", new String[]{lt});
                        HashMap<String, Object> convs = OrderEnterActivity.this.database.getUnitConversion(sref);
                        // The entered unit price is scaled by the unit conversion ratio. If
                        // PrintHelper.ratio returns 2 for the factors, an entry of 10 is stored as PRICE
                        // 20.
                        Double price = Double.valueOf(PrintHelper.ratio((Double) convs.get("CONVFACT1"), (Double) convs.get("CONVFACT2")) * Double.valueOf(priceInput.getText().toString()).doubleValue());
                        // Quantity and price are parsed again from the text fields; text Double
                        // cannot parse throws into the catch below, which removes the half-filled
                        // line because newLine is already set by then.
                        Integer sourceRef = ((LineSet) lineTable).items.length - 1;
                        Double value = Double.valueOf(qtyInput.getText().toString());
                        ((LineSet) lineTable).getItem(sourceRef).findField("AMOUNT").setValue(value);
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("PRICE").setValue(price);
                        // TOTAL is quantity times the scaled price, so 3 units at a stored PRICE
                        // of 20 give 60.
                        value = Double.valueOf(Double.valueOf(qtyInput.getText().toString()).doubleValue() * price.doubleValue());
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("TOTAL").setValue(value);
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("VAT").setValue(res.get("VAT"));
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("USREF").setValue(res.get("UNITSETREF"));
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("UOMREF").setValue(sref);
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("UINFO1").setValue(convs.get("CONVFACT1"));
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("UINFO2").setValue(convs.get("CONVFACT2"));
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("VATINC").setValue(vatOption[0]);
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("PRCURR").setValue(0);
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("PRPRICE").setValue(Double.valueOf(0d));
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("PRRATE").setValue(Double.valueOf(0d));

                        // Recalculates the totals and redraws the list so the new line appears.
                        OrderEnterActivity.this.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (newLine != null) {
                            ((LineSet) ((TransactionPoster) OrderEnterActivity.session).record.findField(OrderEnterActivity.this.getLineTable()).getChildren()).removeItem(newLine);
                        }
                        OrderEnterActivity.this.refresh();
                        PrintHelper.showToast(OrderEnterActivity.this.getBaseContext(), "Hizmet satırı eklenemedi !!!");
                    }
                }
            }
        });
        dialog.setNegativeButton("Vazgeç", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }

    /**
     * Empty types handed to OrderLineTypeFilter and LineTypeFilter2 by expandFormulas.
     */
    public class SpecodeFilter {
    }
    public class CodeFilter {
    }

    // Replaces every call of the given function (FISCCLC, FICLC or DIV) in the text with its computed value.
    public String expandFormulas(String def, String input) {
        // Works on a copy: input is only used to count calls and as the bound of the bracket scan.
        String expanded = input;
        // Counts every occurrence of def in the original text first. Each pass below then replaces
        // the first call still present, and since the inserted number never contains def, count
        // passes replace them all: DIV(9,4)+DIV(5,2) becomes 2.0+DIV(5,2) and then 2.0+2.0.
        int count = 0;
        int new_index = input.indexOf(def);
        if (new_index != -1) {
            while (new_index != -1) {
                count++;
                new_index = input.indexOf(def, new_index + 1);
            }
        }
        for (int i = 0; i < count; i++) {
            int len = 0;
            Double sonuc = 0.0d;
            // A call runs from the function name to the first ')' after it, counted in len, so
            // arguments cannot contain parentheses or nested calls of their own.
            int startIndex = expanded.indexOf(def);
            if (startIndex != -1) {
                // the closing bracket is searched within the length of the original text
                for (int pos = startIndex; pos < input.length(); pos++) {
                    len++;
                    if (expanded.charAt(pos) == ')') break;
                }
            }
            int callEnd = startIndex + len;
            String subs = expanded.substring(startIndex, callEnd);
            // Arguments are the text after the first '(' with ')' and double quotes removed, split
            // on commas, so FISCCLC("AB",3,2) gives AB, 3 and 2. No argument may contain a comma.
            String[] params = subs.substring(subs.indexOf(40) + 1).replace(")", "").replace("\"", "").split(",");
            // FISCCLC(prefix, n, type) sums AMOUNT over the filtered lines whose item special code
            // starts with prefix, stars removed. n picks the column: 1 or -1 read SPECODE, 3 reads
            // SPECODE3. Only type 2 adds anything, so any other type yields 0.
            if (def.toUpperCase().equals("FISCCLC")) {
                SpecodeFilter filter = new SpecodeFilter();
                String spc = params[0];
                Integer lno = Integer.valueOf(params[1]);
                Short type = Short.valueOf(params[2]);
                double sonuc2 = 0.0d;
                try {
                    // A failure, such as a missing ITEMS row, ends the loop and keeps the sum
                    // built so far.
                    List<Record> recs = PrintHelper.filterArray(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items, new OrderLineTypeFilter(filter));
                    for (Record r : recs) {
                        String spc2 = database.queryString("ITEMS", "SPECODE" + ((lno == 1 || lno == -1) ? "" : lno), "LOGICALREF=?", new String[]{String.valueOf(r.findField("STOCKREF").getIntValue())});
                        if (spc2.startsWith(spc.replace("*", ""))) {
                            if (type.shortValue() == 2) {
                                sonuc2 += r.findField("AMOUNT").getDoubleValue();
                            }
                        }
                    }
                } catch (Exception e) {
                }
                if (sonuc2 == 0.0d) {
                    sonuc2 = 0.0d;
                }
                sonuc = sonuc2;
            }
            // FICLC(prefix, type) sums AMOUNT the same way over item CODE, and only type 1 adds
            // anything. DIV is the else branch of this test, so it is also reached after a FISCCLC
            // pass, where its name test fails.
            if (def.toUpperCase().equals("FICLC")) {
                CodeFilter filter2 = new CodeFilter();
                String spec = params[0];
                Short type2 = Short.valueOf(params[1]);
                double sonuc3 = 0.0d;
                try {
                    List<Record> recs2 = PrintHelper.filterArray(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items, new LineTypeFilter2(filter2));
                    for (Record r2 : recs2) {
                        String code = database.queryString("ITEMS", "CODE", "LOGICALREF=?", new String[]{String.valueOf(r2.findField("STOCKREF").getIntValue())});
                        if (code.startsWith(spec.replace("*", ""))) {
                            if (type2.shortValue() == 1) {
                                sonuc3 = r2.findField("AMOUNT").getDoubleValue() + sonuc3;
                            }
                        }
                    }
                } catch (Exception e2) {
                }
                sonuc = sonuc3 == 0.0d ? 0.0 : sonuc3;
            } else if (def.toUpperCase().equals("DIV")) {
                try {
                    // Floor of the quotient, so DIV(9,4) gives 2.0. Arguments that do not parse
                    // leave 0.0.
                    sonuc = Math.floor(Double.valueOf(params[0]).doubleValue() / Double.valueOf(params[1]).doubleValue());
                } catch (Exception e3) {
                }
            }
            // Only the call found in this pass is replaced. DIV(7,2) becomes
            // "3.0", because String.valueOf of a Double always carries a decimal part.
            expanded = expanded.substring(0, startIndex) + String.valueOf(sonuc) + expanded.substring(callEnd);
        }
        return expanded;
    }


    /**
     * Pairs an invoice kind with a calculation mode, both Undefined when built.
     */
    public class LineEntry {
        public InvoiceKind kind;
        public CalcMode calcMode;

        public LineEntry() {
            this.kind = InvoiceKind.Undefined;
            this.calcMode = CalcMode.Undefined;
        }
    }


    /**
     * Rebuilds document lines from a draft written by autoSaveTask. It reads the UTF-16 file named
     * keyDijt from the Serialize storage, appends one line per LINES entry, sets each JSON key on
     * the same-named field, then appends the entry's SLTRANS records to that line's SLTRANS set.
     * It returns false only when the file is missing; a JSON error is printed, the lines added so
     * far stay, and true is returned.
     */
    public boolean importSerializedOrder(String keyDijt) {
        // Throws NullPointerException when SerializeStorage has no instance.
        Objects.requireNonNull(SerializeStorage.getInstance());
        String serializeOrder = PrintHelper.readUtf16File("Serialize", keyDijt);
        if (serializeOrder == null) {
            PrintHelper.showToast(this, "Kayıt mevcut değil !..");
            return false;
        }
        try {
            JSONObject kok = new JSONObject(serializeOrder);
            JSONArray lns = kok.getJSONArray("LINES");


            for (int i = 0; i < lns.length(); i++) {
                JSONObject line = lns.getJSONObject(i);
                // Each entry is appended at the end of the line set, so the draft's line order is
                // kept.
                Table lineTable = ((TransactionPoster) session).record.findField(getLineTable()).getChildren();
                ((LineSet) lineTable).insertItem(null);
                // Every key of the entry, SLTRANS included, must name a field of the new line,
                // since findField is used on it without a check.
                Iterator<String> it = line.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object val = line.get(key);
                    Integer integer = ((LineSet) lineTable).items.length - 1;
                    LineSet lineSet = (LineSet) lineTable;
                    // A field whose getRef is 2 receives a double, because org.json may return a
                    // whole number as an Integer: a JSON 5 is stored as 5.0.
                    int fieldType = lineSet.getItem(integer).findField(key).getRef();
                    if (val == null) {
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField(key).setValue(val);
                    } else {
                        if (fieldType == 2) {
                            val = ((Number) val).doubleValue();
                        }
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField(key).setValue(val);
                    }
                }
                // getJSONArray throws JSONException when the entry has no SLTRANS array, which
                // ends the import right after this line's fields were set.
                JSONArray sltr = line.getJSONArray("SLTRANS");
                if (sltr != null) {
                    Integer integer2 = ((LineSet) lineTable).items.length - 1;
                    // SLTRANS records go into the child table of the new line, one appended per
                    // array element, with the same field type conversion.
                    Table sltrTable = ((LineSet) lineTable).getItem(integer2).findField("SLTRANS").getChildren();
                    for (int y = 0; y < sltr.length(); y++) {
                        ((LineSet) sltrTable).insertItem(null);
                        JSONObject slt = sltr.getJSONObject(y);
                        Iterator<String> it2 = slt.keys();
                        while (it2.hasNext()) {
                            String key2 = it2.next();
                            Object val2 = slt.get(key2);
                            Integer integer3 = ((LineSet) sltrTable).items.length - 1;
                            LineSet lineSet2 = (LineSet) sltrTable;
                            int fieldType2 = lineSet2.getItem(integer3).findField(key2).getRef();
                            if (val2 == null) {
                                ((LineSet) sltrTable).getItem(((LineSet) sltrTable).items.length - 1).findField(key2).setValue(val2);
                            } else {
                                if (fieldType2 == 2) {
                                    val2 = ((Number) val2).doubleValue();
                                }
                                ((LineSet) sltrTable).getItem(((LineSet) sltrTable).items.length - 1).findField(key2).setValue(val2);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Recalculates the session totals and shows them on the totals tab and the action bar. Net
     * before VAT is NETTOTAL minus TOTALVAT rounded to two places, so NETTOTAL 118 and TOTALVAT 18
     * show 100.0. updateCurrencyTotals, saveDocument, the risk check and the net discount dialog
     * parse etNet as set here, so this must run first. Errors are only logged and may leave some
     * views stale.
     */
    public void updateTotalsDisplay() {
        try {

            ((TransactionPoster) OrderEnterActivity.session).recalculateTotals();
            ((EditText) findViewById(R.id.ettoplamindirim)).setText(String.valueOf(((TransactionPoster) OrderEnterActivity.session).record.findField("TOTALDISCOUNTS").getDoubleValue()));
            ((TextView) findViewById(R.id.ettoplam)).setText(String.valueOf(PrintHelper.roundToPlaces(((TransactionPoster) OrderEnterActivity.session).record.findField("NETTOTAL").getDoubleValue() - ((TransactionPoster) OrderEnterActivity.session).record.findField("TOTALVAT").getDoubleValue(), 2)));
            ((TextView) findViewById(R.id.ettoplamkdv)).setText(String.valueOf(((TransactionPoster) OrderEnterActivity.session).record.findField("TOTALVAT").getDoubleValue()));
            ((TextView) findViewById(R.id.etNet)).setText(String.valueOf(PrintHelper.roundToPlaces(((TransactionPoster) OrderEnterActivity.session).record.findField("NETTOTAL").getDoubleValue(), 2)));

            PrintHelper.styleActionBar(getActionBar(), PrintHelper.roundToPlaces(((TransactionPoster) OrderEnterActivity.session).record.findField("NETTOTAL").getDoubleValue(), 2) + " ");

        } catch (Exception e) {

            Log.e("aa", "calculateAndDisplaye-> " + e.getMessage());
        }
    }

    /**
     * Derives report and transaction currency amounts from the shown net total and the rates on
     * the currency tab, storing them in exchangeRates and showing them in et30 and et29. Report
     * net is etNet divided by the et27 rate, rounded to two places: a net of 118 at a rate of 29.5
     * gives 4.0. A zero rate or an empty or zero net gives 0.
     */
    public final void updateCurrencyTotals() {

        // Every value is reset first, so a result for an earlier currency cannot survive; when the
        // selected currency is the local one, id stays 0 and et29 stays empty.
        this.exchangeRates.id = 0;
        this.exchangeRates.left = 0;
        this.exchangeRates.top = 0;
        this.exchangeRates.right = 0;
        this.exchangeRates.bottom = 0;
        ((EditText) findViewById(R.id.et29)).setText("");
        exchangeRates.right = !PrintHelper.isNullOrEmpty(((EditText) findViewById(R.id.et27)).getText().toString()) ? Double.parseDouble(((EditText) findViewById(R.id.et27)).getText().toString()) : 0;
        this.exchangeRates.bottom = this.exchangeRates.right == 0.0d || ((TextView) findViewById(R.id.etNet)).getText().toString().length() == 0 || Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString()) == 0.0d ? 0 : PrintHelper.roundToPlaces(Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString()) / this.exchangeRates.right, 2);
        ((EditText) findViewById(R.id.et30)).setText(String.valueOf(this.exchangeRates.bottom));
        // Only a currency other than the period's local type gets a transaction rate and net: id
        // becomes endRef, left the et28 rate and top the net divided by that rate, shown in et29.
        if (!Objects.equals(this.database.getPeriodLocalType(), this.endRef)) {
            this.exchangeRates.id = this.endRef;
            this.exchangeRates.left = !PrintHelper.isNullOrEmpty(((EditText) findViewById(R.id.et28)).getText().toString()) ? Double.parseDouble(((EditText) findViewById(R.id.et28)).getText().toString()) : 0.0d;
            this.exchangeRates.top = this.exchangeRates.left == 0.0d || Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString()) == 0.0d ? 0.0d : PrintHelper.roundToPlaces(Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString()) / this.exchangeRates.left, 2);

            ((EditText) findViewById(R.id.et29)).setText(String.valueOf(this.exchangeRates.top));
        }

    }

	// Builds the dialog that searches open orders by number or date, fills a result
	// table from the query, and transfers the selected orders' lines into the document.
	public void setDocumentNumber(final String checkValue) {
		Builder builder = new Builder(this);
		final LinearLayout moduleLayout = new LinearLayout(this);
		final TableLayout resultTable = new TableLayout(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
		// checkValue becomes the TRCODE filter of the open order line query; 1 titles the dialog
		// Kontrollü MalÇıkış and anything else Kontrollü MalKabul. onOptionsItemSelected passes 1
		// for status 8 and 2 for status 1.
		builder.setTitle(checkValue == "1" ? "Kontrollü MalÇıkış" : "Kontrollü MalKabul");
		moduleLayout.setOrientation(LinearLayout.VERTICAL);
		moduleLayout.setLayoutParams(layoutParams);

		// The box stays invisible and checked, so the transfer always hands true to
		// OfflineTempsCallback.
		final CheckBox controlCheck = new CheckBox(this);
		controlCheck.setVisibility(View.INVISIBLE);
		controlCheck.setHint("Kontrollü");			
		controlCheck.setChecked(true);
		controlCheck.setInputType(InputType.TYPE_CLASS_NUMBER);
		controlCheck.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT));
		controlCheck.setOnClickListener(new CheckBox.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		
		final LinearLayout topLayout = new LinearLayout(this);
		final LinearLayout layoutB = new LinearLayout(this);
		final LinearLayout checkLayout = new LinearLayout(this);
		checkLayout.setLayoutParams(layoutParams);
		final RadioGroup radioGroup = new RadioGroup(this);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);

		final RadioButton radioButton = new RadioButton(this);
		// Ids 1 and 2 are set by hand because the query button compares getCheckedRadioButtonId
		// with 1 to choose between number and date search.
		radioButton.setId(1);
		radioButton.setChecked(true);
		radioButton.setText("Numaraya Göre");
		radioButton.setOnClickListener(new OnClickListener() {             
			@Override
			public void onClick(View v) {
				layoutB.setVisibility(View.GONE);
				topLayout.setVisibility(View.VISIBLE);
			}
		});
		radioGroup.addView(radioButton);
 
		final RadioButton radioButton1 = new RadioButton(this);
		radioButton1.setId(2);
		radioButton1.setText("Tarihe Göre");
		radioButton1.setOnClickListener(new OnClickListener() {             
			@Override
			public void onClick(View v) {
				layoutB.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.GONE);
			}
		});
		radioGroup.addView(radioButton1);

		checkLayout.addView(radioGroup);
		moduleLayout.addView(checkLayout);
		final EditText endNumber = new EditText(this);
		TextView tvPartList = new TextView(this);
		tvPartList.setText("Numaralar");
		topLayout.addView(tvPartList);
		final EditText startNumber = new EditText(this);
		startNumber.setHint("Başlangıç");
		startNumber.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View view, int KeyCode, KeyEvent keyEvent) {
				// Enter or the D-pad center in the start number copies it into the end number, and
				// focusing the end field does the same, so a single number searches only that
				// fiche unless the end is edited afterwards.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (KeyCode == KeyEvent.KEYCODE_DPAD_CENTER || KeyCode == KeyEvent.KEYCODE_ENTER)) {
					endNumber.setText(startNumber.getText().toString());
					return true;
				}
				return false;
			}
		});

		topLayout.addView(startNumber);

		endNumber.setHint("Bitiş");
		endNumber.setOnFocusChangeListener(new OnFocusChangeListener() {          
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					endNumber.setText(startNumber.getText().toString());
				}
			}
		});
		topLayout.addView(endNumber);
		moduleLayout.addView(topLayout);
		// Year, month and day of today, taken once when the dialog is built; both date pickers
		// open on this date.
		final int[] dateParams = new int [1];
		final int[] dateParams1 = new int [1];
		final int[] dateParams2 = new int [1];

		Calendar calendar = Calendar.getInstance();
		dateParams[0] = calendar.get(Calendar.YEAR);
		dateParams1[0] = calendar.get(Calendar.MONTH);
		dateParams2[0] = calendar.get(Calendar.DAY_OF_MONTH);
		layoutB.setVisibility(View.GONE);

		final TextView dateText = new TextView(this);
		dateText.setText("Tarihler");
		layoutB.addView(dateText);
		final EditText startDate = new EditText(this);
		startDate.setHint("Başlangıç");
		startDate.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()));
		OnTouchListener startTouch;
		startDate.setOnTouchListener(startTouch = new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Opens the picker on touch down and returns false so the field still handles the
				// touch. Picker months are 0-based, hence month + 1, and both parts are padded to
				// two digits: day 5 and month index 2 give 05/03 followed by the year.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					final DatePickerDialog datePickerDialog = new DatePickerDialog(OrderEnterActivity.this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							startDate.setText(PrintHelper.padLeftZeros(String.valueOf(day), 2) + "/" + PrintHelper.padLeftZeros(String.valueOf(month + 1), 2) + "/" + year);
						}
					}, dateParams[0], dateParams1[0], dateParams2[0]);
					datePickerDialog.show();
				}
				return false;
			}
		});

		startDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		layoutB.addView(startDate);
		final EditText endDate = new EditText(this);
		endDate.setHint("Bitiş");
		endDate.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()));
		endDate.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent mEvent) {
				// Same picker handling for the end date, written into endDate.
				if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
					final DatePickerDialog dateEnd = new DatePickerDialog(OrderEnterActivity.this, new DatePickerDialog.OnDateSetListener() {
						@Override

						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							endDate.setText(PrintHelper.padLeftZeros(String.valueOf(day), 2) + "/" + PrintHelper.padLeftZeros(String.valueOf(month + 1), 2) + "/" + year);
						}
					} , dateParams[0], dateParams1[0], dateParams2[0]);
					dateEnd.show();
				}
				return false;
			}
		});

		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		layoutB.addView(endDate);
		moduleLayout.addView(layoutB);
		Button submit = new Button(this);
		submit.setText("Sorgula");
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StringBuilder conditionBuilder;
				String upperBound;
				// Number search bounds FICHENO by the two numbers quoted through quoteSqlLiteral;
				// date search bounds DATE_ by both dates converted with toSqlDate. Empty number
				// fields stop with a toast, while date fields always hold today or a picked date.
				if (radioGroup.getCheckedRadioButtonId() == 1) {
					if (startNumber.getText().toString().length() == 0 || endNumber.getText().toString().length() == 0) {
						PrintHelper.showToast(OrderEnterActivity.this, "Numara girilmemiş");
						return;
					}
					conditionBuilder = StringUtils.newBuilder(" AND (ORFICHE.FICHENO >= ");
					conditionBuilder.append(quoteSqlLiteral(startNumber.getText().toString()));
					conditionBuilder.append(") AND (ORFICHE.FICHENO <= ");
					upperBound = quoteSqlLiteral(endNumber.getText().toString());
				} else {
					conditionBuilder = StringUtils.newBuilder(" AND (ORFICHE.DATE_ >= ");
					conditionBuilder.append(PrintHelper.toSqlDate(startDate.getText().toString()));
					conditionBuilder.append(") AND (ORFICHE.DATE_ <= ");
					upperBound = PrintHelper.toSqlDate(endDate.getText().toString());
				}

				String whereClause = StringUtils.appendClause(conditionBuilder, upperBound, ") ");
				// Earlier results are removed before each search; rows come back only when the
				// query callback reports success.
				if (resultTable != null) {
					resultTable.removeAllViews();
				}

				// The warehouse's NR filters ORFICHE.SOURCEINDEX, so only orders of the selected
				// warehouse and this customer are listed.
				Short sourceIndex = database.queryShort("L_CAPIWHOUSE", "NR", "LOGICALREF=?", new String[] {
						String.valueOf(warehouseRef)
				});
				// Lists order fiches that still have open lines: amount above shipped amount,
				// STATUS 4, not closed, TRCODE equal to checkValue and without payment
				// transactions, ordered by date.
				StringBuilder stringBuilder = StringUtils.newBuilder("SELECT CLCARD.DEFINITION_ as 'Cari_Unvan', ORFICHE.FICHENO AS 'Fis_No', ORFICHE.DATE_ AS 'Tarih', ORFICHE.DOCODE as 'Belge_No', ORFICHE.SPECODE AS 'Ozel_Kod', ORFICHE.NETTOTAL AS 'Toplam', ORFICHE.LOGICALREF as 'Referans_No',ORFICHE.SALESMANREF, ORFICHE.PAYDEFREF FROM ");
				StringUtils.append(database, stringBuilder, ".dbo.LG_FFF_DD_ORFICHE ORFICHE WITH (NOLOCK) LEFT OUTER JOIN ");
				StringUtils.append(database, stringBuilder, ".dbo.LG_FFF_CLCARD CLCARD WITH (NOLOCK) ON CLCARD.LOGICALREF = ORFICHE.CLIENTREF WHERE  ORFICHE.LOGICALREF IN (select OTRNS.ORDFICHEREF FROM ");
				StringUtils.append(database, stringBuilder, ".dbo.LG_FFF_DD_ORFLINE OTRNS  WHERE (NOT OTRNS.amount <= OTRNS.shIppedamount) and (OTRNS.STATUS=4) AND (OTRNS.CLOSED=0) AND (OTRNS.trcode=");
				String query = StringUtils.appendToString(stringBuilder.append(checkValue)
						.append(") and (OTRNS.WITHPAYTRANS = 0) GROUP BY OTRNS.ORDFICHEREF) AND (ORFICHE.SOURCEINDEX = ")
						.append(String.valueOf(sourceIndex))
						.append(")  AND (ORFICHE.CLIENTREF = ").append(String.valueOf(clientRef))
						.append(") ").append(whereClause), "ORDER BY ORFICHE.DATE_");

				try {
					// QueryTask is given ORFICHE_TEMPS as its target table name, and the callback
					// below reads the rows from that local table.
					QueryTask queryTask = new QueryTask(OrderEnterActivity.this, query, "ORFICHE_TEMPS", true);
					queryTask.execute(new String[0]);

					queryTask.callback = new QueryTask.Callback() {
						@Override
						public void onResult(boolean result) {
							if (result) {

								// Holds the currently highlighted row
								final TableRow[] currentRow = { new TableRow(OrderEnterActivity.this) };
								SQLiteDatabase localSQLiteDatabase = database.getReadableDatabase();
								Cursor cursor = null;
								try {
									cursor = localSQLiteDatabase.rawQuery("SELECT * FROM ORFICHE_TEMPS", null);
								} catch (SQLException e) {
								}
								// Rows alternate dark gray and black, starting with dark gray.
								// Each row keeps its own color in its tag so the click handler can
								// restore it when another row is chosen, and the chosen row turns
								// orange.
								int rowColor = Color.BLACK;
								if (cursor.moveToFirst()) {
									rowColor = Color.BLACK;
									do {
										TableRow row = new TableRow(OrderEnterActivity.this);
										row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT));
										row.setOnClickListener(new TableRow.OnClickListener() {
											public void onClick(View view) {
												if (currentRow[0] != null && currentRow[0].getTag() != null) {
													currentRow[0].setBackgroundColor((Integer) currentRow[0].getTag());
												}
												currentRow[0] = (TableRow) view;
												view.setBackgroundColor(Color.rgb(245, 92, 44));
											}
										});
										if (rowColor == Color.BLACK) {
											rowColor = Color.DKGRAY;
											row.setBackgroundColor(Color.DKGRAY);
										} else {
											rowColor = Color.BLACK;
											row.setBackgroundColor(Color.BLACK);
										}
										row.setTag(rowColor);
										// Children are added in a fixed order the Aktar handler
										// relies on: 0 hidden order reference, 1 fiche number, 2
										// date, 3 total, 4 hidden salesman reference, 5 hidden
										// payment reference, 6 check box.
										TextView refNo = new TextView(OrderEnterActivity.this);
										refNo.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("Referans_No"))) + " ");
										refNo.setVisibility(View.GONE);
										refNo.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(refNo);
										TextView fisNo = new TextView(OrderEnterActivity.this);
										fisNo.setText(cursor.getString(cursor.getColumnIndex("Fis_No")) + " ");
										fisNo.setTextColor(Color.WHITE);
										fisNo.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(fisNo);
										TextView tarih = new TextView(OrderEnterActivity.this);

										try {
											// Only the yyyy-MM-dd start of the stored value is
											// parsed; a parse failure leaves the date cell empty.
											tarih.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(cursor.getColumnIndex("Tarih")))) + " ");
										} catch (ParseException e) {
											e.printStackTrace();
										}
										tarih.setTextColor(Color.WHITE);
										tarih.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(tarih);
										TextView toplam = new TextView(OrderEnterActivity.this);
										toplam.setText(String.valueOf(PrintHelper.formatCurrency(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("Toplam"))), false)));
										toplam.setTextColor(Color.WHITE);
										toplam.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(toplam);
										TextView tvConfigCode = new TextView(OrderEnterActivity.this);
										tvConfigCode.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("SALESMANREF"))) + " ");
										tvConfigCode.setVisibility(View.GONE);
										tvConfigCode.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(tvConfigCode);

										TextView tvPayCode = new TextView(OrderEnterActivity.this);
										tvPayCode.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("PAYDEFREF"))) + " ");
										tvPayCode.setVisibility(View.GONE);
										tvPayCode.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(tvPayCode);
										// Every listed order starts checked, so Aktar transfers
										// all of them unless some are unchecked.
										CheckBox cb = new CheckBox(OrderEnterActivity.this);
										cb.setChecked(true);
										row.addView(cb);
										resultTable.addView(row);
									} while (cursor.moveToNext());
								}
								cursor.close();
							}
						}
					};
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
				}
			}
		});

		moduleLayout.addView(submit);
		moduleLayout.addView(controlCheck);
		moduleLayout.addView(resultTable);
		builder.setView(moduleLayout);
		builder.setPositiveButton("Aktar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonId) {
				// Collects the references of checked rows into a comma list, and copies salesman
				// and payment references from the first checked row into the header.
				String whereString = "";
				boolean flag = false;
				for (int i = 0; i < resultTable.getChildCount(); i++) {
					View childView = resultTable.getChildAt(i);
					if (childView instanceof TableRow) {
						TableRow childRow = (TableRow) childView;
						// Salesman and payment refs are copied into the header from the first
						// checked row only.
						if (!flag && ((CheckBox) childRow.getChildAt(6)).isChecked()) {
							int refArray[] = { 0, 0, 0 };							
							TextView refText = (TextView) childRow.getChildAt(0);
							refArray[0] = Integer.valueOf(refText.getText().toString().trim());
							TextView refText1 = (TextView) childRow.getChildAt(4);
							refArray[1] = Integer.valueOf(refText1.getText().toString().trim());
							TextView refText2 = (TextView) childRow.getChildAt(5);
							refArray[2] = Integer.valueOf(refText2.getText().toString().trim());
							((TransactionPoster) session).record.findField("SALESMANREF").setValue(refArray[1]);
							((TransactionPoster) session).record.findField("PAYDEFREF").setValue(refArray[2]);
							flag = true;
						}
						// Any CheckBox child decides; each row holds exactly one, at index 6.
						for (int j = 0; j < childRow.getChildCount(); j++) {
							View childView1 = childRow.getChildAt(j);
							if (childView1 instanceof CheckBox) {
								CheckBox checkView = (CheckBox) childView1;
								if (checkView.isChecked()) {
									whereString = StringUtils.newBuilder(whereString).append(((TextView) childRow.getChildAt(0)).
											getText().toString().trim()).append(",").toString();
								}
							}
						}
					}
				}
				// The trailing comma is cut, so checked references 12 and 15 become 12,15 for the
				// IN list of the line query.
				if (whereString.length() > 0) {
					final OuterActivityHolder outerActivityHolder = new OuterActivityHolder(OrderEnterActivity.this);
					whereString = whereString.substring(0, whereString.lastIndexOf(','));
					final Boolean flagG = controlCheck.isChecked();
					// Reads every line of the chosen orders with item code, name, tracking type,
					// variant flag, unit code and the open amount as WAIT, ordered by line number,
					// into ORFLINE_TEMPS. The adapter and showStockDifferences later read WAIT
					// from that table.
					StringBuilder stringBuilder = StringUtils.newBuilder("SELECT ITEMS.CODE, ITEMS.NAME, ITEMS.TRACKTYPE, ITEMS.CANCONFIGURE, UNITSETL.CODE AS UNITLCODE, OTRNS.LOGICALREF,OTRNS.ORDFICHEREF, OTRNS.STOCKREF, OTRNS.LINETYPE,OTRNS.GLOBTRANS,OTRNS.AMOUNT,OTRNS.PRICE,OTRNS.TOTAL,OTRNS.SHIPPEDAMOUNT,OTRNS.DISCPER, OTRNS.AMOUNT - OTRNS.SHIPPEDAMOUNT AS WAIT,OTRNS.VAT, OTRNS.UOMREF,OTRNS.USREF,OTRNS.UINFO1,OTRNS.UINFO2,OTRNS.PRCURR, OTRNS.PRPRICE, OTRNS.VARIANTREF, OTRNS.VATINC, OTRNS.PARENTLNREF FROM ");
					StringUtils.append(outerActivityHolder.activity.database, stringBuilder, ".dbo.LG_FFF_DD_ORFLINE OTRNS WITH (NOLOCK) LEFT OUTER JOIN ");
					StringUtils.append(outerActivityHolder.activity.database, stringBuilder, ".dbo.LG_FFF_ITEMS ITEMS WITH (NOLOCK) ON OTRNS.STOCKREF=ITEMS.LOGICALREF LEFT OUTER JOIN ");
					String lineQuery = stringBuilder.append(outerActivityHolder.activity.database.getFirmDbName())
							.append(".dbo.LG_FFF_UNITSETL UNITSETL WITH (NOLOCK) ON UNITSETL.LOGICALREF=OTRNS.UOMREF WHERE (OTRNS.ORDFICHEREF IN (")
							.append(whereString).append(" ) ) ORDER BY OTRNS.LINENO_ ").toString();
				
					try {
						QueryTask queryTask = new QueryTask(outerActivityHolder.activity, lineQuery, "ORFLINE_TEMPS", true);
						queryTask.execute(new String[0]);
						// OfflineTempsCallback gets the holder and the control flag to process the
						// lines once they arrive.
						queryTask.callback = new OfflineTempsCallback(outerActivityHolder, flagG);
					} catch (Exception e) {
					} catch (OutOfMemoryError outofmemory) {
					}
				}
			
				// The result table is cleared whether or not anything was transferred.
				if (resultTable != null) {
					resultTable.removeAllViews();
				}
			}
		});

		builder.setNegativeButton("Kapat", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonId) {
				if (resultTable != null) {
					resultTable.removeAllViews();
				}
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}


	/**
	 * Wraps a value in single quotes and doubles any quote inside, so O'Neil becomes 'O''Neil' and
	 * cannot end the SQL literal early.
	 */
	private static String quoteSqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Shows the next document number: the work info entry chosen by getMessageNumbers for this
	 * docClass and status, passed through incrementAlphanumeric. docSave writes the number
	 * actually used back to that entry for new documents, so the next document continues from it.
	 */
	public void refreshCodeField() {
		EditText codeField = amountEdit;
		DbHelper db = database;
		codeField.setText(PrintHelper.incrementAlphanumeric(db.getWorkInfoByMap(db.getMessageNumbers(docClass, status))));
	}


	/**
	 * Unchecked cast to whatever type the caller expects; a mismatch throws ClassCastException
	 * where the result is used.
	 */
	public final <T> T findViewOf(int viewId) {
		return (T) findViewById(viewId);
	}

	/**
	 * Name of the header field holding the lines: ORFLINE for orders, STLINE for invoices and
	 * dispatch fiches. docClass must not be null.
	 */
	public String getLineTable() {
		return docClass.equals("ORFICHE") ? "ORFLINE" : "STLINE";
	}

	/**
	 * Request 0 carries a scanner result and request 1 the account picked in CustomersActivity. A
	 * scan is typed into the buttonBar EditText whose id equals the request code, which is the
	 * barcode field with id 0, and followed by an Enter key press so ButtonEnterKeyListener
	 * triggers the add button.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 0) {
			String errorMsg = null;
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				intent.getStringExtra("SCAN_RESULT_FORMAT");

				// buttonBar is null when the barcode dialog was not built in this instance, for
				// example after the activity was recreated, so the user is asked not to rotate the
				// device.
				if (buttonBar != null) {
					for (int i = 0; i < buttonBar.getChildCount(); i++) {
						View view = buttonBar.getChildAt(i);
						if (view instanceof LinearLayout) {
							LinearLayout layout = (LinearLayout) view;
							for (int j = 0; j < layout.getChildCount(); j++) {
								View field = layout.getChildAt(j);
								if (field instanceof EditText) {
									EditText editText = (EditText) field;
									if (requestCode == editText.getId()) {
										editText.setText(contents);
										// Only the key down event is sent, which is what the
										// field's key listener reacts to.
										editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
									}
								}
							}
						}
					}
				} else {
					errorMsg = "Lütfen Cihazı döndürmeyiniz !..";
				}
			} else if (resultCode == RESULT_CANCELED) {
				errorMsg = "Scanner iptal edildi!";
			}
			if (errorMsg != null) {
				PrintHelper.showToast(this, errorMsg);
			}
		} else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// The picked account's name is shown and its reference kept in amountRef, which
			// docSave writes to RECVREF.
			TextView tvSevkHesabi = (TextView) findViewById(R.id.tvSevkHesabi);
			tvSevkHesabi.setText(intent.getStringExtra("clcard_definition_"));
			amountRef = Integer.valueOf(intent.getIntExtra("clcard_logicalref", 0));
		}
	}


	@Override
	public void onBackPressed() {
		// A new document asks before discarding; an edited one closes at once. Both paths set
		// editable first, so onDestroy deletes the draft instead of ending the process.
		if (!changeMode) {
			new Builder(this).setMessage("Fişte yaptığınız değişiklikler iptal edilecek ?").setPositiveButton("Evet", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					editable = true;
					finish();

				}
			}).setNegativeButton("Hayır", null).show();

		} else {
			editable = true;
			finish();

		}

	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		int orientation = configuration.orientation;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		// The control transfer item is shown for dispatch and invoice documents with status 1 or
		// 8, the only statuses its handler accepts.
		getMenuInflater().inflate(R.menu.order_enter, paramMenu);
		if ((docClass.contains("STFICHE") || docClass.contains("INVOICE")) && (status.shortValue() == 1 || status.shortValue() == 8)) {
			MenuItem menuItemControlTransfer = paramMenu.findItem(R.id.orderControlTransfer);
			menuItemControlTransfer.setVisible(true);
		}

		return true;
	}

    /**
     * Both fields start as Undefined, whose code is 0. It is filled from the customer card and
     * then changed by the invoice type spinner.
     */
    public class DocumentInfo {
        public InvoiceKind kind = InvoiceKind.Undefined;
        public CalcMode calcMode = CalcMode.Undefined;

    }

    /**
     * Defines invoice kinds and its code representations
     */

    public enum InvoiceKind {
        Undefined(0),
        eTemel(1),
        eTicari(2);

        /**
         * Written to PROFILEID by docSave for INVOICE and STFICHE status 7 or 8.
         */
        public final int code;

        private InvoiceKind(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Defines invoice calculation modes
     */
    public enum CalcMode {
        Undefined(0),
        eFatura(1),
        eArsiv(2);

        /**
         * Written to EINVOICE by docSave and passed to assignEDocumentNumber after an
         * automatic-mode save.
         */
        public final int code;

        private CalcMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }



    /**
     * Paints every tab with the app color and a white title, then the current tab with a fixed
     * color. It runs on every tab change, so the highlight follows the current tab. The loop
     * counts tabs on the tabHost field but reads titles through host, so both must be the same
     * TabHost.
     */
    public void styleTabs(final TabHost host) {
        // Style tabs
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i)
                    .setBackgroundColor(Color.parseColor(HomeActivity.appColor)); // unselected
            // tab
            TextView tv = (TextView) host.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title); // Unselected Tabs
            tv.setTextColor(Color.parseColor("#ffffff"));
        }

        tabHost.getTabWidget()
                .getChildAt(tabHost.getCurrentTab())
                .setBackgroundColor(Color.parseColor("#FF8CB39F")); // selected tab
    }

    /**
     * Represents the main line view
     */
    public class LineAdapter extends BaseAdapter {
        public Activity activity;
        public LayoutInflater inflater = null;
        /**
         * Evaluated once, when the adapter is built, so the static session must already be set and
         * must be a TransactionPoster, or the cast fails.
         */
        public final Table items = ((TransactionPoster) session).record.findField(getLineTable()).getChildren();

        /**
         * Keeps only the activity and its inflater; the rows come from the items field.
         */
        public LineAdapter(Activity activity) {
            this.activity = activity;
            this.inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Read on every call, so inserted and removed lines appear after notifyDataSetChanged.
            return ((LineSet) items).items.length;
        }

        @Override
        public Object getItem(int i) {
            return ((LineSet) items).getItem(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so rows have no identity that survives insertions.
            return i;
        }

        /**
         * Fills one row by LINETYPE: item and promotion lines (0, 1, 5) show name, code and
         * amount; discount lines (2) show the discount card or a fixed label with the percentage;
         * service lines (4) show the service name. Every row then shows price and total, plus
         * either VAT and code or, for order-linked dispatch lines, the amount still to ship. Each
         * call queries the local database, so rows always show current card data.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final View v;
            // A recycled row is reused as is, so every text it shows is set again below.
            if (view == null)
                v = inflater.inflate(R.layout.list_row_standart, null);
            else v = view;
            final Record e = ((LineSet) items).getItem(position);
            Integer linetype = e.findField("LINETYPE").getIntValue();


            String def = null;
            String code = "";
            // Item, promotion and line type 5 rows
            if (linetype == 0 || linetype == 1 || linetype == 5) {

                // Name and code come from the item card found by STOCKREF; without a card both
                // stay empty.
                Cursor c = database.queryTable("ITEMS", "LOGICALREF=?", new String[]{String.valueOf(e.findField("STOCKREF").getIntValue())});
                String name = "";
                if (c.moveToFirst()) {
                    name = c.getString(c.getColumnIndex("NAME"));
                    code = c.getString(c.getColumnIndex("CODE"));
                }
                c.close();
                ((TextView) v.findViewById(R.id.order_Definition_)).setText(name);
                ((TextView) v.findViewById(R.id.detail)).setText("Miktar :" + String.format("%."+HomeActivity.currentUser.decimals+"f", PrintHelper.roundToPlaces(e.findField("AMOUNT").getDoubleValue(), HomeActivity.currentUser.decimals)) + " " + database.getUnitCode(e.findField("UOMREF").getIntValue()));
                // Promotion lines (1) are yellow. Each of the two list checks below sets the color
                // again, transparent when there is no match, so a present list decides the color,
                // and excludedIds, applied last, wins.
                v.setBackgroundColor(linetype == 1 ?

                        Color.YELLOW : Color.TRANSPARENT);
                if (highlightedRefs != null) {

                    Integer itemRef = PrintHelper.findFirstMatch(highlightedRefs, new Predicate() {
                        @Override
                        public boolean test(Object objectRef) {
                            Integer itemRef = (Integer) objectRef;
                            return e.findField("STOCKREF").getIntValue().equals(itemRef);
                        }
                    });
                    boolean hasPrior = itemRef != null;
                    v.setBackgroundColor(hasPrior ? Color.rgb(204, 205, 111) : Color.TRANSPARENT);
                }

                if (excludedIds != null) {
                    Integer foundId = PrintHelper.findFirstMatch(excludedIds, new Predicate() {
                        @Override
                        public boolean test(Object objectRef) {
                            Integer id = (Integer) objectRef;
                            return e.findField("STOCKREF").getIntValue().equals(id);
                        }
                    });
                    boolean isExcluded = foundId != null;
                    v.setBackgroundColor(isExcluded ? Color.rgb(204, 205, 221) : Color.TRANSPARENT);
                }

            }

            // Dummy discount part
            if (linetype == 2 && e.findField("GLOBTRANS").getIntValue().equals(0)

                    ) {

                String card = "";
                // CALCTYPE 2 discounts point to a discount card whose CODE names the row; CALCTYPE
                // 0 or 1 show a fixed label.
                if ((e.findField("CALCTYPE").getIntValue()).equals(2)) {
                    Cursor c = database.queryCursor("SELECT CODE FROM DECARDS WHERE (LOGICALREF="
                            + e.findField("STOCKREF").getIntValue()
                            + ") ");
                    if (c.moveToFirst()) card = c.getString(0);
                    c.close();
                }
                if ((e.findField("CALCTYPE").getIntValue()).equals(1) ||

                        (e.findField("CALCTYPE").getIntValue()).equals(0)

                        ) card = "İndirim ";
                ((TextView) v.findViewById(R.id.order_Definition_)).setText(card);
                ((TextView) v.findViewById(R.id.detail)).setText("% " + e.findField("DISCPER").getDoubleValue());

            }
            // Dummy discount end

            // GENERAL DISCOUNT
            if (linetype == 2 && e.findField("GLOBTRANS").getIntValue() == 1) {

                // GLOBTRANS 1 marks a discount over the whole document; its percentage appears
                // both in the name and in the detail.
                String card = "";
                if ((e.findField("CALCTYPE").getIntValue()).equals(2)) {
                    Cursor c = database.queryCursor("SELECT CODE FROM DECARDS WHERE (LOGICALREF=" + e.findField("STOCKREF").getIntValue() + ") ");
                    if (c.moveToFirst()) card = c.getString(0);
                    c.close();
                }
                if ((e.findField("CALCTYPE").getIntValue()).equals(1) ||

                        (e.findField("CALCTYPE").getIntValue()).equals(0)

                        ) card = "Gnl.İndirim % " + e.findField("DISCPER").getDoubleValue();
                ((TextView) v.findViewById(R.id.order_Definition_)).setText(card);
                ((TextView) v.findViewById(R.id.detail)).setText(""+ e.findField("DISCPER").getDoubleValue());
            }
            // GENERAL DISCOUNT end

            // Service Part
            if (linetype == 4) {

                String service = "";


                // Service name from SRVCARD by STOCKREF; the amount is shown unrounded with its
                // unit code.
                Cursor c = database.queryCursor("SELECT DEFINITION_ FROM SRVCARD WHERE (LOGICALREF=" + e.findField("STOCKREF").getIntValue() + ") ");
                if (c.moveToFirst()) service = c.getString(0);
                c.close();
                ((TextView) v.findViewById(R.id.order_Definition_)).setText(service);
                ((TextView) v.findViewById(R.id.detail)).setText(e.findField("AMOUNT").getDoubleValue() + " " + database.getUnitCode(e.findField("UOMREF").getIntValue()));


            }
            // Service Part end


            if (docClass.equals("STFICHE") && e.findField("ORDFICHEREF").getIntValue() != 0) {


                // For dispatch lines pulled from an order, WAIT is read from ORFLINE_TEMPS by
                // STOCKREF and ORDTRANSREF; a nonzero value replaces the VAT text with the amount
                // still to ship.
                double d = database.queryDoubleValue("ORFLINE_TEMPS", "WAIT", "STOCKREF=? AND LOGICALREF=?", new String[]{String.valueOf(e.findField("STOCKREF").getIntValue()), String.valueOf(e.findField("ORDTRANSREF").getIntValue())});
                if (d != 0D) {
                    def = "Sevk Edilecek :" + String.valueOf(d);

                }
            }



            // Price uses the user's decimals while the total is rounded to two places. code is
            // only filled for item rows, so other rows show it empty.
            String price = "B.Fiyat :" + String.format("%."+HomeActivity.currentUser.decimals+"f", e.findField("PRICE").getDoubleValue()) + " | Tutarı :" + PrintHelper.roundToPlaces(e.findField("TOTAL").getDoubleValue().doubleValue(), 2);
            String vatcode = (def != null ? code + " / " + def : "Kdv :%" + e.findField("VAT").getDoubleValue() + " | Kodu :" + code);

            ((TextView) v.findViewById(R.id.Definition_)).setText(vatcode);
            ((TextView) v.findViewById(R.id.total)).setText(price);
            ((TextView) v.findViewById(R.id.tvLineNum)).setText(String.valueOf(position + 1));
            ((TextView) v.findViewById(R.id.tvPrice)).setText("");
            ((TextView) v.findViewById(R.id.tvStock)).setText("");


            return v;
        }
    }

    /**
     * Overdue balance settings read from work info when built, so database must already be set.
     * kind picks how clearEntry judges overdue rows, amount is the balance limit, days the overdue
     * day limit, and defaultUnit is set by clearEntry to choose the warning text.
     */
    public class ItemDefaults {
        public int days;
        public double amount;
        public byte kind;
        public byte defaultUnit;
        public int getDays(){
            return days;
        }
        public ItemDefaults() {

            String daysText;
            // --- TÜRÜ OKU ---
            // A numeric value outside -128..127 makes Byte.parseByte throw NumberFormatException.
            daysText = database.getWorkInfoValue(68);
            // Empty or non-numeric values fall back to 0. kind 0 makes clearEntry test each row,
            // kind 1 the amount-weighted average day.
            if (!PrintHelper.isNullOrEmpty(daysText) && PrintHelper.isNumeric(daysText)) {
                kind = Byte.parseByte(daysText);
            } else {
                kind = 0; // Varsayılan
            }

            // --- VADESİ ESKİ HESAP BAKİYESİ (SINIR TUTAR) ---
            daysText = database.getWorkInfoValue(61);
            if (!PrintHelper.isNullOrEmpty(daysText) && PrintHelper.isNumeric(daysText)) {
                amount = Double.parseDouble(daysText); // Bu alan ondalık olabilir (double)
            } else {
                amount = 0.0; // double için varsayılan değer "0.0" olmalı
            }

            // --- Vade gün sayısı ---
            // Integer.parseInt accepts only whole numbers, so a decimal setting throws here.
            daysText = database.getWorkInfoValue(53);
            if (!PrintHelper.isNullOrEmpty(daysText) && PrintHelper.isNumeric(daysText)) {
                // days 0 turns the overdue check off, because docSave sets clearPending only when
                // getDays is not 0.
                days = Integer.parseInt(daysText);
            } else {
                days = 0; // Varsayılan değer
            }

            // --- ESKİ HESAP MESAJI İLE KONTROL ET ---
            defaultUnit = 0;

        }
    }

    // Carinin vadesi geçmiş hareketlerini kontrol eder; aşım yoksa belgeyi kaydeder,
    // aşım varsa "Vade Aşım Detayı" tablosunu gösterir.
    public final void clearEntry() {
        // Column definitions for the overdue table. Rows are JSON objects keyed by each column's
        // title, and the weighted average below reads the keys col3 and col5, so those must be the
        // titles of the day and amount columns; the header row shows each column's code.
        final ArrayList<app.data.DocumentInfo> columnList = new ArrayList<>();
        columnList.add(new app.data.DocumentInfo("Vade Tarihi", "col1", 120, false, ""));
        columnList.add(new app.data.DocumentInfo("İşlem Tarihi", "col2", 120, false, ""));
        columnList.add(new app.data.DocumentInfo("Gün", "col3", 150, false, ""));
        columnList.add(new app.data.DocumentInfo("İşlem Türü", "col4", 130, false, ""));
        columnList.add(new app.data.DocumentInfo("Tutar", "col5", 130, true, ""));
        columnList.add(new app.data.DocumentInfo("Bakiye", "col6", 220, true, ""));
        columnList.add(new app.data.DocumentInfo("Açıklama", "col7", 220, false, ""));
        // --- ADIM 1: Açık ödeme hareketlerini TEMP_PAYTRANS'a yaz ---

        StringBuilder sqlBuilder = new StringBuilder();
        // Reads the customer's unpaid, not cash-paid, not cancelled payment transactions, credits
        // (SIGN 1) before debits and then by date, into TEMP_PAYTRANS.
        sqlBuilder.append("SELECT LOGICALREF, CARDREF, DATE_, MODULENR, SIGN, TRCODE, PROCDATE, TOTAL, TRCURR, TRRATE, REPORTRATE,CLOSINGRATE FROM ");
        StringUtils.append(database, sqlBuilder, ".dbo.LG_FFF_DD_PAYTRANS WHERE (CARDREF=");
        sqlBuilder.append(clientRef)
                .append(") AND (PAID=0) AND (PAIDINCASH=0) AND (CANCELLED=0) ORDER BY SIGN DESC, DATE_");
        String datatableQuery = sqlBuilder.toString();

        // Sorguyu çalıştır
        final QueryTask querytableTable = new QueryTask(this, datatableQuery, "TEMP_PAYTRANS", true);
        // The callback, attached after execute, decides the save. When the query fails nothing
        // happens, so no save follows until docSave is used again.
        querytableTable.execute( );
        querytableTable.callback = new QueryTask.Callback() {
            @Override
            public void onResult(final boolean success) {
                // Başarılı olursa, toplanan verileri kullanarak işlemlere başla
                if (success) {
                    int showDialog = 0;
                    // Sadece grid oluşturmak için veri topla
                    JSONArray table = new JSONArray();
                    double alacakbakiye = 0;
                    Cursor cursor;

                    double satisEskiBakiye = 0.0;
                    double alacakbakiye1 = 0;

                    try {
                        // --- TEMP_PAYTRANS'tan ALACAK BAKİYESİNİ al ---
                        // Bu toplamı burada alıyoruz ki döngü içinde kullanabilelim.


                        StringBuilder bb = new StringBuilder();
                        // Total credit converted to local currency: rows in another currency
                        // (TRCURR 1 or more) are multiplied by TRRATE. It becomes the pool that
                        // pays off debits below.
                        bb.append("SELECT ")
                                .append("SUM(CASE WHEN TRCURR = 0 THEN TOTAL WHEN TRCURR >= 1 THEN TOTAL*TRRATE END) AS TOTAL")
                                .append(" FROM ")
                                .append("TEMP_PAYTRANS")
                                .append(" WHERE (SIGN=1)");
                        cursor = database.queryCursor(bb.toString());
                        if (cursor.moveToFirst()) {
                            alacakbakiye1 = cursor.getDouble(cursor.getColumnIndex("TOTAL"));
                        }
                        cursor.close();
                    } catch (Exception e) {
                    }

                    HashMap<String, Integer> filter = new HashMap<String, Integer>();

                    String isle = "ORDER BY DATE_";

                    try {
                        // Work info 65 containing 0 orders debits by PROCDATE, otherwise by DATE_,
                        // which decides which debits the credit pool pays first. Any failure keeps
                        // DATE_.
                        filter.put("message_num1", 65);
                        if (database.getWorkInfoByMap(filter).contains("0")) {
                            isle = "ORDER BY PROCDATE";
                        }
                    } catch (Exception e) {
                        isle = "ORDER BY DATE_";
                    }

                    try {

                        StringBuilder aSql = new StringBuilder();
                        aSql.append("SELECT CARDREF, DATE_, MODULENR, SIGN, TRCODE, PROCDATE, TRCURR, TRRATE, REPORTRATE,CLOSINGRATE,");
                        aSql.append("CASE WHEN TRCURR = 0 THEN TOTAL WHEN TRCURR >= 1 THEN TOTAL*TRRATE END AS TOTAL FROM ");
                        aSql.append("TEMP_PAYTRANS WHERE (SIGN=0) ").append(isle);
                        String abc = aSql.toString();

                        cursor = database.queryCursor(abc);

                        if (cursor.moveToFirst()) {
                            double tempBalance;
                            boolean bakiyeMi;
                            String transactionType = "";
                            do {
                                bakiyeMi = false;
                                // Credits pay debits in order: with a pool of 150 and debits of
                                // 100 and 80, the first is fully paid and skipped, leaving 50, and
                                // the second is shown as 30 with the pool emptied.
                                tempBalance = cursor.getDouble(cursor.getColumnIndex("TOTAL"));

                                // Bakiye kontrolü mantığı: alacakla tamamen kapanan hareket atlanır
                                if (alacakbakiye1 >= tempBalance) {
                                    alacakbakiye1 -= tempBalance;
                                    bakiyeMi = true;
                                } else if (alacakbakiye1 > 0 && alacakbakiye1 < tempBalance) {
                                    tempBalance -= alacakbakiye1;
                                    alacakbakiye1 = 0;
                                }

                                if (bakiyeMi) {
                                    continue;
                                }

                                String remark = "";
                                // MODULENR 5 and 4 with the listed TRCODE values get a type text,
                                // and the opening transfer row also gets a remark.
                                if (cursor.getShort(cursor.getColumnIndex("MODULENR")) == 5) {
                                    int trCode = cursor.getShort(cursor.getColumnIndex("TRCODE"));
                                    if (trCode == 3) {
                                        transactionType = "Borç Dekontu";
                                    } else if (trCode == 14) {
                                        remark = "Önceki Dönemden Devir";
                                        transactionType = "Açılış İşlemi";
                                    }
                                }

                                if (cursor.getShort(cursor.getColumnIndex("MODULENR")) == 4) {
                                    short trCode1 = cursor.getShort(cursor.getColumnIndex("TRCODE"));
                                    switch (trCode1) {
                                        case 7:
                                            transactionType = "Perakende Satış Faturası";
                                            break;
                                        case 8:
                                            transactionType = "Toptan Satış Faturası";
                                            break;
                                        case 9:
                                            transactionType = "Verilen Hizmet Faturası";
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // gun is whole days from now to the transaction date, truncated
                                // toward zero, so past dates are negative: a date 40.5 days ago
                                // gives -40.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date tarih = sdf.parse(cursor.getString(cursor.getColumnIndex("DATE_")));
                                Date tarih2 = new Date();
                                long diff = tarih.getTime() - tarih2.getTime();
                                long days = 86400000L;
                                long gun = diff / days;
                                // Running balance of the rows shown so far, written to the balance
                                // column with (B).
                                satisEskiBakiye += tempBalance;

                                JSONObject jsonobject = new JSONObject();
                                try {
                                    jsonobject.put(columnList.get(0).title, DbHelper.formatDate(cursor.getString(cursor.getColumnIndex("DATE_")), ReportMenu.Language.def, ReportMenu.Language.tr).substring(0, 10));
                                    jsonobject.put(columnList.get(1).title, DbHelper.formatDate(cursor.getString(cursor.getColumnIndex("PROCDATE")), ReportMenu.Language.def, ReportMenu.Language.tr).substring(0, 10));
                                    jsonobject.put(columnList.get(2).title, gun);
                                    jsonobject.put(columnList.get(3).title, transactionType);
                                    jsonobject.put(columnList.get(4).title, PrintHelper.formatCurrency(tempBalance,false));
                                    jsonobject.put(columnList.get(5).title, PrintHelper.formatCurrency(satisEskiBakiye,false) + " (B)");
                                    jsonobject.put(columnList.get(6).title, remark);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                table.put(jsonobject);

                                // kind 0 rule: any shown row at least days old while the running
                                // balance has reached amount blocks the save. With days 30 and
                                // amount 1000, a row 40 days old at a running balance of 1200
                                // blocks.
                                if (itemDefaults.days != 0 && itemDefaults.kind == 0 &&      gun < 0 && (gun * -1) >= itemDefaults.days && satisEskiBakiye >= itemDefaults.amount) {
                                    showDialog = 1;
                                }

                                // Work info 64 EVET adds a month rule using alacakbakiye, which
                                // starts at 0 and is separate from the credit pool.
                                String flagi = database.getWorkInfoText(64);



                                if (flagi.contains("EVET")) {
                                    Calendar calendar = Calendar.getInstance();
                                    Calendar calendar1 = Calendar.getInstance();
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date tarih1 = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("PROCDATE")));
                                    calendar.setTime(tarih1);
                                    // Calendar months are 0-based, hence the +1. The year is
                                    // counted in, so months are compared across years: March against
                                    // January differs by 2 and counts, March against February does
                                    // not.
                                    int month = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH) + 1;
                                    int month1 = calendar1.get(Calendar.YEAR) * 12 + calendar1.get(Calendar.MONTH) + 1;
                                    if (month != month1 && Math.abs(month - month1) > 1) {
                                        alacakbakiye += tempBalance;
                                    }

                                    // Amounts of debits more than one calendar month away add up;
                                    // once that sum reaches amount, defaultUnit 1 picks the
                                    // old-invoice warning.
                                    if (month != month1 && Math.abs(month - month1) > 1 && alacakbakiye >= itemDefaults.amount) {
                                        itemDefaults.defaultUnit = 1;
                                        showDialog = 1;
                                    }
                                }

                            } while (cursor.moveToNext()); // <<< --- BURASI DÖNGÜYÜ SÜRDÜRÜR ---
                        }
                        cursor.close(); // Cursor'ı kapatmayı unutmayın

                        // kind 1 rule: amount-weighted average of the day column. Rows of -40 days
                        // for 300 and -10 days for 100 on a total of 400 give (-12000 - 1000) /
                        // 400 = -32.5, which blocks when days is 30 and the total has reached
                        // amount.
                        double satisEskiBakiyeOrt = 0;
                        if (satisEskiBakiye != 0) {
                            try {
                                for (int i = 0; i < table.length(); i++) {
                                    // The amount is read back from its formatted text: no-break
                                    // spaces and dots are dropped and the decimal comma becomes a
                                    // point, so 1.234,50 reads as 1234.5. A parse failure ends the
                                    // average with the rows summed so far.
                                    double hesap = Double.valueOf(table.getJSONObject(i).getString("col3").trim())
                                            * Double.valueOf(
                                                    table.getJSONObject(i).getString("col5")
                                                            .replace(String.valueOf((char) 160)
                                                                    , "").trim().replace(".", "")
                                                            .replace(',', '.'))
                                            / satisEskiBakiye;
                                    satisEskiBakiyeOrt = satisEskiBakiyeOrt + hesap;
                                }
                            } catch (Exception e) {
                            }

                            // Tutara göre ağırlıklı ortalama gün ile vade kontrolü
                            if (itemDefaults.days != 0 && itemDefaults.kind == 1 && satisEskiBakiyeOrt < 0 && satisEskiBakiyeOrt * -1 >= itemDefaults.days && satisEskiBakiye >= itemDefaults.amount) {
                                showDialog = 1;
                            }
                        }

                    } catch (Exception e) {
                    }

                    // --- ADIM 4: Karar Verme ve Diyalog Gösterme ---
                    // showDialog flag'ine göre belge kaydedilir ya da "Vade Aşımı Detayı" diyaloğu gösterilir.

                    if (showDialog == 0) {
                        confirmed = true;
                        saveDocument();
                    } else {
                        // The header row shows each column's code, while cell rows look up the
                        // same JSON keys the rows were built with.
                        ActivityListHolder listHolder = new ActivityListHolder(OrderEnterActivity.this, columnList);

                        AlertDialog.Builder builder = new AlertDialog.Builder(listHolder.activity);
                        builder.setTitle("Vade Aşım Detayı");

                        ScrollView scrollView = new ScrollView(listHolder.activity);

                        HorizontalScrollView hScrollView = new HorizontalScrollView(listHolder.activity);

                        TableLayout tableLayout = new TableLayout(listHolder.activity);

                        TableRow row = new TableRow(listHolder.activity);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        row.setLayoutParams(lp);

                        row.setBackgroundColor(Color.LTGRAY);

                        TableRow.LayoutParams lpLbl = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                        for (int i = 0; i < listHolder.list.size(); i++) {
                            TextView lbl = new TextView(listHolder.activity);

                            lbl.setText(((app.data.DocumentInfo) listHolder.list.get(i)).code + " ");

                            lbl.setTextColor(Color.WHITE);

                            lbl.setLayoutParams(lpLbl);

                            row.addView(lbl);
                        }
                        tableLayout.addView(row);


                        //Creat all rows of columns
                        TableRow tableRow;

                        TextView txtView;

                        try {
                            int color = Color.BLACK;
                            for (int r = 0; r < table.length(); r++) {
                                tableRow = new TableRow(listHolder.activity);

                                if (color == Color.BLACK) {
                                    color = Color.DKGRAY;
                                    tableRow.setBackgroundColor(color);
                                } else {
                                    color = Color.BLACK;
                                    tableRow.setBackgroundColor(color);
                                }

                                for (int c = 0; c < listHolder.list.size(); c++) {
                                    txtView = new TextView(listHolder.activity);

                                    txtView.setText(table.getJSONObject(r).getString(((app.data.DocumentInfo) listHolder.list.get(c)).title) + " ");

                                    txtView.setTextColor(Color.WHITE);

                                    txtView.setLayoutParams(lpLbl);

                                    tableRow.addView(txtView);
                                }

                                tableLayout.addView(tableRow);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        hScrollView.addView((tableLayout));

                        scrollView.addView(hScrollView);

                        builder.setView(scrollView);

                        builder.setNegativeButton("Kapat", new NoOpDialogListener(listHolder));

                        builder.create().show();

                        PrintHelper.showToast(OrderEnterActivity.this, itemDefaults.defaultUnit == 1 ? "Eski tarihli faturalar var, kayıt yapılamaz." : "Vade aşımı faturalar var, kayıt yapılamaz.");

                    }
                }
            }
        };

    }

    /**
     * Defaults for a new screen; docClass and lastCode stay null until onCreate, and selectedLine
     * -1 means no row tapped.
     */
    public OrderEnterActivity() {
        changeMode = false;
        amountRef = 0;
        customerRef = 0;
        isEditable = false;
        selectedLine = -1;
        code = "";
        lineRef = 0;
        countValue = 0;
        exchangeMode = 0;
        cardType = (short) 0;
        status = (short) 0;
        docClass = null;
        lastCode = null;
        allowLineEdit = false;
        lines = new ArrayList<>();
        allowItemEdit = false;
        isLoaded = false;
        isSaving = false;
        isModified = false;
        isClosing = false;
        hasDiscount = false;
        hasChanges = false;
        showPrices = true;
        confirmed = false;
        isPrinted = false;
        highlightedRefs = null;
        excludedIds = null;
        rowIndex = 0;
        customerCode = null;
        draftKey = null;
        // Created while the activity is constructed on the main thread, so autoSaveTask runs there
        // and reads the session without locking.
        handler = new Handler();
        lastLineCount = 0;
        // Satır sayısı değiştikçe belgeyi her saniye JSON olarak saklar
        autoSaveTask = new Runnable() {
            @Override
            public void run() {
                // Skips the write while paused or when the session record has no fields, but the
                // task is still rescheduled below.
                if (!isPaused && ((TransactionPoster) session).record.getFields().size() != 0) {
                    // Only a change in the line count triggers a write, so an edit that keeps the
                    // count, such as a new amount, reaches the file only with the next added or
                    // removed line.
                    Table current = ((TransactionPoster) session).record.findField(getLineTable()).getChildren();
                    int length = ((LineSet) current).items.length;
                    if (length != lastLineCount) {
                        JSONObject document = new JSONObject();
                        JSONArray lineArray = new JSONArray();
                        try {
                            // Header values are written as 0; importSerializedOrder reads only
                            // LINES.
                            document.put("CLIENTREF", 0);
                            document.put("TRCODE", 0);
                            document.put("GRPCODE", 0);
                            Record[] records = ((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items;
                            for (Record record : records) {
                                try {
                                    JSONObject lineObject = new JSONObject();
                                    // Each field is written under its name with its current value,
                                    // and each SLTRANS child record as its own object, the shape
                                    // importSerializedOrder reads back.
                                    for (Item property : record.getFields()) {
                                        lineObject.put(property.getName(), property.getValue());
                                    }
                                    JSONArray transArray = new JSONArray();
                                    for (Record trans : ((LineSet) record.findField("SLTRANS").getChildren()).items) {
                                        JSONObject transObject = new JSONObject();
                                        if (trans.getFields().size() != 0) {
                                            for (Item property : trans.getFields()) {
                                                transObject.put(property.getName(), property.getValue());
                                            }
                                        }
                                        transArray.put(transObject);
                                    }
                                    lineObject.put("SLTRANS", transArray);
                                    lineArray.put(lineObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            document.put("LINES", lineArray);
                            SerializeStorage.getInstance();
                            PrintHelper.writeUtf16File("Serialize", lastCode, document.toString(), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Updated after the write attempt, so a JSON failure is not retried until
                        // the count changes again.
                        lastLineCount = ((LineSet) current).items.length;
                    }
                }
                // Reschedules itself every second, also after skipping the write, until onDestroy
                // removes it.
                handler.postDelayed(autoSaveTask, 1000L);
            }
        };
    }


    // Dialog interface callback
    @Override
    public void accept(Object data) {
        // data must be an ArrayList of PriceRecord, which addDiscountLines casts it to.
        if (data != null) addDiscountLines(data);
    }

    /**
     * Recomputes totals from the session, then redraws the line list.
     */
    public void refresh() {
        updateTotalsDisplay();
        adapter.notifyDataSetChanged();
        lineListView.setSelection(lineListView.getId() - 1);
    }

    public final void saveDocument(){
        // Every enabled check must have passed before the document is saved
        boolean savePossible = false;

        // Each asynchronous check sets its flag and calls this method again, so the save happens
        // on the call that follows the last passing check. With isEditable and allowLineEdit both
        // on, a passing risk check returns here because flagT is still false, and the later
        // passing stock check saves.
        if(isEditable) {
            if (flagS) {
                savePossible = true;
            }
        }
        else {
            savePossible= true;
        }

        // allowLineEdit adds the negative stock flag, allowItemEdit the unplaced document and
        // stock difference flag, and clearPending the overdue confirmation.
        if (allowLineEdit) {
            if (!flagT) {
                savePossible = false;
            }
        }

        if (allowItemEdit) {
            if (!flagU) {
                savePossible = false;
            }
        }

        if(clearPending){
            if(!confirmed){
                savePossible=false;
            }
        }

        // enabled false stops here whatever the other flags say.
        if (enabled) {
            if (!savePossible) {
                return;
            }
        }
        else {
            return;
        }

        ((TransactionPoster) session).save();
        // LOGICALREF 0 or -1 after saving means it failed, and the poster's message is shown
        // instead.
        Integer idn = ((TransactionPoster) session).record.findField("LOGICALREF").getIntValue();
        if (idn != -1 && idn != 0){
            // Queues the saved document for transfer; in automatic price mode the call gets 0,
            // otherwise -1.
            database.addTransfer(idn, docClass, database.getPriceMode() == PostMode.automatic? 0: -1);

            if (database.getPriceMode() == PostMode.automatic) {
                if(docClass.equals("INVOICE")) {
                    // INVOICE status 7 or 8 saved in automatic mode also gets an e-document number
                    // for the chosen calcMode.
                    if (status == 7 || status == 8) {
                        database.assignEDocumentNumber(eInvoiceInfo.calcMode, idn);
                    }
                }
            }

            // finish only schedules closing, so the print, label and payment screens below still
            // start from here.
            editable = true;
            finish();

            // Work info 55 EVET prints after saving for the listed class and status pairs, and
            // only when cardType is 0.
            String printAfterSave = database.getWorkInfoText(55);
            if (printAfterSave.length() > 0) {
                if (printAfterSave.equals("EVET")) {
                    if (((docClass.contains("ORFICHE") && status == 1) || status == 2 || status == 3 || status == 6
                            || status == 7 || status == 8 || status == 25 || status == 64) && cardType == 0) {
                        PrintHelper.openPrintActivity(this, docClass, idn, 0, (short) 0, null);
                    }
                }
            }

            // Work info 89 EVET opens label printing for STFICHE status 13 with the saved id.
            String labelAfterSave = database.getWorkInfoText(89);
            if (labelAfterSave.length() > 0) {
                if (labelAfterSave.equals("EVET")) {
                    if (docClass.contains("STFICHE") && status == 13) {
                        Intent LabelIntent = new Intent(getApplicationContext(), LabelActivity.class);
                        LabelIntent.putExtra("ficheId", idn);//Belge Id
                        startActivity(LabelIntent);
                    }
                }
            }
            // Payment follow-up: only for new documents with a nonzero net total, after docSave
            // set hasChanges. cardType picks the screen and the user right checked: 1 cash lines
            // with right 19 and TRCODE 1, 2 or 3 CSROLL with right 20 and TRCODE 1 or 2, 4 CLFICHE
            // with right 18 and TRCODE 70.
            if (!changeMode) {
                // etNet must hold a number here; updateTotalsDisplay put it there.
                Double netAmountVlc = Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString());
                if (changeMode == false) {
                    if (hasChanges) {
                        if (netAmountVlc != 0.0) {
                            Integer trNumber = 0;
                            Integer pageType = 0;
                            String tableName = null;
                            Intent intent = null;
                            if (cardType == 1) {
                                pageType = 1;
                                trNumber = 19;
                                tableName = "KSLINES";
                            } else if (cardType == 2 || cardType == 3) {
                                pageType = (cardType == 2) ? 1 : 2;
                                trNumber = 20;
                                tableName = "CSROLL";
                            } else if (cardType == 4) {
                                pageType = 70;
                                trNumber = 18;
                                tableName = "CLFICHE";
                            }
                            if (tableName != null) {
                                if (database.hasUserRight(HomeActivity.currentUser.code, trNumber, 0)) {
                                    JSONObject json = null;
                                    try {
                                        json = new JSONObject();
                                        json.put("TRCODE", pageType);
                                        json.put("CLIENTREF", clientRef);
                                        json.put("SALESMANREF", HomeActivity.currentUser.ref);
                                        if (tableName.equals("KSLINES")) {
                                            // CYPHCODE comes from the user's access keys with
                                            // quotes stripped: key 44 for cash and account slips,
                                            // 30 for rolls.
                                            json.put("CYPHCODE", database.getAccessKeys(44, HomeActivity.currentUser.userId).replace("'", ""));
                                        }
                                        if (tableName.equals("CLFICHE")) {
                                            json.put("CYPHCODE", database.getAccessKeys(44, HomeActivity.currentUser.userId).replace("'", ""));
                                        }
                                        if (tableName.equals("CSROLL")) {
                                            json.put("CYPHCODE", database.getAccessKeys(30, HomeActivity.currentUser.userId).toString().replace("'", ""));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if ((tableName.equals("KSLINES") || tableName.equals("CLFICHE")
                                            || tableName.equals("CSROLL"))
                                            && json != null) {
                                        if (tableName.equals("KSLINES"))
                                            intent = new Intent(getApplicationContext(), CashActivity.class);
                                        if (tableName.equals("CLFICHE"))
                                            intent = new Intent(getApplicationContext(), CrediActivity.class);
                                        if (tableName.equals("CSROLL"))
                                            intent = new Intent(getApplicationContext(), CsrolActivity.class);
                                        // The payment screen receives the customer, the net total
                                        // as amount, the saved document's id and class, and
                                        // isEditable.
                                        intent.putExtra("clcard_logicalref", clientRef);
                                        intent.putExtra("DOC", tableName);
                                        intent.putExtra("faturadanTutar", netAmountVlc);
                                        intent.putExtra("callId", idn);
                                        intent.putExtra("riskKontrolSistem", isEditable);
                                        intent.putExtra("callTableName", docClass);
                                        startActivity(intent);
                                    }
                                } else {
                                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            PrintHelper.showToast(this, "Hata " + ((TransactionPoster) session).message);
        }
    }

    /**
     * Appends one document-wide discount line (LINETYPE 2, GLOBTRANS 1, DISCPER from price) per
     * PriceRecord. Code T looks up the discount card named by name and uses CALCTYPE 2; code N
     * stores the fixed amount in NETDISCAMNT with NETDISCFLAG 1; other codes keep CALCTYPE 0 and
     * STOCKREF 0. A failure in one record is printed and the loop goes on, leaving any line
     * already inserted.
     */
    public void addDiscountLines(Object obj) {
        ArrayList priceRecord = (ArrayList) obj;
        if (priceRecord.size() > 0) {
            for (int i = 0; i < priceRecord.size(); i++) {
                try {
                    Integer calcType = 0;
                    Integer stockRef = 0;
                    if (((PriceRecord) priceRecord.get(i)).code == 'T') {
                        calcType = 2;
                        Cursor cursor = database.queryCursor("SELECT LOGICALREF FROM DECARDS WHERE CODE=" + PrintHelper.wrapInQuotes(((PriceRecord) priceRecord.get(i)).name));
                        if (cursor.moveToFirst()) {
                            stockRef = cursor.getInt(0);
                        }
                        cursor.close();
                    }
                    Table table = ((TransactionPoster) session).record.findField(this.getLineTable()).getChildren();
                    ((LineSet) table).insertItem(null);
                    if (((PriceRecord) priceRecord.get(i)).code == 'N') {
                        ((LineSet) table).getItem(((LineSet) table).items.length - 1).findField("NETDISCFLAG").setValue(1);
                        ((LineSet) table).getItem(((LineSet) table).items.length - 1).findField("NETDISCAMNT").setValue(((PriceRecord) priceRecord.get(i)).discount);
                    }
                    ((LineSet) table).getItem(((LineSet) table).items.length - 1).findField("STOCKREF").setValue(stockRef);
                    ((LineSet) table).getItem(((LineSet) table).items.length - 1).findField("CALCTYPE").setValue(calcType);
                    ((LineSet) table).getItem(((LineSet) table).items.length - 1).findField("GLOBTRANS").setValue(1);
                    ((LineSet) table).getItem(((LineSet) table).items.length - 1).findField("LINETYPE").setValue(2);
                    ((LineSet) table).getItem(((LineSet) table).items.length - 1).findField("DISCPER").setValue(((PriceRecord) priceRecord.get(i)).price);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Refreshes after each record, so totals are recalculated before the next discount
                // line is added.
                refresh();
            }
        }
    }

    /**
     * LOGICALREF of the first line with GLOBTRANS 1, or 0 when there is none. Item adding, barcode
     * entry and the net discount are refused while it is not 0.
     */
    public Integer getGlobalDiscountRef(){
        Record item = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items, new Predicate() {
            @Override
            public boolean test(Object obj) {
                Record item = (Record) obj;
                return item != null && item.findField("GLOBTRANS").getIntValue().equals(1);
            }
        });
        if(item != null){
            return item.findField("LOGICALREF").getIntValue();
        } else {
            return 0;
        }
    }

    @Override
    public void onClick(View src) {
        // Handles the barcode, item and shipping account buttons; barcode and item entry are
        // refused while a document-wide discount line exists.
        Integer getGlobal = getGlobalDiscountRef();
        switch (src.getId()) {
            case R.id.btBarcode:
                if (getGlobal == 0) {
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    // A new buttonBar replaces the previous one each time; onActivityResult finds
                    // the barcode field through it.
                    buttonBar = new LinearLayout(this);
                    final Button btnitembarEkle = new Button(this);
                    final Button btBarcode = new Button(this);
                    final CheckBox btnsatirEkle = new CheckBox(this);
                    final CheckBox txtQrCode = new CheckBox(this);
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    buttonBar.setOrientation(LinearLayout.VERTICAL);
                    buttonBar.setLayoutParams(layoutParams);
                    buttonBar.setGravity(Gravity.CLIP_VERTICAL);
                    buttonBar.setPadding(2, 2, 2, 2);

                    // Title Text View
                    final TextView alertTitle = new TextView(this);
                    alertTitle.setText("Barkod Girişi");
                    alertTitle.setPadding(40, 40, 40, 40);
                    alertTitle.setGravity(Gravity.CENTER);
                    alertTitle.setTextSize(20);

                    // Barcode EditText Row
                    final LinearLayout editRow = new LinearLayout(this);
                    editRow.setLayoutParams(layoutParams);
                    final EditText txtBarcode = new EditText(this);
                    // Id 0 equals the scanner request code, which is how onActivityResult finds
                    // this field.
                    txtBarcode.setId(0);
                    txtBarcode.setHint("Barkod");
                    txtBarcode.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtBarcode.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0.1f
                    ));
                    txtBarcode.setOnClickListener(new OrderNoOpClickListener(this));

                    // Barcode Scanner Button
                    btBarcode.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.barcode_scanner_48), null, null, null
                    );
                    btBarcode.setOnClickListener(new ScannerButtonListener(this, txtQrCode));

                    editRow.addView(txtBarcode);
                    editRow.addView(btBarcode);
                    buttonBar.addView(editRow);

                    // Quantity EditText Row
                    final LinearLayout quantityRow = new LinearLayout(this);
                    quantityRow.setLayoutParams(layoutParams);
                    final EditText txtAdet = new EditText(this);
                    txtAdet.setHint("Miktar");
                    txtAdet.setText("1");
                    txtAdet.setInputType(InputType.TYPE_CLASS_NUMBER);
                    txtAdet.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    txtAdet.setOnClickListener(new OrderPlaceholderClickListener(this));
                    quantityRow.addView(txtAdet);
                    buttonBar.addView(quantityRow);

                    // Direct Detail Checkbox
                    final LinearLayout detailRow = new LinearLayout(this);
                    detailRow.setLayoutParams(layoutParams);
                    // Both boxes start from the AppSettings properties directaddform and QrCode; a
                    // missing property throws, is ignored, and leaves the box unchecked.
                    Boolean isDirectFormEnabled = false;
                    try {
                        if (AppSettings.Holder.instance.properties.getProperty("directaddform").toString().equals("true")) {
                            isDirectFormEnabled = true;
                        }
                    } catch (Exception ignored) {}
                    btnsatirEkle.setHint("Direk Detay");
                    btnsatirEkle.setChecked(isDirectFormEnabled);
                    btnsatirEkle.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnsatirEkle.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    btnsatirEkle.setOnClickListener(new DirectAddCheckListener(this, btnsatirEkle));
                    detailRow.addView(btnsatirEkle);
                    buttonBar.addView(detailRow);

                    // QR Code Checkbox Row
                    final LinearLayout qrRow = new LinearLayout(this);
                    qrRow.setLayoutParams(layoutParams);
                    boolean qrCodeEnabled = false;
                    try {
                        if (AppSettings.Holder.instance.properties.getProperty("QrCode").toString().equals("true")) {
                            qrCodeEnabled = true;
                        }
                    } catch (Exception ignored) {}
                    txtQrCode.setHint(qrCodeEnabled ? "KareKod" : "Barkod");
                    txtQrCode.setChecked(qrCodeEnabled);
                    txtQrCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    txtQrCode.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    txtQrCode.setOnClickListener(new QrCheckListener(this, txtQrCode));
                    qrRow.addView(txtQrCode);
                    buttonBar.addView(qrRow);

                    // Add-to-line Button Row
                    final LinearLayout addRow = new LinearLayout(this);
                    addRow.setLayoutParams(layoutParams);
                    btnitembarEkle.setText("Satıra Ekle");
                    btnitembarEkle.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    // The add button reads barcode, QR mode, quantity and the direct detail
                    // choice; Enter in the barcode field clicks it through ButtonEnterKeyListener.
                    btnitembarEkle.setOnClickListener(new BarcodeEntryListener(this, txtBarcode, txtQrCode, txtAdet, btnsatirEkle));
                    txtBarcode.setOnKeyListener(new ButtonEnterKeyListener(this, btnitembarEkle));
                    addRow.addView(btnitembarEkle);
                    buttonBar.addView(addRow);

                    // Show the dialog
                    dialogBuilder.setView(buttonBar);
                    dialogBuilder.setCustomTitle(alertTitle);
                    // Not cancelable, so only Kapat closes it, through OrderEnterDismissListener.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Kapat", new OrderEnterDismissListener(this));
                    dialog = dialogBuilder.create();
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    PrintHelper.showToast(this, "Genele İndirim Uygulanmış, çıkartıp ürün ekleyebilirsiniz !!!");
                }
                break;
            case R.id.btItemAdd:
                if (getGlobal == 0) {
                    // MaterialsActivity gets the tapped line reference, docClass and the payment
                    // plan id.
                    Intent ItemIntent = new Intent(getApplicationContext(), MaterialsActivity.class);
                    ItemIntent.putExtra("grpCode", "");
                    ItemIntent.putExtra("LineReference", lineRef);
                    ItemIntent.putExtra("DOC", docClass);
                    ItemIntent.putExtra("BelgeOdemeId", mode);
                    startActivity(ItemIntent);
                } else {
                    PrintHelper.showToast(this, "Genele İndirim Uygulanmış, çıkartıp ürün ekleyebilirsiniz !!!");
                }
                break;
            case R.id.btSevkHesabi:
                Intent SevkIntent = new Intent(getApplicationContext(), CustomersActivity.class);
                SevkIntent.putExtra("SelectFor", true);
                // Request code 1; onActivityResult stores the picked account in amountRef.
                startActivityForResult(SevkIntent, 1);
                break;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Titles are compared with the same literals onCreateContextMenu adds. In read only mode
        // every item is consumed without action.
        if (!readOnly) {
            if (menuItem.getTitle() == "Düzelt") {
                if (selectedLine != -1) {
                    // Only item lines (LINETYPE 0) open LinesEntryActivity in change mode; other
                    // lines do nothing.
                    if (cachedId == 0) {
                        Intent LineEntryIntent = new Intent(getApplicationContext(), LinesEntryActivity.class);
                        LineEntryIntent.putExtra("DOC", docClass);
                        LineEntryIntent.putExtra("ITEMSREF", stockRef);
                        LineEntryIntent.putExtra("CHANGE", true);
                        LineEntryIntent.putExtra("LineReference", lineRef);
                        startActivity(LineEntryIntent);
                    }
                }
            } else if (menuItem.getTitle() == "Sil") {
                // A line that still has child lines, such as discount lines whose PARENTLNREF is
                // its LOGICALREF, cannot be deleted.
                Record subRecord = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items, new Predicate() {
                    @Override
                    public boolean test(Object value) {
                        return ((Record) value).findField("PARENTLNREF").getIntValue().equals(lineRef);
                    }
                });
                if(subRecord != null) {
                    Toast.makeText(getApplicationContext(), "Önce satıra bağlı indirimleri siliniz!.", Toast.LENGTH_LONG).show();
                }
                else {
                    Record item = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items, new Predicate() {
                        @Override
                        public boolean test(Object value) {
                            return ((Record) value).findField("LOGICALREF").getIntValue().equals(lineRef);
                        }
                    });
                    if (item != null) {
                        ((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).removeItem(item);
                    }
                    // Refreshes even when no line matched lineRef.
                    refresh();
                }
            }else if (menuItem.getTitle() == "Satır Açıklaması") {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Satır Açıklaması");

                final EditText inputText = new EditText(this);
                inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(inputText);

                final Record lineRecord = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items, new Predicate() {
                    @Override
                    public boolean test(Object value) {
                        return ((Record) value).findField("LOGICALREF").getIntValue().equals(lineRef);
                    }
                });

                if (lineRecord != null) {
                    inputText.setText(lineRecord.findField("LINEEXP").getStringValue());
                }

                builder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String lineExplanationValue = inputText.getText().toString();
                        // Explanations longer than 251 characters are cut to the first 249: 300
                        // characters keep 249, while exactly 251 are kept whole.
                        if (lineExplanationValue.length() > 251) {
                            lineExplanationValue = lineExplanationValue.substring(0, 249);
                        }
                        lineRecord.findField("LINEEXP").setValue(lineExplanationValue);
                    }
                });
                builder.setNegativeButton("Vazgeç", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog explanationDialog = builder.create();
                explanationDialog.show();
            } else if (menuItem.getTitle() == "Variant Seç") {
                // Variants apply only to an item line (LINETYPE 0) whose item has CANCONFIGURE 1.
                Record item = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items, new Predicate() {
                    @Override
                    public boolean test(Object Obj) {
                        return ((Record) Obj).findField("LINETYPE").getIntValue().equals(0) && ((Record) Obj).findField("LOGICALREF").getIntValue().equals(lineRef);
                    }
                });
                if (item == null) {
                    return true;
                }
                else {
                    if (Integer.valueOf(database.queryInt("ITEMS", "CANCONFIGURE", "LOGICALREF=?", new String[]{
                            String.valueOf(item.findField("STOCKREF").getIntValue())})).equals(1)) {
                        Integer stockReference = item.findField("STOCKREF").getIntValue();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Varyant Seçiniz:-");
                        ArrayAdapter<IdNamePair> variantList;
                        IdNamePair[] variants = database.getVariants(stockReference);
                        variantList = new ArrayAdapter<IdNamePair>(OrderEnterActivity.this, android.R.layout.simple_list_item_single_choice, variants);
                        builder.setNegativeButton("Kapat", new OrderEnterDismissAltListener(this));
                        Record record = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items, new OrderEnterKeyMatcher(this));
                        Integer refId ;
                        if(record != null) {
                            refId =record.findField("VARIANTREF").getIntValue();
                        }
                        else{
                            refId = null;
                        }
                        // Preselects the current variant: countValue ends at the index of the
                        // variant whose id equals VARIANTREF, for example 2 for the third entry;
                        // with no variant set it stays -1 and nothing is preselected.
                        Integer countValue=-1;
                        if( refId != null && refId != 0 ){
                            for(IdNamePair id : variants) {
                                countValue++;
                                if(refId.equals(id.id)) {
                                    break;
                                }
                            }
                        }
                        builder.setSingleChoiceItems(variantList,countValue, new VariantRefListener(this, record, variants));
                        builder.show();
                    } else {
                        PrintHelper.showToast(this, "Ürün Variantlı değil!");
                    }
                }
            } else if (menuItem.getTitle() == "Alternatif Ürün Seç") {
                // Alternatives come from ITEMSUBS for the item of a LINETYPE 1 line, and each sub
                // item's name is read from ITEMS.
                Record item = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items, new Predicate() {
                    @Override
                    public boolean test(Object Obj) {
                        return ((Record) Obj).findField("LINETYPE").getIntValue().equals(1) && ((Record) Obj).findField("LOGICALREF").getIntValue().equals(lineRef);
                    }
                });
                if (item == null) {
                    PrintHelper.showToast(this, "Alternatif ürün durumu uygun değil!");
                }
                else {
                    Integer stockRef = item.findField("STOCKREF").getIntValue();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Alternatif Ürün Seçiniz:-");
                    ArrayAdapter<IdNamePair> altItemsList;
                    IdNamePair[] results;
                    {
                        String sql = "SELECT SUBITEMREF FROM ITEMSUBS WHERE MAINITEMREF=" + stockRef;
                        Cursor cursor = database.queryCursor(sql);
                        try {
                            // Sized from the cursor count, so every row has a slot.
                            results = new IdNamePair[cursor.getCount()];
                            if (cursor.moveToFirst()) {
                                int rowIndex = 0;
                                do {
                                    String name = database.queryString("ITEMS", "NAME", "LOGICALREF=?", new String[]{cursor.getInt(0) + ""});
                                    results[rowIndex++] = new IdNamePair(cursor.getInt(0), name);
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    altItemsList = new ArrayAdapter<IdNamePair>(OrderEnterActivity.this, android.R.layout.simple_list_item_single_choice, results);
                    builder.setNegativeButton("Kapat", new OrderDialogDismissListener(this));
                    // Nothing is preselected; StockRefListener gets the list to act on the choice.
                    builder.setSingleChoiceItems(altItemsList, -1, new StockRefListener(this, results));
                    builder.show();
                }
            } else {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Counts remote transfer rows for this device's MACADDRS value that are INVOICE with TRCODE 7
     * or 8 and not yet placed. Zero sets flagU and tries the save; any other count shows a
     * message; a failed query does nothing.
     */
    public final void checkUnplacedDocuments(){
        String sql = "SELECT COUNT(*) ROWCOUNTS FROM POSDB.dbo.BS_TERMINAL_TRANSFER WITH (NOLOCK) WHERE MACHINEID='"
                + database.queryString("BS_DEFINITION", "MACADDRS", "", null).trim()
                + "' AND TABLENAME='INVOICE' AND TRCODE IN (7,8) AND PLACED=0";
        QueryTask task = new QueryTask(this, sql, "TEMP_PLACED", true);
        task.execute();
        task.callback = new QueryTask.Callback() {
            @Override
            public void onResult(boolean ok) {
                if (ok) {
                    int count = Integer.valueOf(database.queryInt("TEMP_PLACED", "ROWCOUNTS", "", null));
                    if (count == 0) {
                        flagU = true;
                        if (!allowItemEdit) enabled = true; // with setting 91 the differences dialog decides enabled
                        saveDocument();
                    } else {
                        PrintHelper.showToast(OrderEnterActivity.this, "İşlenmemiş belgeler var, Kayıt yapılamaz !.. ");
                    }
                }
            }

        };
    }

	/**
	 * Removes every campaign-added line (CMPGLINEREF not 0) and clears CAMPAIGNREFS1 to 5 on the
	 * rest, so applyCampaigns starts from a document without campaign results. Lines are collected
	 * first and removed afterwards, so removal never runs over the array being filtered.
	 */
	public void resetCampaignLines(){
		ArrayList<Record> items;
		items = PrintHelper.filterArray(((LineSet) StringUtils.getLines(this, ((TransactionPoster) session).record)).items, new Predicate(){
			public boolean test(Object item){ return StringUtils.getInt((Record) item, "CMPGLINEREF") !=0; }
		});
		for (Record child : items){
			((LineSet) StringUtils.getLines(this, ((TransactionPoster) session).record)).removeItem(child);
		}
		for (Record line : ((LineSet) StringUtils.getLines(this, ((TransactionPoster) session).record)).items){
			line.findField("CAMPAIGNREFS1").setValue(0);
			line.findField("CAMPAIGNREFS2").setValue(0);
			line.findField("CAMPAIGNREFS3").setValue(0);
			line.findField("CAMPAIGNREFS4").setValue(0);
			line.findField("CAMPAIGNREFS5").setValue(0);
		}
	}

	/**
	 * Fills lines with every mismatch between the order rows in ORFLINE_TEMPS (none when no order
	 * was pulled) and the document lines. It shows them in a dialog, or sets enabled when there are none.
	 */
	public final void showStockDifferences() {

		lines.clear();
		SQLiteDatabase localStorage = database.getReadableDatabase();
		Cursor cur = null;
		// Without ORFLINE_TEMPS there is no cursor and only the second pass runs.
		try{ cur = localStorage.rawQuery("SELECT * FROM ORFLINE_TEMPS", null); } catch(SQLException error){}
		// order lines that have no matching stock line in the document
		if (cur != null && cur.moveToFirst()){
			final Cursor rowCursor = cur;
			do{
				// Matches by STOCKREF only, against the STLINE set: an order line whose item
				// appears on any document line counts as covered. Uncovered order lines are listed
				// with entered amount 0 and the open amount WAIT.
				Record child = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).record.findField("STLINE").getChildren()).items, new Predicate(){
					public boolean test(Object item){ return (((Record) item).findField("STOCKREF").getIntValue().equals(rowCursor.getInt(rowCursor.getColumnIndex("STOCKREF")))); }
				});
				if (child == null){
					lines.add(new ItemSummary(cur.getString(cur.getColumnIndex("CODE")), cur.getString(cur.getColumnIndex("NAME")), (double)0, StringUtils.getDouble(cur, "WAIT"), cur.getDouble(cur.getColumnIndex("WAIT")) + " Karşılanmamış"));
				}
			}while(cur.moveToNext());
		}
		if (cur != null) cur.close();
		ArrayList<Record> items = new ArrayList<>(Arrays.asList(((LineSet) StringUtils.getLines(this, ((TransactionPoster) session).record)).items));
		items = PrintHelper.filterList(items, new Predicate(){
			public boolean test(Object item){ return ((Record) item).findField("LINETYPE").getIntValue().equals(0); }
		});
		HashMap<String,String> itemRow;
		Integer stockId;
		boolean isIn = false;
		Double value;
		for (int n = 0; n < items.size(); ++n){
			Record child = items.get(n);
			// An item line counts as coming from the order when ORFLINE_TEMPS has a row with its
			// STOCKREF and with LOGICALREF equal to its ORDTRANSREF.
			isIn = database.queryInt("ORFLINE_TEMPS", "LOGICALREF", "STOCKREF=? AND LOGICALREF=?", new String[]{String.valueOf(child.findField("STOCKREF").getValue()),String.valueOf(child.findField("ORDTRANSREF").getValue())}) != 0;
			stockId = child.findField("STOCKREF").getIntValue();
			itemRow = database.queryRow(StringUtils.newBuilder("SELECT * FROM ITEMS WHERE LOGICALREF=").append(String.valueOf(stockId)).toString());
			// Lines not from an order are listed as Sipariş Dışı with order amount 0.
			if ((isIn == false) && (isIn == false)) lines.add(new ItemSummary(StringUtils.getMapValue(itemRow, "CODE"), StringUtils.getMapValue(itemRow, "NAME"), (child.findField("AMOUNT").getDoubleValue()), 0d, child.findField("AMOUNT").getDoubleValue() + " Sipariş Dışı"));
			if ((isIn != false) && (isIn != false)){
				value = database.queryDoubleValue("ORFLINE_TEMPS", "WAIT", "STOCKREF=? AND LOGICALREF=?", new String[]{String.valueOf(child.findField("STOCKREF").getValue()),String.valueOf(child.findField("ORDTRANSREF").getValue())});
				// Lines from the order compare AMOUNT with WAIT: 12 against 10 lists 2.0 Fazla, 8
				// against 10 lists 2.0 Eksik, equal amounts list nothing.
				if (StringUtils.getDouble(child, "AMOUNT") > value) lines.add(new ItemSummary(StringUtils.getMapValue(itemRow, "CODE"), StringUtils.getMapValue(itemRow, "NAME"), child.findField("AMOUNT").getDoubleValue(), value, (StringUtils.getDouble(child, "AMOUNT") - value) + " Fazla"));
				if (StringUtils.getDouble(child, "AMOUNT") < value) lines.add(new ItemSummary(StringUtils.getMapValue(itemRow, "CODE"), StringUtils.getMapValue(itemRow, "NAME"), child.findField("AMOUNT").getDoubleValue(), value, (value - child.findField("AMOUNT").getDoubleValue()) + " Eksik"));
			}
		}
		// With no mismatch the save may go ahead at once.
		if (lines.size()== 0){
			enabled = true;return;
		}
		enabled = false; // the save waits for the dialog's Kaydet, also for a document with no order line

		final OuterActivityHolder holder = new OuterActivityHolder(this);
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
			// ItemSummary's price holds the entered amount, rate the order amount and unit the
			// detail text.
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

		// Kaydet hands over to SaveOrderListener; Vazgeç leaves enabled false, so nothing is
		// saved.
		builder.setPositiveButton("Kaydet", new SaveOrderListener(holder));

		builder.setNegativeButton("Vazgeç", new NoOpDialogListener(holder));
		builder.create().show();
	}

	/**
	 * Builds the stock reference list from LINETYPE 0 and 5 lines and checks it for negative
	 * stock. It runs remotely first and against local tables if that fails. Only a passing check
	 * sets flagT and saves.
	 */
	public final void checkNegativeStock(){
		String query;
		Short capiHouseNumber;
		String temp = "";
		final String[] stockList = {""};
		try{
			// Collects STOCKREF of LINETYPE 0 and 5 lines as a comma list with duplicates kept,
			// such as 12,15,12. A failure leaves the list as built so far.
			ArrayList<Record> children = new ArrayList<>(Arrays.asList(((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items));
			children = PrintHelper.filterList(children, new Predicate(){
				public boolean test(Object item){
					Record current = (Record) item;
					return current.findField("LINETYPE").getIntValue().equals(0) || current.findField("LINETYPE").getIntValue().equals(5);
				}
			});
			for (int n = 0; n < children.size(); ++n)
				temp = temp + children.get(n).findField("STOCKREF").getIntValue() + ",";
			if (temp.length() > 0) temp = temp.substring(0, temp.lastIndexOf(','));
		}catch(Exception error){}
		// With no such line no query runs and flagT stays false, so a save that needs this check
		// does not happen.
		if (temp.length() > 0){
			capiHouseNumber = database.queryShort("L_CAPIWHOUSE", "NR", "LOGICALREF=?", new String[]{String.valueOf(warehouseRef)});
			// Template with four %s slots: the on-hand expression and the item, stock total and
			// inventory definition tables, filled differently for remote and local use. Both
			// warehouse joins use the selected warehouse's NR.
			stockList[0] = StringUtils.appendAll(new StringBuilder().append("SELECT ITEMS.LOGICALREF STOCKREF, INVDEF.NEGLEVELCTRL, %s FROM %s WITH (NOLOCK) LEFT OUTER JOIN %s WITH (NOLOCK) ON (GNTOTST.STOCKREF=ITEMS.LOGICALREF) AND (GNTOTST.INVENNO=").append(capiHouseNumber).append(") LEFT OUTER JOIN %s WITH (NOLOCK) ON (INVDEF.ITEMREF=ITEMS.LOGICALREF) AND (INVDEF.INVENNO=").append(capiHouseNumber).append(") WHERE (INVDEF.ITEMREF IN ("), temp, ")) ");
			// Remote on-hand is ONHAND plus TEMPOUT minus TEMPIN minus RESERVED, or 0 when
			// missing: 10, 2, 3 and 4 give 5.
			query = String.format(stockList[0], "ISNULL(((GNTOTST.ONHAND + GNTOTST.TEMPOUT)-GNTOTST.TEMPIN)+(GNTOTST.RESERVED * -1),0) ONHAND", database.getFirmDbName() + ".dbo.LG_FFF_ITEMS ITEMS", database.getFirmDbName() + ".dbo.LV_FFF_DD_GNTOTST GNTOTST", database.getFirmDbName() + ".dbo.LG_FFF_INVDEF INVDEF");
			QueryTask task2 = new QueryTask(this, query, "TEMP_GNTOTST", true);
			task2.execute();
			task2.callback = new QueryTask.Callback(){
				public void onResult(boolean success){
					if (success){
						// checkStock returning false counts as passing: flagT is set and the save
						// tried.
						if (!new NegativeStockChecker(OrderEnterActivity.this).checkStock("SELECT * FROM TEMP_GNTOTST"))
						{ flagT = true;saveDocument();return; }
					}else{
						// When the remote query fails, only users with right 36 may fall back to
						// local tables; everyone else is stopped.
						if (database.hasUserRight(HomeActivity.currentUser.code, 36, 0) == false){
							PrintHelper.showToast(OrderEnterActivity.this, "Negatif stok kontrolü zorunludur, cihaz çevrimdışı !.. ");
							return;
						}
						// offline: run the same check against the local tables
						String localQuery = String.format(stockList[0], "ISNULL(GNTOTST.ONHAND,0) ONHAND", "ITEMS", "GNTOTST", "INVDEF");
						localQuery = localQuery.replace("WITH (NOLOCK)", "");
						localQuery = localQuery.replace("ISNULL", "IFNULL");
						if (!new NegativeStockChecker(OrderEnterActivity.this).checkStock(localQuery)){ flagT = true;saveDocument();return; }
					}
					// Reached when either check reports negative stock; the list is redrawn.
					PrintHelper.showToast(OrderEnterActivity.this, "Negatife düşen Malzemeler var, Gönderim yapılamaz !.. ");
					adapter.notifyDataSetChanged();
				}
			};
		}
	}

	/**
	 * Checks the account's risk balance remotely. Only a passing check sets flagS and saves,
	 * and a failed query does neither.
	 */
	public final void checkAccountRisk(){
		// NEWRISKTOTAL is the room left: the three limits minus the risk totals, with balanced
		// risk added back. Limits 1000, 500 and 0, RISKTOTAL 800, ACCRSKBLNCED 100, ORDRISKTOTAL
		// 200 and ORDRISKTOTALSUGG 0 give 1500 - 900 + 100 = 700.
		StringBuilder sb = StringUtils.newBuilder("SELECT ACCRISKOVER, ORDRISKOVER, ORDRISKOVERSUGG, RISKTOTAL, ORDRISKTOTAL, ORDRISKTOTALSUGG, ACCRISKLIMIT, ORDRISKLIMIT, ORDRISKLIMITSUGG,ISNULL( ( (ACCRISKLIMIT+ ORDRISKLIMIT+ ORDRISKLIMITSUGG) - ( RISKTOTAL-ACCRSKBLNCED + ORDRISKTOTAL+ORDRISKTOTALSUGG) )  + ACCRSKBLNCED, 0) NEWRISKTOTAL FROM ");
		StringUtils.append(database, sb, ".dbo.LG_FFF_DD_CLRNUMS WITH (NOLOCK) WHERE CLCARDREF = ");
		String query = sb.append(clientRef).toString();
		QueryTask task = new QueryTask(this, query, "TEMP_CLRNUMS", true);
		task.execute();
		task.callback = new QueryTask.Callback(){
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
							// For ORFICHE status 1 an order risk setting of 2 also leads to the
							// comparison, but the save is stopped only when ACCRISKOVER is 2 and
							// the limit is exceeded.
							overrideOrdrisk = docClass.contains("ORFICHE") && (status.shortValue() == 1) && ((cur.getShort(cur.getColumnIndex("ORDRISKOVER")) == 2) || (cur.getShort(cur.getColumnIndex("ORDRISKOVERSUGG")) == 2));

							if ((cur.getShort(cur.getColumnIndex("ACCRISKOVER")) == 2) || overrideOrdrisk){
								gross = Double.parseDouble(((TextView) findViewById(com.lanterex.commerce.R.id.etNet)).getText().toString());
								newRisk = cur.getDouble(cur.getColumnIndex("NEWRISKTOTAL"));
								// Exceeded when no room is left (-1 or less) or the net total is
								// above the room: a net of 800 against 700 exceeds.
								exceeded = (newRisk.doubleValue() <= -1) || (gross.doubleValue() > newRisk.doubleValue());
								if ((cur.getShort(cur.getColumnIndex("ACCRISKOVER")) == 2) && exceeded) stop = true;
							}
						}
						cur.close();
					} catch (Exception error){}
					if (stop != false){
						PrintHelper.showToast(OrderEnterActivity.this, "Cari Hesabın riski aşılmıştır, Gönderim yapılamaz !.. ");
						return;
					}
					flagS = true;
					saveDocument();
				}
			}
		};
	}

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
            // Today at midnight as text, compared as a string with BEGDATE and ENDDATE.
            SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
            dateTime = dtf.format(new Date()) + " 00:00:00";
        }
        // 2. USETYPE of the conditions to look for
        int useType = 1;
        // eger orFiche ise
        if (docClass.equals("ORFICHE")) {
            // docClass and status must be set before this call. A null status fails
            // on unboxing. ORFICHE with status 1, or another class with status 6, 7 or 8, selects
            // USETYPE 3; everything else selects 1.
            if (status.shortValue() == 1)
                useType = 3;
        } else {
            if (status.shortValue() == 7
                    || status.shortValue() == 8
                    || status.shortValue() == 6)
                useType = 3;
        }

        // 3. clientCode, clientSpecode, paymentCode from db
        String clientCode = "";
        String clientSpecode = "";
        String paymentCode = "";
        try {
            // Missing customer data leaves the codes empty, and a failed plan lookup leaves the
            // payment code empty.
            HashMap<String, Object> client = database.queryRow("SELECT * FROM CLCARD WHERE LOGICALREF=" + String.valueOf(clientRef));
            clientCode = client.get("CODE").toString().trim();
            clientSpecode = client.get("SPECODE").toString().trim();
            try {
                paymentCode = database.getPaymentPlan(mode).get("CODE").toString().trim();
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
        // The cursor is rewound for each stock line, so every condition is tested against every
        // line.
        Cursor c = database.queryCursor(sql);
        boolean hasChanges = false;
        if (c != null) {
            // 5. Stock lines (LINETYPE 0 or 5) of the current document
            for (Iterator iterator = PrintHelper.filterArray(((LineSet) StringUtils.getLines(this, ((TransactionPoster) session).record)).items,
                    new Predicate() {
                        @Override
                        public boolean test(Object o) {
                            Record l = (Record) o;
                            return l.findField("LINETYPE").getIntValue().equals(0)
                                    || l.findField("LINETYPE").getIntValue().equals(5);
                        }
                    }).iterator(); iterator.hasNext();) {
                Record line = (Record) iterator.next();
                HashMap<String, Object> currentStkCard = database.queryRow("SELECT * FROM ITEMS WHERE LOGICALREF=" + String.valueOf(line.findField("STOCKREF").getIntValue()));
                String itemCode2 = StringUtils.getMapValue(currentStkCard, "CODE");
                String itemSpecode = StringUtils.getMapValue(currentStkCard, "SPECODE");
                // for each applicable condition
                if (c.moveToFirst()) {
                    do {
                        String STCODES = c.getString(c.getColumnIndex("STCODES"));
                        String CARICODES = c.getString(c.getColumnIndex("CICODES"));
                        String PAYCODES = c.getString(c.getColumnIndex("PAYCODES"));
                        // The list separator: ';', '~' (range), '&' or ' '
                        char stSep = STCODES.indexOf(";") > 0 ? ';' : (STCODES.indexOf("~") > 0 ? '~' : (STCODES.indexOf("&") > 0 ? '&' : ' '));
                        char caSep = CARICODES.indexOf(";") > 0 ? ';' : (CARICODES.indexOf("~") > 0 ? '~' : (CARICODES.indexOf("&") > 0 ? '&' : ' '));
                        // Lists are read between the first '[' and the last ']' and split on the
                        // separator, so MALKOD[A1;B2] gives A1 and B2. The keyword must appear and
                        // '[' must not be the first character.
                        String[] stArr = (STCODES.contains("MALKOD") || STCODES.contains("MKOD") ||
                            STCODES.contains("ITEMCODE") || STCODES.contains("ITC")) && STCODES.indexOf("[") > 0 && STCODES.lastIndexOf("]") > 0 ?
                            STCODES.substring(STCODES.indexOf("[") + 1, STCODES.lastIndexOf("]")).split(String.valueOf(stSep)) : null;
                        String[] caArr = (CARICODES.contains("CARIKOD") || CARICODES.contains("CKOD") ||
                            CARICODES.contains("CLCODE") || CARICODES.contains("CLC")) && CARICODES.indexOf("[") > 0 && CARICODES.lastIndexOf("]") > 0 ?
                            CARICODES.substring(CARICODES.indexOf("[") + 1, CARICODES.lastIndexOf("]")).split(String.valueOf(caSep)) : null;
                        String[] paArr = (PAYCODES.contains("OPL")) && PAYCODES.indexOf("[") > 0 && PAYCODES.lastIndexOf("]") > 0 ?
                            PAYCODES.substring(PAYCODES.indexOf("[") + 1, PAYCODES.lastIndexOf("]")).split(";") : null;
                        String[] sbArr = null;
                        if (STCODES.contains("MOKOD") || STCODES.contains("MALOKOD") ||
                            STCODES.contains("ITEMSPECODE") || STCODES.contains("ICSC")) {
                            int openBracket = STCODES.indexOf("[");
                            int closeBracket = STCODES.lastIndexOf("]");
                            if ((openBracket > 0) && (closeBracket > 0)) {
                                String b = STCODES.substring(openBracket + 1, closeBracket);
                                sbArr = b.split(String.valueOf(stSep));
                            }
                        }
                        String[] caSpecArr = (CARICODES.contains("COKOD") || CARICODES.contains("CARIOKOD") ||
                            CARICODES.contains("CLNTSPECODE") || CARICODES.contains("CCSC")) && CARICODES.indexOf("[") > 0 && CARICODES.lastIndexOf("]") > 0 ?
                            CARICODES.substring(CARICODES.indexOf("[") + 1, CARICODES.lastIndexOf("]")).split(String.valueOf(caSep)) : null;
                        // Only use conditions whose item, client and payment codes match.
                        if (!STCODES.equals("*") && STCODES.length() != 0 && !itemCode2.startsWith(STCODES.replace("*", ""))) {
                            // The whole STCODES text, stars removed, as a prefix of the item code
                            // admits the line at once, as do * and an empty text. Otherwise the
                            // code must start with a list entry or fall inside a two-entry range,
                            // where A~C admits B5. Failing that, the item special code gets the
                            // same tests, and a line failing both skips this condition.
                            String unpacked = itemCode2.replace("*", "");
                            boolean fits = false;
                            if (stArr != null && (stSep == ';' || stSep == ' ')) {
                                for (String s : stArr) {
                                    if (unpacked.startsWith(s.replace("*",""))) { fits = true; break; }
                                }
                            } else if (stSep == '~' && stArr != null && stArr.length == 2) {
                                String lo = stArr[0], hi = stArr[1], t = unpacked.replace("*","");
                                if (t.compareTo(lo) >= 0 && t.compareTo(hi) <= 0) fits = true;
                            }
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
                                if (!specFits) continue;
                            }
                        }
                        // Check clientCode
                        if (!CARICODES.equals("*") && CARICODES.length() != 0 && !clientCode.startsWith(CARICODES.replace("*", ""))) {
                            // Client code and client special code go through the same tests.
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
                            // Payment codes support only a ';' list of prefixes.
                            String unpacked = paymentCode.replace("*", "");
                            boolean fits = false;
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
                            String discountExpr = database.queryString("DECARDS", "FORMULA", "LOGICALREF=?", new String[]{String.valueOf(c.getString(c.getColumnIndex("CARDREF")))})
                                .toString().replace("P1", "1").replace("P2", "1").replace("P3", "1").replace("P4", "1")
                                .replace(",", ".");
                            // P1 to P4 in the formula become 1 and decimal commas points; the
                            // result times 100 is the percentage, so 0,05 gives 5.0. A formula
                            // that fails to evaluate gives 0 and no line.
                            double discountPercent = 0.0;
                            try {
                                discountPercent = PrintHelper.evaluateArithmetic(discountExpr) * 100.0;
                            } catch (Exception e) {
                                Log.e("Hata", "Koşul Formulu " + e.getMessage());
                            }
                            if (discountPercent != 0.0) {
                                // 8. Insert a discount line after the line (or after its last child line).
                                try {
                                    int condCardRef = c.getInt(c.getColumnIndex("CARDREF"));
                                    Integer parentIdx = ((LineSet) ((TransactionPoster) session).record
                                        .findField(getLineTable()).getChildren())
                                        .indexOfLogicalRef(line.findField("LOGICALREF").getIntValue());
                                    Integer followupIdx = ((LineSet) ((TransactionPoster) session).record
                                        .findField(getLineTable()).getChildren())
                                        .findLastChildIndex(line.findField("LOGICALREF").getIntValue());
                                    if (followupIdx != null) parentIdx = followupIdx;
                                    // The position after the parent or its last child, plus 2; the
                                    // new item is then filled at that value minus 1. With the
                                    // parent at index 3 and no children, addItemAt(5) is called
                                    // and item 4, right after the parent, receives the discount. A
                                    // parent not found throws and the condition is skipped for
                                    // that line.
                                    Integer toAddAfterIndex = parentIdx.intValue() + 2;
                                    LineSet lines = (LineSet) ((TransactionPoster) session).record
                                        .findField(getLineTable()).getChildren();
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
                                    // A local flag, separate from the hasChanges field, used only
                                    // for the toast.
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
        if (c != null) c.close();
        // update ui after if change
        if (hasChanges) PrintHelper.showToast(this, "Satış Koşulları Uygulandı !..");
        // Refreshes even when nothing was applied.
        refresh();
    }

    /**
     * Applies campaigns from scratch: earlier campaign lines are removed, the campaigns valid
     * today for this customer whose condition item matches a goods line are loaded, discount lines
     * go under matching goods lines, and document-level FISCCLC campaigns add free item lines at
     * the end. Matching campaigns are recorded in the CAMPAIGNREFS fields.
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
            // A missing customer field throws and leaves the campaign cursor null, so nothing is
            // applied.
            HashMap<String, Object> clientRow = database.queryRow("SELECT * FROM CLCARD WHERE LOGICALREF="
                    + String.valueOf(clientRef));
            clientCode = clientRow.get("CODE").toString().trim();
            clientSpecode = clientRow.get("SPECODE").toString().trim();
            clientSpecode2 = clientRow.get("SPECODE2").toString().trim();
            clientSpecode3 = clientRow.get("SPECODE3").toString().trim();
            clientSpecode4 = clientRow.get("SPECODE4").toString().trim();
            clientSpecode5 = clientRow.get("SPECODE5").toString().trim();
            cyphCode = clientRow.get("CYPHCODE").toString().trim();
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00";
            // Campaign masks use * as a wildcard, turned into % for LIKE; customer values are
            // quoted with single quotes doubled.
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
            // One LIKE test per goods line item code, joined with OR.
            String conditions = "";
            // A failing item lookup ends the list with the conditions gathered so far
            try {
                for (Record line : PrintHelper.filterArray(((LineSet) ((TransactionPoster) session).getRecord()
                        .findField(getLineTable()).getChildren()).getItems(), new Predicate<Record>() {
                    @Override
                    public boolean test(Record element) {
                        return element.findField("LINETYPE").getIntValue().equals(0)
                                || element.findField("LINETYPE").getIntValue().equals(5);
                    }
                })) {
                    String itemCode = database.queryString("ITEMS", "CODE", "LOGICALREF=?",
                            new String[]{String.valueOf(line.findField("STOCKREF").getIntValue())});
                    conditions += "'" + String.valueOf(itemCode).replace("'", "''")
                            + "' LIKE REPLACE(CAMPLINE.CONDITEMCODE, '*', '%') OR ";
                }
            } catch (Exception ignoreLines) {
            }
            // Cuts the trailing OR. With no goods line the list is empty, lastIndexOf gives -1 and
            // substring throws, which leaves the cursor null.
            String campaignSqlOrdered = (campaignSql + conditions.substring(0, conditions.lastIndexOf("OR")))
                    + " ))) " + "ORDER BY CAMPCARD.PRIORITYGRP,CAMPCARD.PRIORITY";
            campaignCursor = database.queryCursor(campaignSqlOrdered);
        } catch (Exception ignore) {
        }
        try {
            if (campaignCursor != null) {
                // Item-level discount campaigns, checked for every goods line
                for (Record line2 : PrintHelper.filterArray(((LineSet) ((TransactionPoster) session).getRecord()
                        .findField(getLineTable()).getChildren()).getItems(), new Predicate<Record>() {
                    @Override
                    public boolean test(Record element) {
                        return element.findField("LINETYPE").getIntValue().equals(0)
                                || element.findField("LINETYPE").getIntValue().equals(5);
                    }
                })) {
                    HashMap<String, Object> item = database.queryRow("SELECT * FROM ITEMS WHERE LOGICALREF="
                            + line2.findField("STOCKREF").getIntValue());
                    String itemCode2 = item.get("CODE").toString().trim();
                    String itemSpecode = item.get("SPECODE").toString().trim();
                    String itemSpecode2 = item.get("SPECODE2").toString().trim();
                    String itemSpecode3 = item.get("SPECODE3").toString().trim();
                    String itemSpecode4 = item.get("SPECODE4").toString().trim();
                    String itemSpecode5 = item.get("SPECODE5").toString().trim();
                    TreeMap<String, Integer> finalCampaignCodes = new TreeMap<>();
                    campaignCursor.moveToFirst();
                    while (true) {
                        // Line-level rows need the item code to start with CONDITEMCODE (stars
                        // removed), LINETYPE 1 and APPLYTYPE 0.
                        if (itemCode2.startsWith(campaignCursor.getString(campaignCursor.getColumnIndex("CONDITEMCODE")).replace("*", ""))
                                && (campaignCursor.getShort(campaignCursor.getColumnIndex("LINETYPE")) == (short) 1)
                                && (campaignCursor.getShort(campaignCursor.getColumnIndex("APPLYTYPE")) == (short) 0)) {
                            Boolean specodeOK = false;
                            String cond = campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")).toString();
                            // The P1, P2, 2 and P114 to P121 tests can only set specodeOK to true;
                            // the P122 to P126, FICLC and V1 tests assign it outright, so they can
                            // also turn it off.
                            if (cond.equals("P1") || cond.equals("P2")) {
                                specodeOK = true;
                            }
                            if (cond.equals("2")) {
                                specodeOK = true;
                            }
                            if (cond.contains("P114") || cond.contains("P118") || cond.contains("P119") || cond.contains("P120") || cond.contains("P121")) {
                                // P114="X" compares X with the item's SPECODE, and P118 to P121
                                // compare with SPECODE2 to SPECODE5.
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
                                String condCode = "P126";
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
                                // P123<>"K1" strips to <>K1, which has no '=', so it passes when
                                // the client's SPECODE2 is not K1; P123="K1" passes only when it
                                // is.
                                if (cond.contains(condCode)) {
                                    String stripped = cond.replace(condCode, "").replace("\"", "");
                                    if (stripped.contains("=")) {
                                        specodeOK = stripped.replace("=", "").equals(targetCode);
                                    } else {
                                        specodeOK = !stripped.replace("<>", "").equals(targetCode);
                                    }
                                }
                            }
                            double campAmount = 0.0;
                            // The percentage formula is evaluated like conditions: P1 to P4 and
                            // P82 become 1, commas become points, and the result is multiplied by
                            // 100.
                            String txtFormul = campaignCursor.getString(campaignCursor.getColumnIndex("FORMULA")).trim().replace(",", ".");
                            if (!txtFormul.isEmpty()) {
                                campAmount = PrintHelper.evaluateArithmetic(txtFormul.replace("P1", "1").replace("P2", "1").replace("P3", "1").replace("P4", "1").replace("P82", "1")) * 100.0;
                            }
                            // A FICLC condition is expanded into sums, & and | become && and ||,
                            // and it is met when it evaluates above 0; an evaluation failure keeps
                            // the earlier result.
                            if (campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")).toUpperCase().contains("FICLC")) {
                                String conditionExpr = ((expandFormulas("FICLC",
                                        campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")))
                                        .replace("&", "&&")).replace("|", "||"));
                                try {
                                    specodeOK = PrintHelper.evaluateArithmetic(conditionExpr) > 0.0;
                                } catch (Exception ignored) {
                                }
                            }
                            // A V1 condition is decided by matchesQueryValue against the
                            // campaign's VARIABLEDEFS1.
                            if (campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")).toUpperCase().contains("V1")) {
                                specodeOK = matchesQueryValue(line2.findField("STOCKREF").getIntValue(),
                                        campaignCursor.getString(campaignCursor.getColumnIndex("CONDITION")),
                                        campaignCursor.getString(campaignCursor.getColumnIndex("VARIABLEDEFS1")));
                            }
                            if ((campAmount != 0.0) && specodeOK) {
                                String campCode = campaignCursor.getString(campaignCursor.getColumnIndex("CODE")).toString().trim();
                                // Codes are collected in a TreeMap, so CAMPAIGNREFS1, 2 and onward
                                // are filled in code order, one slot per distinct code, with the
                                // first card reference seen for each code.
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
                                    // Same placement as in applyConditions: after the line or its
                                    // last child, filled at nextIndex - 1. A CMPGLINEREF other
                                    // than 0 makes resetCampaignLines remove the line on the next
                                    // run.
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
                                campaignApplied = true;
                            }
                        }
                        if (!campaignCursor.moveToNext()) {
                            break;
                        }
                    }
                    if (!finalCampaignCodes.isEmpty()) {
                        Short campIndex = 1;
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
                                condMet = PrintHelper.evaluateArithmetic(conditionExpr) > 0.0;
                            } catch (Exception ignored) {
                            }
                            if (condMet) {
                                // Free quantity: FISCCLC calls are replaced by sums, then DIV by a
                                // floored quotient. DIV(FISCCLC("AB",1,2),10) with 25 units of
                                // matching items becomes DIV(25.0,10) and then 2.0.
                                double fiscAmount = Double.valueOf(expandFormulas("DIV", expandFormulas("FISCCLC",
                                        campaignCursor.getString(campaignCursor.getColumnIndex("FORMULA")))));
                                if (fiscAmount != 0) {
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
                                            String[] positions = (firstPos + "," + (firstPos + strLen)).split(",");
                                            String extract = formulaStr.substring(Integer.valueOf(positions[0]),
                                                    Integer.valueOf(positions[1]));
                                            int openParen = extract.indexOf(40);
                                            String stripped = extract.substring(openParen + 1);
                                            return stripped.replace(")", "").replace("\"", "").split(",")[0];
                                        }
                                    }.extractCode();
                                    new Object() {
                                        // Writes the campaign reference into the first empty
                                        // CAMPAIGNREFS slot, 1 to 5, of each goods line whose item
                                        // special code starts with prefix; a line with all five
                                        // used gets nothing.
                                        public void applyCampaign(String prefix, Integer campaignRef) {
                                            try {
                                                for (Record ln : PrintHelper.filterArray(((LineSet) ((TransactionPoster) session).record
                                                        .findField(getLineTable()).getChildren()).items, new Predicate<Record>() {
                                                    @Override
                                                    public boolean test(Record el) {
                                                        return el.findField("LINETYPE").getIntValue().equals(0)
                                                                || el.findField("LINETYPE").getIntValue().equals(5);
                                                    }
                                                })) {
                                                    String spe = database.queryString("ITEMS", "SPECODE", "LOGICALREF=?",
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
                                    // Appends the free line: the campaign item at 100 percent
                                    // discount, AMOUNT the free quantity, PRICE the first word of
                                    // the item's last price text (0 when it does not parse), TOTAL
                                    // price times quantity, and unit fields from the campaign row.
                                    try {
                                        LineSet fiscLineSet = (LineSet) ((TransactionPoster)
                                                session).getRecord().findField(getLineTable()).getChildren();
                                        fiscLineSet.addItem();
                                        Record fiscItem = fiscLineSet.getItem(fiscLineSet.getRowCount() - 1);
                                        fiscItem.findField("STOCKREF").setValue(campaignCursor
                                                .getInt(campaignCursor.getColumnIndex("ITEMREF")));
                                        fiscItem.findField("CALCTYPE").setValue(1);
                                        fiscItem.findField("LINETYPE").setValue(1);
                                        fiscItem.findField("GLOBTRANS").setValue(1);
                                        fiscItem.findField("DISCPER").setValue(100);
                                        fiscItem.findField("AMOUNT").setValue(fiscAmount);
                                        Double itemPrice = 0.0;
                                        try {
                                            itemPrice = Double.parseDouble(database.getLastPriceText(
                                                    campaignCursor.getInt(campaignCursor.getColumnIndex("ITEMREF")),
                                                    cyphCode).split(" ")[0]);
                                        } catch (Exception ignorePrice) {
                                        }
                                        fiscItem.findField("PRICE").setValue(itemPrice);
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
                        // An error in any row ends this loop; rows already handled keep their
                        // changes.
                        if (!campaignCursor.moveToNext()) {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        if (campaignCursor != null) {
            campaignCursor.close();
        }
        if (campaignApplied) {
            // Shown only when a discount or free line was added.
            PrintHelper.showToast(this, "Kampanya Uyguland\u0131 !..");
        }
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_enter);

        // Everything below reads or writes through database, so it is set first.
        database = DbHelper.getInstance(this);

        tabHost = ((TabHost) findViewById(R.id.tabhost));

        tabHost.setup();

        // All four tabs share the tag tag1; the tab change listener goes by index instead, 2 for
        // totals and 3 for currency.
        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");

        spec.setContent(R.id.Tab1);

        spec.setIndicator("Başlık");

        tabHost.addTab(spec);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("tag1");

        spec2.setContent(R.id.Tab2);

        spec2.setIndicator("Satırlar");

        tabHost.addTab(spec2);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("tag1");
        spec3.setContent(R.id.Tab3);
        spec3.setIndicator("Toplam");
        tabHost.addTab(spec3);


        TabHost.TabSpec spec4 = tabHost.newTabSpec("tag1");
        spec4.setContent(R.id.Tab4);
        spec4.setIndicator("Döviz");

        tabHost.addTab(spec4);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                styleTabs(tabHost);
                // Opening the currency tab recomputes it from the current net total.
                if (tabHost.getCurrentTab() == 3)
                    updateCurrencyTotals();
                // Opening the totals tab sums NUMBEROFREADINGBARCODE over item lines (LINETYPE 0).
                if (tabHost.getCurrentTab() == 2) {
                    Integer readingCount = 0;
                    LineSet lines = (LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren();
                    List<Record> realLines = PrintHelper.filterArray(lines.items, new Predicate() {
                        @Override
                        public boolean test(Object r) {
                            return ((Record) r).findField("LINETYPE").getIntValue().equals(0);
                        }
                    });
                    for (Record r : realLines) {
                        readingCount += r.findField("NUMBEROFREADINGBARCODE").getIntValue();
                    }
                    ((TextView) findViewById(R.id.tvReadingBarcodeCount)).setText(readingCount.toString());

                }

            }
        });


        styleTabs(tabHost);

        MyApplication.documentChanged = false;
        Intent intent = getIntent();
        // Extras: customer, document reference to edit, document class, change mode, TRCODE and
        // CYPHCODE.
        clientRef = intent.getIntExtra("clcard_logicalref", 0);
        exchangeMode = intent.getIntExtra("FicheReference", 0);
        docClass = intent.getStringExtra("DOC");
        changeMode = intent.getBooleanExtra("Change", false);
        status = intent.getShortExtra("Trcode", (short) 0);
        code = intent.getStringExtra("CYPHCODE");

        Session newSession = new Session(this);
        cardStore = newSession;

        newSession.checkPermission("", "", 0, 0, 2144);
        // In edit mode the stored TRCODE replaces the extra, and a transfer status of 0 or more
        // makes the screen read only.
        if (changeMode) {
            status = database.queryShort(docClass, "TRCODE", "LOGICALREF=?", new String[]{String.valueOf(exchangeMode)});
            Integer solvingState = database.getTransferStatus(docClass, exchangeMode);

            if (solvingState != null && solvingState >= 0) {
                readOnly = true;
                ((ImageButton) findViewOf(R.id.btItemAdd)).setVisibility(View.GONE);
                ((ImageButton) findViewOf(R.id.btBarcode)).setVisibility(View.GONE);
                ((Spinner) findViewOf(R.id.spAmbar)).setEnabled(false);
            }
        }


        if (docClass.equals("INVOICE")) {
            if (status == 2 || status == 7
                    || status == 8 || status == 3)
                session = ((Session) cardStore).createPrintTask(PrintJob.doSalesInvoice);
            if (status == 1
                    || status == 6)
                session = ((Session) cardStore).createPrintTask(PrintJob.doPurchInvoice);
        } else if (docClass.equals("STFICHE")) {
            if (status == 2 || status == 7
                    || status == 8 || status == 3)
                session = ((Session) cardStore).createPrintTask(PrintJob.doSalesDispatch);
            if (status == 1
                    || status == 6 || status == 26)
                session = ((Session) cardStore).createPrintTask(PrintJob.doPurchDispatch);
            if (status == 11
                    || status == 12 || status == 13 || status == 25
                    || status == 50 || status == 51)
                session = ((Session) cardStore).createPrintTask(PrintJob.doMaterialSlip);
            if (status == 64) {
                session = ((Session) cardStore).createPrintTask(PrintJob.doRequest);
            }
            if (status == 61) {
                session = ((Session) cardStore).createPrintTask(PrintJob.doCensus);
            }
            if (status == 62) {
                session = ((Session) cardStore).createPrintTask(PrintJob.doBarcode);
            }

        } else if (docClass.equals("ORFICHE")) {
            if (status == 1
            )
                session = ((Session) cardStore).createPrintTask(PrintJob.doSalesOrderSlip);
            if (status == 2)
                session = ((Session) cardStore).createPrintTask(PrintJob.doPurchOrderSlip);
        }


        // Edit mode loads the stored document by reference; otherwise pending data is flushed and
        // a new header is filled.
        if (changeMode) {
            ((TransactionPoster) session).loadById(exchangeMode);
        } else {
            /**
             * Belgemizi oluşturuyoruz ; *
             */
            ((TransactionPoster) session).flushPending();

            ((TransactionPoster) session).getRecord().findField("TRCODE").setValue(status.intValue());
            ((TransactionPoster) session).getRecord().findField("CLIENTREF")
                    .setValue(clientRef);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String date_ = sdf.format(new Date());
            ((TransactionPoster) session).getRecord().findField("DATE_")
                    .setValue(date_);
            sdf = new SimpleDateFormat("HH:mm:ss");
            String time_ = sdf.format(new Date());
            ((TransactionPoster) session).getRecord().findField(docClass.equals("STFICHE") ? "FTIME" : "TIME_")
                    .setValue(PrintHelper.parseCompositeId(time_));

            // A fresh uppercase GUID per new document; it also ends the draft file name, so drafts
            // of different documents get different names.
            String uuid = UUID.randomUUID().toString();
            ((TransactionPoster) session).getRecord().findField("GUID").setValue(uuid.toUpperCase());


            ((TransactionPoster) session).getRecord().findField("SALESMANREF")
                    .setValue(HomeActivity.currentUser.ref);

            ((TransactionPoster) session).getRecord().findField("CYPHCODE").setValue(code);

            // Report currency rate for today; 0 means none was found and is stored as 1.
            Double reportRate = database.getExchangeRate(database.getPeriodRepCurrency(), new Date());
            ((TransactionPoster) session).getRecord().findField("REPORTRATE").setValue(reportRate == 0 ? 1 : reportRate);

            if (docClass.equals("INVOICE"))
                ((TransactionPoster) session).getRecord().findField("AFFECTRISK").setValue(Integer.valueOf(1));

            if (docClass.equals("STFICHE") && status == 64) {
                ((TransactionPoster) session).getRecord().findField("RECSTATUS").setValue(HomeActivity.currentUser.userId);


            }
            if (docClass.equals("ORFICHE")) {

                // Work info 40 sets the order STATUS; the tests run in order, so Sevkedilebilir
                // wins over the others, and an empty or unmatched value keeps 1.
                String val = database.queryString("BS_TERMINAL_WORKINFO", database.getWorkValueColumn(), "MESSAGE_NUM=?", new String[]{"40"}).trim();
                int ostatus = 1;
                if (val.length() > 0) {
                    if (val.trim().contains("Öneri")) ostatus = 1;
                    if (val.trim().contains("Sevkedilemez")) ostatus = 2;
                    if (val.trim().contains("Sevkedilebilir")) ostatus = 4;

                }
                ((TransactionPoster) session).getRecord().findField("STATUS").setValue((short) ostatus);
            }
        }
        // The draft name is docClass, TRCODE, CLIENTREF, CYPHCODE (or null), the LOGICALREF when
        // RECORDSTATUS is 1 (else 0) and the GUID, joined by underscores with .ser at the end, for
        // example INVOICE_8_15_null_0_ followed by the GUID and .ser.
        String trcode = ((TransactionPoster) session).getRecord().findField("TRCODE").getIntValue().toString();
        String clcard = ((TransactionPoster) session).getRecord().findField("CLIENTREF").getIntValue().toString();
        String cypcode = ((TransactionPoster) session).getRecord().findField("CYPHCODE").getStringValue();
        String guid = ((TransactionPoster) session).getRecord().findField("GUID").getStringValue();
        Integer logicalRef = 0;
        if (((TransactionPoster) session).getRecord().findField("RECORDSTATUS").getIntValue().equals(1))
            logicalRef = ((TransactionPoster) session).getRecord().findField("LOGICALREF").getIntValue();
        StringBuilder serializeFileName = new StringBuilder();
        StringUtils.appendParts(serializeFileName, docClass, "_", trcode, "_");
        serializeFileName.append(clcard).append("_").append(cypcode.length() > 0 ? cypcode : "null");
        serializeFileName.append("_").append(logicalRef.toString()).append("_").append(guid.toUpperCase()).append(".ser");
        lastCode = serializeFileName.toString();
        ((TransactionPoster) session).record.addField(new ItemImpl("DOC", null, 3));
        ((TransactionPoster) session).getRecord().findField("DOC").setValue(docClass);


        // Work info 23 EVET turns on the negative stock check and 45 EVET the account risk check.
        String working = database.getWorkInfoText(23);
        if (working.length() > 0 && working.equals("EVET"))
            allowLineEdit = true;
        working = database.getWorkInfoText(45);
        if (working.length() > 0 && working.equals("EVET"))
            isEditable = true;

        // Built only after database is set, since its constructor reads work info.
        itemDefaults = new ItemDefaults();
        (((TextView) OrderEnterActivity.this.findViewById(R.id.tvbelgeDetay)))
                .setText(docClass.equals("INVOICE") ? "Fatura Detayı" : (docClass.equals("ORFICHE") ? "Sipariş Detayı" : "İrsaliye Detayı"));
        (((TextView) OrderEnterActivity.this.findViewById(R.id.tvbelgeTarih)))
                .setText(docClass.equals("INVOICE") ? "Fatura Tarihi" : (docClass.equals("ORFICHE") ? "Sipariş Tarihi" : "İrsaliye Tarihi"));
        ((ImageButton) findViewOf(R.id.btItemAdd)).getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
        ((ImageButton) findViewOf(R.id.btBarcode)).getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);

        /**
         * Belgedeki satırları listelemek için kullanıyoruz. *
         */
        lineListView = (ListView) findViewById(R.id.stLineListView);
        // The adapter takes the line set from session when constructed, so this must follow the
        // session setup above.
        adapter = new LineAdapter(OrderEnterActivity.this);
        lineListView.setAdapter(adapter);

        /**
         * Seçilmiş satırı adaptor kullanarak al *
         */
        lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position,
                                    long id) {
                // Stores the tapped row's position, LOGICALREF, STOCKREF and LINETYPE before
                // opening the context menu, which builds its items from them.
                selectedLine = position;

                Table items = StringUtils.getLines(OrderEnterActivity.this, ((TransactionPoster) session).record);

                Record lineRecord = ((LineSet) items).getItem(position);
                lineRef = StringUtils.getInt(lineRecord, "LOGICALREF");
                stockRef = StringUtils.getInt(lineRecord, "STOCKREF");
                cachedId = lineRecord.findField("LINETYPE").getIntValue();
                openContextMenu(v);
            }

        });

        registerForContextMenu(lineListView);
        PrintHelper.styleActionBar(getActionBar(),  "0.00");
        updateTotalsDisplay();

        PrintHelper.disablePermanentMenuKey(this);


        eInvoiceInfo = new DocumentInfo();
        StringBuilder eInvoiceInfoSql = StringUtils.newBuilder("SELECT * FROM CLCARD WHERE LOGICALREF=").append(clientRef);
        // The customer card provides the header texts and the e-document mode.
        Cursor c = database.queryWritableCursor(eInvoiceInfoSql.toString(), null);

        if (c != null && c.moveToFirst()) {

            TextView textUnvan = (TextView) findViewById(R.id.textUnvan),
                    textAdres = (TextView) findViewById(R.id.textAdres);
            textUnvan.setText(c.getString(c.getColumnIndex("DEFINITION_")));


            textAdres.setText(StringUtils.newBuilder(
                    StringUtils.newBuilder(c.getString(c.getColumnIndex("ADDR1")) + "\n\r").append(c.getString(c.getColumnIndex("ADDR2"))).append("\n\r").toString())
                    .append(c.getString(c.getColumnIndex("CITY"))).toString());

            ImageView ivDevlet = (ImageView) findViewById(R.id.ivDevlet);

            if (((docClass.equals("INVOICE")) || docClass.equals("STFICHE")) && (status == 7
                    || status == 8)
                    || (docClass.equals("ORFICHE") && status == 1)) {

                // An e-document mode is set only when setting 71, 70 or 85 is EVET: a customer
                // with ACCEPTEINV 1 and a SENDERLABELCODE longer than one character after trimming
                // gets eFatura, all others eArsiv.
                boolean offerMode = StringUtils.isSettingOn(71, database, "EVET") || StringUtils.isSettingOn(70, database, "EVET") || StringUtils.isSettingOn(85, database, "EVET");

                if (offerMode) {

                    if (c.getInt(c.getColumnIndex("ACCEPTEINV")) == 1
                            && c.getString(c.getColumnIndex("SENDERLABELCODE")) != null && c.getString(c.getColumnIndex("SENDERLABELCODE")).trim().length() > 1) {
                        ivDevlet.setImageResource(R.drawable.efatura);
                        eInvoiceInfo.calcMode = CalcMode.eFatura;
                    } else {
                        ivDevlet.setImageResource(R.drawable.earsiv);
                        eInvoiceInfo.calcMode = CalcMode.eArsiv;
                    }

                }

                if (StringUtils.isSettingOn(85, database, "EVET") && docClass.equals("STFICHE"))
                    ((ImageView) findViewById(R.id.ivIrsaliye)).setImageResource(R.drawable.eirsaliye);

                // PROFILEID 1 or 2 sets the invoice kind; other values keep Undefined.
                if (c.getInt(c.getColumnIndex("PROFILEID")) == 1) {
                    eInvoiceInfo.kind = InvoiceKind.eTemel;
                } else if (c.getInt(c.getColumnIndex("PROFILEID")) == 2) {
                    eInvoiceInfo.kind = InvoiceKind.eTicari;
                }

                if (c.getInt(c.getColumnIndex("SENDMOD")) == 1 || c.getInt(c.getColumnIndex("SENDMOD")) == 2) {

                    Objects.requireNonNull(eInvoiceInfo);
                }
            }

        }

        if (c != null)
            c.close();


        totalView = (TextView) findViewById(R.id.textTarih);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()),
                    df = new SimpleDateFormat("yyyy-MM-dd");
            // DATE_ is stored as yyyy-MM-dd and shown as dd/MM/yyyy; docSave and setupViews parse
            // this text back.
            totalView.setText(sdf.format(df.parse(((TransactionPoster) session).getRecord().findField("DATE_").getStringValue())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        paidCheckBox = (CheckBox) findViewById(R.id.cbOdemeli);

        ((TableRow) findViewById(R.id.trOdemeli)).setVisibility(View.GONE);

        if (docClass.contains("ORFICHE")) {

            // Work info 69 EVET shows the WITHPAYTRANS option for orders.
            String vv = database.getWorkInfoValue(69);
            if (vv.length() != 0 && vv.toUpperCase().equals("EVET"))
                ((TableRow) findViewById(R.id.trOdemeli)).setVisibility(View.VISIBLE);
            if (changeMode)
                if ((((TransactionPoster) session).getRecord().findField("WITHPAYTRANS").getIntValue()).equals(1))
                    paidCheckBox.setChecked(true);
        }

        amountEdit = (EditText) findViewById(R.id.etBelgeNo);
        amountEdit.setText("");
        codeInput = (EditText) findViewById(R.id.Aciklama1);

        codeInput.setText("");
        barcodeField = (EditText) findViewById(R.id.Aciklama2);
        barcodeField.setText("");
        dateFilterField = (EditText) findViewById(R.id.Aciklama3);
        dateFilterField.setText("");
        description4 = (EditText) findViewById(R.id.Aciklama4);
        description4.setText("");
        dateFilterField.setVisibility(View.GONE);
        description4.setVisibility(View.GONE);
        findViewById(R.id.btItemAdd).setOnClickListener(this);
        findViewById(R.id.btBarcode).setOnClickListener(this);
        findViewById(R.id.btSevkHesabi).setOnClickListener(this);

        // Shipping addresses of the customer; the spinner reports its first entry on its own after
        // the adapter is set, which fills customerRef.
        List<IdNamePair> shipInfos = Arrays.asList(database.getShipInfos(clientRef));
        Spinner spSevkAdresi = (Spinner) findViewById(R.id.spSevkAdresi);
        ArrayAdapter<IdNamePair> shipInfoArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, shipInfos);
        // Drop down layout style - list view with radio button
        shipInfoArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spSevkAdresi.setAdapter(shipInfoArrayAdapter);

        // Spinner click listener
        spSevkAdresi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                customerRef = selected.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        /********************** Fatura tipi *************************/
        List<String> faturaListesi = new ArrayList<String>();


        // Entries follow the customer's mode: only Kağıt Fatura when Undefined, Kağıt Fatura and
        // E-Arşiv Faturası for eArsiv, and E-Fatura alone for eFatura.
        if (eInvoiceInfo.calcMode.equals(CalcMode.Undefined))
            faturaListesi.add("Kağıt Fatura");
        else if (eInvoiceInfo.calcMode.equals(CalcMode.eArsiv)) {
            faturaListesi.add("Kağıt Fatura");
            faturaListesi.add("E-Arşiv Faturası");
        } else if (eInvoiceInfo.calcMode.equals(CalcMode.eFatura)) {
            faturaListesi.add("E-Fatura");

        }

        Spinner spFaturaTipi = (Spinner) findViewById(R.id.spFaturaTipi);
        ArrayAdapter<String> faturaTipiArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, faturaListesi);
        faturaTipiArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFaturaTipi.setAdapter(faturaTipiArrayAdapter);

        spFaturaTipi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                customerCode = parent.getAdapter().getItem(position).toString();
                // Maps the chosen text back to calcMode, so an eArsiv customer's document can
                // still be switched to Undefined.
                if (customerCode.contains("Kağıt Fatura")) {
                    eInvoiceInfo.calcMode = CalcMode.Undefined;
                } else if (customerCode.contains("E-Arşiv Faturası")) {
                    eInvoiceInfo.calcMode = CalcMode.eArsiv;
                } else if (customerCode.contains("E-Fatura")) {
                    eInvoiceInfo.calcMode = CalcMode.eFatura;
                } else return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // eArsiv customers start on E-Arşiv Faturası at position 1; all others start on the first
        // entry.
        if (!eInvoiceInfo.calcMode.equals(CalcMode.Undefined)) {
            if (eInvoiceInfo.calcMode.equals(CalcMode.eArsiv)) {
                spFaturaTipi.setSelection(1);
            } else if (eInvoiceInfo.calcMode.equals(CalcMode.eFatura)) {
                spFaturaTipi.setSelection(0);
            }
        } else spFaturaTipi.setSelection(0);


//Taşıyıcı//

        List<IdNamePair> shipAgents = Arrays.asList(database.getShippingAgents());
        Spinner spTasiyici = (Spinner) findViewById(R.id.spTasiyici);
        ArrayAdapter<IdNamePair> shipAgentArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, shipAgents);
        // Drop down layout style - list view with radio button
        shipAgentArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spTasiyici.setAdapter(shipAgentArrayAdapter);
        // Spinner click listener
        spTasiyici.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                carrierName = selected.name;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spTasiyici.setVisibility(View.GONE);
        // The carrier spinner is shown only for INVOICE or STFICHE with status 7 or 8.
        if (((docClass.equals("INVOICE")) || docClass.equals("STFICHE")) && (status == 7
                || status == 8)) {
            spTasiyici.setVisibility(View.VISIBLE);
        }
        ///Belge No///////
        refreshCodeField();
        HashMap<String, Object> warehouse = null;

        HashMap<String, Object> targetwarehouse = null;
        // Edit mode restores the warehouses (the destination only for status 25), the payment type
        // for invoices, the document number and the four explanation texts from the record.
        if (changeMode) {

            int sourceId = ((TransactionPoster) session).getRecord().findField("SOURCEINDEX").getIntValue();
            warehouse = database.getWarehouse(sourceId);
            if (status == 25) {

                int targetId = ((TransactionPoster) session).getRecord().findField("DESTINDEX").getIntValue();
                targetwarehouse = database.getWarehouse(targetId);
            }


            if (docClass.equals("INVOICE"))
                cardType = ((TransactionPoster) session).getRecord().findField("PAYMENTTYPE")
                        .getIntValue().shortValue();
            String fiche = ((TransactionPoster) session).getRecord().findField("DOCODE")
                    .getStringValue().trim();

            amountEdit.setText(fiche);

            codeInput.setText(((TransactionPoster) session).getRecord().findField("GENEXP1")
                    .getStringValue().trim());
            barcodeField.setText(((TransactionPoster) session).getRecord().findField("GENEXP2")
                    .getStringValue().trim());
            dateFilterField.setText(((TransactionPoster) session).getRecord().findField("GENEXP3")
                    .getStringValue().trim());
            description4.setText(((TransactionPoster) session).getRecord().findField("GENEXP4")
                    .getStringValue().trim());

        }

        // /AMBAR//

        List<IdNamePair> warehouses = Arrays.asList(database.getLookupList(ReportMenu.ReportFilter.ambar, HomeActivity.currentUser.userId));
        Spinner spAmbar = (Spinner) findViewById(R.id.spAmbar);
        ArrayAdapter<IdNamePair> wareHouseArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, warehouses);
        // Drop down layout style - list view with radio button
        wareHouseArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spAmbar.setAdapter(wareHouseArrayAdapter);
        // Spinner click listener
        spAmbar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                warehouseRef = selected.id;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Selects the stored warehouse by NAME; no match keeps the first entry.
        if (warehouse != null)
            for (int i = 0; i < wareHouseArrayAdapter.getCount(); i++)
                if (wareHouseArrayAdapter.getItem(i).toString()
                        .equals(warehouse.get("NAME"))) {
                    spAmbar.setSelection(i);
                    break;
                }

        // Both adapters come from the same lookup, so a position found in girisambarArrayAdapter
        // is also valid for spAmbarGiris, which shows wareHouseArrayAdapter.
        List<IdNamePair> entryWarehouses = Arrays.asList(database.getLookupList(ReportMenu.ReportFilter.ambar, HomeActivity.currentUser.userId));
        Spinner spAmbarGiris = (Spinner) findViewById(R.id.spAmbarGiris);
        ArrayAdapter<IdNamePair> girisambarArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, entryWarehouses);
        // Drop down layout style - list view with radio button
        girisambarArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spAmbarGiris.setAdapter(wareHouseArrayAdapter);
        // Spinner click listener
        spAmbarGiris.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                countValue = selected.id;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        if (targetwarehouse != null)
            for (int i = 0; i < girisambarArrayAdapter.getCount(); i++)
                if (girisambarArrayAdapter.getItem(i).toString()
                        .equals(targetwarehouse.get("NAME"))) {
                    spAmbarGiris.setSelection(i);
                    break;
                }


        // Status 25 hides the document info block and keeps the destination block; every other
        // status hides the destination block.
        if (status == 25) {

            ((LinearLayout) findViewById(R.id.belgeBilgisi))
                    .setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textView17))
                    .setText("Çıkış Ambarı");
        } else {

            ((LinearLayout) findViewById(R.id.girisBilgisi))
                    .setVisibility(View.GONE);

        }

        // //// ODEME

        List<IdNamePair> tableList = Arrays.asList(database.getLookupList(ReportMenu.ReportFilter.OdemePlan, HomeActivity.currentUser.userId));
        Spinner spOdeme = (Spinner) findViewById(R.id.spOdeme);
        ArrayAdapter<IdNamePair> paytableList = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, tableList);
        paytableList
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOdeme.setAdapter(paytableList);
        spOdeme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                // A payment plan choice sets mode and PAYDEFREF together.
                mode = selected.id;
                ((TransactionPoster) session).record.findField("PAYDEFREF").setValue(mode);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Without right 53 the plan cannot be changed, but the preselection below still runs.
        boolean hasRight = database.hasUserRight(HomeActivity.currentUser.code,
                53, 0);
        if (!hasRight) {
            spOdeme.setEnabled(false);
        }

        // Edit mode restores PAYDEFREF; a new document starts with the customer's PAYMENTREF.
        int payDefRef = 0;
        if (changeMode)
            payDefRef = ((TransactionPoster) session).getRecord().findField("PAYDEFREF")
                    .getIntValue();
        else
            payDefRef = database.queryInt("CLCARD", "PAYMENTREF", "LOGICALREF=?",
                    new String[]{String.valueOf(clientRef)});

        for (int i = 0; i < paytableList.getCount(); i++) {
            IdNamePair obj = paytableList.getItem(i);
            if (obj.getId() == payDefRef) {
                spOdeme.setSelection(i);
                break;
            }
        }
        // Special code type for the class and status; 0 hides the special code row. For STFICHE
        // status 1 the second test replaces 18 with 19.
        int ctype = 0;

        if (docClass.equals("STFICHE") && status == 1) {

            ctype = 18;
        }

        if (docClass.equals("STFICHE") && status == 1) {

            ctype = 19;
        }
        if (docClass.equals("STFICHE") && status == 25) {

            ctype = 2;
        }
        if (docClass.equals("INVOICE") && status == 1) {
            ctype = 22;
        }

        if (docClass.equals("INVOICE") && (status == 7 || status == 8 || status == 2 || status == 3)) {
            ctype = 23;
        }

        if (docClass.equals("ORFICHE") && status == 1) {

            ctype = 14;
        }

        if (docClass.equals("ORFICHE") && status == 2) {
            ctype = 15;
        }

        List<IdNamePair> speCodelist = Arrays.asList(database.getSpecodes((byte) ctype));
        Spinner spSpeCode = (Spinner) findViewById(R.id.spSpeCode);
        ArrayAdapter<IdNamePair> spSpelist = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, speCodelist);
        spSpelist
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSpeCode.setAdapter(spSpelist);
        spSpeCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                String spert = selected.name.trim();

                ((TransactionPoster) session).record.findField("SPECODE").setValue(spert);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        if (ctype == 0) {
            ((LinearLayout) findViewById(R.id.llSpeCode)).setVisibility(View.GONE);
        }

        List<String> paymentList = new ArrayList<String>();

        paymentList.add("İşlem Yapılamayacak");
        paymentList.add("Nakit");

        paymentList.add("Çek");
        paymentList.add("Senet");
        paymentList.add("Kredi Kartı");

        Spinner spOdemeTipi = (Spinner) findViewById(R.id.spOdemeTipi);

        ArrayAdapter<String> payTypesAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, paymentList);

        payTypesAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spOdemeTipi.setAdapter(payTypesAdapter);
        spOdemeTipi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The position is the payment type, following the list: İşlem Yapılamayacak,
                // Nakit, Çek, Senet, Kredi Kartı.
                cardType = Short.parseShort(String.valueOf(position));

                if (docClass.equals("INVOICE"))
                    ((TransactionPoster) session).record.findField("PAYMENTTYPE").setValue(cardType.intValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Restores the loaded PAYMENTTYPE in edit mode; new documents start at 0.
        spOdemeTipi.setSelection(cardType);

        if (!(docClass.equals("INVOICE") || docClass.equals("STFICHE")) || (status != 7
                && status != 8))
            ((LinearLayout) findViewById(R.id.llOdemeTipi)).setVisibility(View.GONE);
        else {
            ((LinearLayout) findViewById(R.id.llOdemeTipi)).setVisibility(View.VISIBLE);
        }

        ///Ticari grup
        List<IdNamePair> tradGrps = Arrays.asList(database.getTradingGroups());
        Spinner sptradGrp = (Spinner) findViewById(R.id.sptradGrp);
        ArrayAdapter<IdNamePair> tradGrpArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, tradGrps);
        // Drop down layout style - list view with radio button
        tradGrpArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        sptradGrp.setAdapter(tradGrpArrayAdapter);
        // Spinner click listener
        sptradGrp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The first reported selection is skipped, as described at rowIndex.
                rowIndex++;
                if (rowIndex > 1) {
                    IdNamePair selected = (IdNamePair) parent.getAdapter()
                            .getItem(position);
                    String tradingGrp = selected.name.trim();

                    ((TransactionPoster) session).record.findField("TRADINGGRP")
                            .setValue(tradingGrp);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        findViewById(R.id.llTicariIslemGrp).setVisibility(View.GONE);

        // && binds tighter than ||, so this holds for ORFICHE status 1, other classes with status
        // 7, and any class with status 8.
        if ((docClass.equals("ORFICHE") && status == 1)
                || (!docClass.equals("ORFICHE") && status == 7
                || status == 8)) {

            findViewById(R.id.llTicariIslemGrp).setVisibility(View.VISIBLE);

            if (changeMode) {
                String rCode = ((TransactionPoster) session).getRecord().findField("TRADINGGRP").getStringValue();
                for (int i = 0; i < tradGrpArrayAdapter.getCount(); i++)
                    if (tradGrpArrayAdapter.getItem(i).toString().equals(rCode)) {
                        sptradGrp.setSelection(i);
                        break;
                    }


            }
        }

        affectRiskCheck = (CheckBox) findViewById(R.id.cbRisk);

        affectRiskCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                    }
                });

        // With the risk check on, the box is forced checked, so AFFECTRISK is saved as 0.
        if (isEditable) {
            affectRiskCheck.setChecked(true);
            affectRiskCheck.setEnabled(false);
        }


        insteadOfDespCheck = (CheckBox) findViewById(R.id.cbIrsaliyeYerineGecer);

        insteadOfDespCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                    }
                });

        insteadOfDespCheck.setVisibility(View.GONE);
        // INVOICE status 7 or 8 shows the option, preset from the customer's INSTEADOFDESP.
        if (docClass.equals("INVOICE") && (status == 7
                || status == 8)) {
            Short replace = database.queryShort("CLCARD", "INSTEADOFDESP", "LOGICALREF=?", new String[]{String.valueOf(clientRef)});
            insteadOfDespCheck.setChecked(replace == 1);
            insteadOfDespCheck.setVisibility(View.VISIBLE);
        }

        setupViews();


        // Setting 25 containing "EVET" lets a scanned barcode raise the amount of a line with the
        // same item and unit (BarcodeEntryListener). Any exception leaves the flag false.
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("message_num1", 25);

            String value = database.getWorkInfoByMap(map);
            allowUpdateDocNumber = value.contains("EVET");
        } catch (Exception e) {
        }

        // Read only screens never write drafts.
        if (!readOnly)
            handler.postDelayed(autoSaveTask, 1000);

        // A draft named by the SerializeFileName extra is imported only when it resolves inside
        // the storage directory, and its file is deleted afterwards.
        String fileName = intent.getStringExtra("SerializeFileName");
        if (fileName != null && isInStorageDirectory(SerializeStorage.getInstance().directoryPath, fileName)) {
            importSerializedOrder(fileName);
            refresh();

            try {
                File localFile = new File(SerializeStorage.getInstance().directoryPath + "/" + fileName);

                localFile.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only when fileName resolves to a path strictly inside directoryPath: a.ser passes,
     * while ../a.ser and an empty name do not. An I/O error answers false.
     */
    private static boolean isInStorageDirectory(String directoryPath, String fileName) {
        try {
            // Canonical paths resolve . and .. so the prefix test sees the real location, and the
            // separator is appended so a sibling directory whose name starts the same way does not
            // pass.
            String base = new File(directoryPath + "/").getCanonicalPath();
            String target = new File(directoryPath + "/" + fileName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {


        super.onCreateContextMenu(menu, v, menuInfo);


        // Adds nothing until a row was tapped. Item lines are titled with the item name, all other
        // lines with İndirim.
        if (this.selectedLine != -1) {

            String title;

            Table table = StringUtils.getLines(this, ((TransactionPoster)session).record);
            Record rec = ((LineSet)table).getItem(this.selectedLine);

            if (rec.findField("LINETYPE").getValue().equals(0))
            {

                DbHelper db = this.database;
                String str1 = StringUtils.newBuilder("LOGICALREF=").append(rec.findField("STOCKREF").getValue()).toString();

                Objects.requireNonNull(db);
                Cursor cursor = null;
                try {

                    cursor = db.queryCursor("SELECT NAME FROM ITEMS WHERE " + str1);

                    title = null;

                    if (cursor.moveToFirst()) {

                        title = cursor.getString(0);
                    }

                } finally {

                    if (cursor != null)
                        cursor.close();
                }

            }
            else {
                title = "İndirim";
            }



            menu.setHeaderTitle(title);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Düzelt");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Sil");
            menu.add(Menu.NONE, v.getId(), Menu.NONE,
                    "Satır Açıklaması");


            // The variant choice is offered only for configurable item lines.
            if (
                    rec.findField("LINETYPE").getValue().equals(0) &&
                    Integer.valueOf(this.database.queryInt("ITEMS", "CANCONFIGURE", "LOGICALREF=?",
                            new String[]{String.valueOf(rec.findField("STOCKREF").getValue())})).equals(1)  ) {


                menu.add(Menu.NONE, v.getId(), Menu.NONE,
                        "Variant Seç");
            }

            LineSet orderLines2 = (LineSet) StringUtils.getLines(this, ((TransactionPoster)session).record);


            // Alternatives are offered when a type-1 line refers to this line.
            Record itemRecord = PrintHelper.findFirstInArray(orderLines2.items
                    , new Predicate()
                    {


                        @Override
                        public boolean test(Object object)
                        {

                            final Record item = (Record)object;

                            return item.findField("LINETYPE").getValue().equals(1)
                                    && item.findField("LOGICALREF").getValue()
                                    .equals(OrderEnterActivity.this.lineRef);
                        }
                    });



            if (itemRecord != null) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE,
                        "Alternatif Ürün Seç");
            }

        }
    }






    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops a pending autoSaveTask so it cannot run after the activity is gone.
        this.handler.removeCallbacks(this.autoSaveTask);
        if (this.dialog != null)
            this.dialog = null;

        LinearLayout ll = this.buttonBar;
        if (ll != null)
            ll.removeAllViews();

        ((TransactionPoster)session).clear();
        // session is static, so clearing it here also removes the document from any other instance
        // of this activity.
        session = null;

        MyApplication.connected = true;

        // The database and the Session are closed here, so nothing may use them afterwards.
        this.database.close();
        ((Session) this.cardStore).close();
        this.cardStore = null;

        if (this.excludedIds != null) {

            this.excludedIds.clear();
            this.excludedIds = null;
        }

        if (this.highlightedRefs != null) {

            this.highlightedRefs.clear();
            this.highlightedRefs = null;
        }

        // A destroy without a normal close returns to HomeActivity and ends the process, leaving
        // the draft file for a later import.
        if (!this.editable) {
            finish();
            PrintHelper.startActivityClearTop(this, HomeActivity.class);

            System.exit(0);
            return;
        }


        // After a normal close the draft named lastCode is deleted.
        SerializeStorage ss = SerializeStorage.getInstance();
        File file = new File(ss.directoryPath);
        if (file.isDirectory()) {


            try {

                File r = new File(SerializeStorage.getInstance().directoryPath + "/" + this.lastCode);
                r.delete();

            }catch (Exception e)
            {

            }
        }

    }

	/**
	 * Wires the currency tab: et27 and et28 recompute on Done, the report values are read only,
	 * the currency spinner loads rates, and the fields are filled from period defaults for a new
	 * document or from the record when editing.
	 */
	public void setupViews() {

		((EditText)findViewById(R.id.et27)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					updateCurrencyTotals();
					return false;
				}
				return false;
			}});
		((EditText)findViewById(R.id.et28)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					updateCurrencyTotals();

					return false;
				}
				return false;
			}});

		((EditText)findViewById(R.id.et30)).setEnabled(false);
		((EditText)findViewById(R.id.et29)).setEnabled(false);

		exchangeRates = new Measurements();
		exchangeRates.id = Integer.valueOf(0);
		exchangeRates.top = Double.valueOf(0.0D);
		exchangeRates.left = Double.valueOf(0.0D);
		exchangeRates.right = Double.valueOf(0.0D);
		exchangeRates.bottom = Double.valueOf(0.0D);

		((RadioButton)findViewById( R.id.rbgenel1 )).setChecked(false);
		((RadioButton)findViewById( R.id.rbgenel2 )).setChecked(true);
		((RadioButton)findViewById( R.id.rbgenel3 )).setChecked(false);

		((RadioButton)findViewById( R.id.rbline1 )).setChecked(true);
		((RadioButton)findViewById( R.id.rbline2 )).setChecked(false);
		((RadioButton)findViewById( R.id.rbline3 )).setChecked(false);

		((EditText)findViewById(R.id.et26)).setEnabled(false);
		// The period's report currency decides the edition: 160 or 53 keep GO, which locks the
		// report rate and some exchange options; any other value uses TIGER.
		Short reportCurrency = database.queryShort("L_CAPIPERIOD", "PERREPCURR", "NR=? AND FIRMNR=?", new String[] { String.valueOf(database.getFirmDnmNr()), String.valueOf(database.getFirmNr()) });
		Edition edition = Edition.GO;
		if(reportCurrency != 160 && reportCurrency != 53){edition = Edition.TIGER;}
		if(edition == Edition.GO){
			((EditText)findViewById(R.id.et27)).setEnabled(false);
			((EditText)findViewById(R.id.et30)).setEnabled(false);
			((RadioButton)findViewById( R.id.rbgenel1 )).setEnabled(false);
			((RadioButton)findViewById( R.id.rbline2 )).setEnabled(false);
			((RadioButton)findViewById( R.id.rbgenel2 )).setChecked(true);
			((EditText)findViewById(R.id.et29)).setEnabled(false);
		}
		autoSave = true;
		Spinner currencySpinner = (Spinner) findViewById(R.id.sp8);
		List<IdNamePair> lookupList = Arrays.asList(this.database.getLookupList(ReportFilter.Doviz, Integer.valueOf(HomeActivity.currentUser.userId)));
		ArrayAdapter<IdNamePair> adapter = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_spinner_item, lookupList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(adapter);
		currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// A currency choice stores endRef and, after the first choice, fetches its rate for
			// the document date into et28. The transaction rate fields are editable only for a
			// currency other than the local one, and the totals are then recomputed.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				Integer val = ((IdNamePair)parent.getAdapter().getItem(position)).id;
				endRef = val;

				if (!autoSave){
					try {
						((EditText)findViewById(R.id.et28)).setText(String.valueOf(database.getExchangeRate(endRef, new SimpleDateFormat("dd/MM/yyyy").parse(((TextView)findViewById(R.id.textTarih)).getText().toString().trim()))));
					} catch (ParseException e) {
						e.printStackTrace();
					}}
				autoSave = false;
				((EditText)findViewById(R.id.et28)).setEnabled(false);
				((EditText)findViewById(R.id.et29)).setEnabled(false);
				if(!Objects.equals(database.getPeriodLocalType(), endRef)){
					((EditText)findViewById(R.id.et28)).setEnabled(true);
					((EditText)findViewById(R.id.et29)).setEnabled(true);
				}

				updateCurrencyTotals();

			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// New document: report currency code, its rate for the document date or 1 when none,
		// report net 0, and the local currency preselected.
		if (changeMode == false){
			((EditText)findViewById(R.id.et26)).setText(database.getCurrencyCode(database.getPeriodRepCurrency()));
			Double exchangeRate;
			try {
				exchangeRate = database.getExchangeRate(database.getPeriodRepCurrency(), new SimpleDateFormat("dd/MM/yyyy").parse(((TextView)findViewById(R.id.textTarih)).getText().toString().trim()));
				if(exchangeRate != 0.0){
				} else { exchangeRate = 1.0;	}
				((EditText)findViewById(R.id.et27)).setText(String.valueOf(exchangeRate));
			} catch (ParseException e) { e.printStackTrace();}
			
			((EditText)findViewById(R.id.et30)).setText(String.valueOf(0.0));
			for (int k = 0; k < adapter.getCount(); k++)
				if (adapter.getItem(k).name.equals(database.getCurrencyCode(database.getPeriodLocalType()))) {
					currencySpinner.setSelection(k);
					return;
				}
			return;
		}
		// Edit mode restores rates, nets and currency from the record, looking up TRCURR 0 as TL.
		// GENEXCTYP 0 or 1 checks the first general option and LINEEXCTYP 0 the first line option.
		// Errors keep the defaults set above.
		try {
			((EditText)findViewById(R.id.et26)).setText(database.getCurrencyCode(database.getPeriodRepCurrency()));
			((EditText)findViewById(R.id.et27)).setText(String.valueOf(((TransactionPoster)session).record.findField("REPORTRATE").getDoubleValue()));
			((EditText)findViewById(R.id.et30)).setText(String.valueOf(((TransactionPoster)session).record.findField("REPORTNET").getDoubleValue()));
			for (int k = 0; k < adapter.getCount(); k++) {
				if (adapter.getItem(k).name.equals((((TransactionPoster)session).record.findField("TRCURR").getIntValue().equals(Integer.valueOf(0))) ? "TL" : database.getCurrencyCode(((TransactionPoster)session).record.findField("TRCURR").getIntValue()))) {
					currencySpinner.setSelection(k);

					break;
				} 
			}
			((EditText)findViewById(R.id.et28)).setText(String.valueOf(((TransactionPoster)session).record.findField("TRRATE").getDoubleValue()));
			((EditText)findViewById(R.id.et29)).setText(String.valueOf(((TransactionPoster)session).record.findField("TRNET").getDoubleValue()));
			if ((((TransactionPoster)session).record.findField("GENEXCTYP").getIntValue().equals(Integer.valueOf(1))) || (((TransactionPoster)session).record.findField("GENEXCTYP").getIntValue().equals(Integer.valueOf(0)))){
				((RadioButton)findViewById( R.id.rbgenel1 )).setChecked(true);
			}
			else if (((TransactionPoster)session).record.findField("GENEXCTYP").getIntValue().equals(Integer.valueOf(2))){
				((RadioButton)findViewById( R.id.rbgenel2 )).setChecked(true);
			}
			else if (((TransactionPoster)session).record.findField("GENEXCTYP").getIntValue().equals(Integer.valueOf(3))){
				((RadioButton)findViewById( R.id.rbgenel3 )).setChecked(true);
			}
			if (((TransactionPoster)session).record.findField("LINEEXCTYP").getIntValue().equals(Integer.valueOf(0))){
				((RadioButton)findViewById( R.id.rbline1 )).setChecked(true);
			}
			else if (((TransactionPoster)session).record.findField("LINEEXCTYP").getIntValue().equals(Integer.valueOf(1))){
				((RadioButton)findViewById( R.id.rbline2 )).setChecked(true);
			}
			else if (((TransactionPoster)session).record.findField("LINEEXCTYP").getIntValue().equals(Integer.valueOf(2))){
				((RadioButton)findViewById( R.id.rbline3 )).setChecked(true);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Decides a V1 campaign condition for one item. The text after the first '=' in the condition,
	 * quotes removed, is the expected value; the definition gives a column, a table (the part
	 * after its last underscore) and a WHERE clause in which P101 becomes the item code. It
	 * returns true only when the first row of that query equals the expected value.
	 */
	public final boolean matchesQueryValue(Integer conditionContent, String conditionSql, String sqlInfoContent) {

		// Extract value to match
		String valueToMatch = null;
		try {
			valueToMatch = conditionSql.split("=")[1].replace("\"", "");
		}catch (Exception e) {
			valueToMatch = null;
		}

		// Extract columnName, tableName and value fields
		String[] sqlInfoParts = sqlInfoContent.replace("_SQLINFO", "").replace("(", "").replace(")", "").replace("\"", "").split(",");
		String columnName = sqlInfoParts[0];
		String tableName = sqlInfoParts[1].substring(sqlInfoParts[1].lastIndexOf('_') + 1);
		String value = "";
		// Without P101 in the third part, value stays empty, no query runs and the result is
		// false.
		if (sqlInfoParts[2].contains("P101")) {
			String itemCode = database.queryString("ITEMS", "CODE", "LOGICALREF=?", new String[] {String.valueOf(conditionContent)});
			value = sqlInfoParts[2].replace("P101", itemCode).replace("+", "");
		}
		
		// Find actual value
		String queryResult = null;
		try {
			if (!columnName.isEmpty() && !tableName.isEmpty() && !value.isEmpty()) {
				Cursor cursor = this.database.queryCursor("SELECT " + columnName + " FROM " + tableName + " WHERE " + value);
				if (cursor.moveToFirst()) {
					queryResult = cursor.getString(cursor.getColumnIndex(columnName));
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
		return valueToMatch != null && valueToMatch.equals(queryResult);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem i = menu.findItem(R.id.docSave);
		if (this.readOnly)
			i.setVisible(false);
		// The order service entry is only offered for order fiches when the service mode is set
		i = menu.findItem(R.id.orderService);
		// docClass and the service mode (the release number in BS_TERMINAL_VER) must be set before
		// the menu is prepared, or this check throws.
		if (!docClass.equals("ORFICHE") || database.getTerminalVersion().release.intValue() == 0)
			i.setVisible(false);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Lines added by the item or line entry screens appear when the activity restarts.
		this.refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without an active session, go back to the home screen
		if (HomeActivity.currentUser.code == null) {
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
			return;
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Campaign, condition and discount actions do nothing in read only mode.
            case R.id.orderCampain:
                if (readOnly) {
                    return true;
                }
                applyCampaigns();

                return true;
            case R.id.orderCampainDeleted:
                if (readOnly) {
                    return true;
                }
                resetCampaignLines();
                refresh();

                return true;
            case R.id.orderCondition:
                if (readOnly) {
                    return true;
                }
                applyConditions();

                return true;
            case R.id.orderDefDiscount:
                if (readOnly) {
                    return true;
                }
                if (database.hasUserRight(HomeActivity.currentUser.code, 34, 0)) {
                    // The discount dialog reports back through accept, which adds the chosen
                    // lines.
                    new DiscountDialogBuilder(this, this).showDiscountDialog("GENELE");

                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }

                return true;
            case R.id.orderChDiscount:
                if (readOnly) {
                    return true;
                }
                if (database.hasUserRight(HomeActivity.currentUser.code, 34, 0)) {
                    List<PriceRecord> dl = new ArrayList<>();
                    // The customer's discount rate where DISCTYPE is 0. General discount lines
                    // with exactly that percentage are removed first, so repeating the action
                    // leaves one such line.
                    Double tlp = database.queryDoubleValue("CLCARD", "DISCRATE", "DISCTYPE=0 AND LOGICALREF=?", new String[]{String.valueOf(clientRef)});
                    if (tlp > 0) {
                        // drop existing general discount lines with the customer's rate before re-adding it
                        Record[] lineItems = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                        for (Record q : PrintHelper.filterArray(lineItems, new Predicate<Record>() {
                            @Override
                            public boolean test(Record obj) {
                                Record line = obj;
                                return line.findField("LINETYPE").getIntValue().equals(2) && line.findField("GLOBTRANS").getIntValue().equals(1) && line.findField("DISCPER").getDoubleValue().equals(tlp);
                            }

                        })) {
                            ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).removeItem(q);
                        }
                        dl.add(new PriceRecord("Gnl.\u0130ndirim", tlp, 'E', 0.0));

                        addDiscountLines(dl);
                    }
                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }
                return true;
            case R.id.orderFreeDiscount:
                if (readOnly) {
                    return true;
                }
                if (database.hasUserRight(HomeActivity.currentUser.code, 44, 0)) {
                    new DiscountDialogBuilder(this, this).showInstallmentDialog();


                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }


                return true;
            case R.id.orderNetDiscount:
                if (!database.hasUserRight(HomeActivity.currentUser.code, 51, 0)) {
                    PrintHelper.showToast(this, "Yetkiniz Bulunmamaktadır. !!!");
                    return true;
                }
                if (readOnly) {
                    return true;
                }
                if (getGlobalDiscountRef() == 0) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Net İndirim");

                    final EditText input = new EditText(this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    alert.setView(input);
                    alert.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // val is the net discount amount and nettot the shown net total. The
                            // rate is val / nettot times 100 rounded to five places, so 50 off 400
                            // gives 12.5. The discount must be positive and below the total,
                            // otherwise nothing is added.
                            Double val = 0.0, nettot = 0.0;
                            try {
                                val = Double.parseDouble(input.getText().toString().trim());
                            } catch (Exception e) {
                            }
                            try {
                                TextView ET2 = (TextView) findViewById(R.id.etNet);
                                nettot = Double.parseDouble(ET2.getText().toString());
                            } catch (Exception e) {
                            }
                            if (val > 0 && nettot > 0) {
                                List<PriceRecord> dl = new ArrayList<>();
                                Double nRate = PrintHelper.roundToPlaces((val / nettot) * 100, 5);

                                if (nRate > 0 && val < nettot) {
                                    dl.add(new PriceRecord("Gnl.İndirim", nRate, 'N', val));
                                    addDiscountLines(dl);

                                }

                            }
                        }
                    });
                    alert.setNegativeButton("Vazgeç", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alert.create().show();
                } else {
                    PrintHelper.showToast(this, "Genele'e indirim uygulanmış !.. ");
                }

                return true;

            case R.id.orderService:
                showAddServiceDialog();
                return true;

            case R.id.orderControlTransfer:
                // Status 1 searches order lines with TRCODE 2 and status 8 those with TRCODE 1.
                int prms = 0;
                String deger = "";
                if ((docClass.contains("STFICHE") || docClass.contains("INVOICE")) && status == 1) {
                    prms = 1;
                    deger = "2";
                }
                if ((docClass.contains("STFICHE") || docClass.contains("INVOICE")) && status == 8) {
                    prms = 1;
                    deger = "1";
                }
                if (prms == 0) {
                    PrintHelper.showToast(this, "Belge Türü uygun değil !!!, Alış veya Satış İrsaliyesi olmalı");
                    return true;
                }
                if ((docClass.contains("STFICHE") || docClass.contains("INVOICE")) && (status == 1 || status == 8)) {
                    setDocumentNumber(deger);
                }

                return true;

            case R.id.docSave:
                // Hidden while this handler runs and shown again at its end; asynchronous checks
                // may still be running then.
                findViewById(R.id.docSave).setVisibility(View.INVISIBLE);
                // All check flags start false and enabled true; each check below either sets its
                // flag at once when it does not apply, or starts a task that sets it.
                flagS = false;
                flagT = false;
                flagU = false;
                enabled = true;
                confirmed = false;
                hasChanges = true;
                boolean control = false;
                if (((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems().length == 0) {
                    PrintHelper.showToast(this, "Kayıt girilmemiş!");
                    control = true;
                }
                // Serial and lot checks apply only to dispatch and invoice documents.
                if (control == false && !docClass.equals("ORFICHE")) {
                    boolean kont = false, kont2 = false;

                    if (excludedIds != null)
                        excludedIds.clear();
                    Record[] transrecords = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                    for (Record q : PrintHelper.filterArray(transrecords, new Predicate<Record>() {
                        @Override
                        public boolean test(Record obj) {
                            Record line = obj;
                            return line.findField("LINETYPE").getIntValue().equals(0)
                                    || line.findField("LINETYPE").getIntValue().equals(5);

                        }

                    })) {
                        // Tracked items (TRACKTYPE 1 or 2) need SLTRANS records, linked to the
                        // line by STTRANSREF, whose amounts add up exactly to the line's AMOUNT.
                        Short trtype = database.queryShort("ITEMS", "TRACKTYPE", "LOGICALREF=?", new String[]{String.valueOf(q.findField("STOCKREF").getValue())});
                        // serial/lot tracked items must have their amounts fully assigned
                        if (trtype == 1 || trtype == 2) {
                            double toplam = 0;
                            int invenno = 0;
                            Record[] slrecords = ((LineSet) q.findField("SLTRANS").getChildren()).getItems();
                            for (Record slrecord : PrintHelper.filterArray(slrecords, new Predicate<Record>() {
                                @Override
                                public boolean test(Record obj) {
                                    Integer ref = obj.findField("STTRANSREF").getIntValue();
                                    return q.findField("LOGICALREF").getIntValue().equals(ref);
                                }

                            })) {

                                toplam += slrecord.findField("AMOUNT").getDoubleValue();
                                // invenno is the warehouse of the last linked record, and a line
                                // without records keeps 0. It is compared with SOURCEINDEX as it
                                // stands before this handler rewrites SOURCEINDEX from the
                                // warehouse spinner below.
                                invenno = slrecord.findField("INVENNO").getIntValue();


                            }
                            if (toplam != q.findField("AMOUNT").getDoubleValue()) {
                                if (excludedIds == null)
                                    excludedIds = new ArrayList<Integer>();
                                excludedIds.add(q.findField("STOCKREF").getIntValue());
                                control = true;
                                kont = true;
                            }
                            if (invenno != ((TransactionPoster) session).getRecord().findField("SOURCEINDEX").getIntValue()) {
                                control = true;
                                kont2 = true;
                            }
                        }
                    }
                    if (control == true) {
                        if (kont == true) {
                            PrintHelper.showToast(this, "Seri/Lot ilişkilendirilmemiş satırlar var !");
                        }
                        if (kont2 == true) {
                            PrintHelper.showToast(this, "Seri/Lot Ambarıyla != Belge Ambarı  farklı !");
                        }
                        // The redraw paints the stock references in excludedIds.
                        refresh();
                    }

                }
                ContentValues workValues;
                // A new document's number is written back to the work info entry refreshCodeField
                // read, so the next document continues from it.
                if (!changeMode) {
                    workValues = new ContentValues();
                    workValues.put(database.getWorkValueColumn(), amountEdit.getText().toString().trim());
                    HashMap msgNums = database.getMessageNumbers(docClass, status);
                    try {
                        database.updateRows("BS_TERMINAL_WORKINFO", workValues, "MESSAGE_NUM=?", new String[]{String.valueOf(PrintHelper.toIntOrZero(msgNums.get("message_num1")))});
                    } catch (Exception e) {

                    }
                }
                ((TransactionPoster) session).getRecord().findField("DOCODE").setValue(amountEdit.getText().toString().trim());
                ((TransactionPoster) session).getRecord().findField("GENEXP1").setValue(codeInput.getText().toString().trim());
                ((TransactionPoster) session).getRecord().findField("GENEXP2").setValue(barcodeField.getText().toString().trim());
                ((TransactionPoster) session).getRecord().findField("GENEXP3").setValue(dateFilterField.getText().toString().trim());
                ((TransactionPoster) session).getRecord().findField("GENEXP4").setValue(description4.getText().toString().trim());

                ((TransactionPoster) session).getRecord().findField("RECVREF").setValue(amountRef);
                ((TransactionPoster) session).getRecord().findField("SHIPINFOREF").setValue(customerRef);
                if (docClass.equals("ORFICHE")) {
                    ((TransactionPoster) session).getRecord().findField("WITHPAYTRANS").setValue(paidCheckBox.isChecked() ? 1 : 0);
                }
                if (docClass.equals("INVOICE")) {
                    ((TransactionPoster) session).getRecord().findField("AFFECTRISK").setValue(!affectRiskCheck.isChecked() ? 1 : 0);
                }
                if (docClass.equals("INVOICE")) {
                    ((TransactionPoster) session).getRecord().findField("INSTEADOFDESP").setValue(insteadOfDespCheck.isChecked() ? 1 : 0);
                }
                if ((docClass.equals("INVOICE") || docClass.equals("STFICHE")) && (status == 7 || status == 8)) {
                    ((TransactionPoster) session).getRecord().findField("SHPAGNCOD").setValue(carrierName == null ? "" : carrierName);
                }
                // Recalculates totals before NETTOTAL is checked below.
                this.updateTotalsDisplay();

                Short ART_PLUS = 0;
                Short ART_NE = 0;
                // General options give GENEXCTYP 1, 2 or 3 and line options LINEEXCTYP 0, 1 or 2,
                // by the radio checked.
                if (((RadioButton) this.findViewById(R.id.rbgenel1)).isChecked())
                    ART_PLUS = (short) 1;
                else if (((RadioButton) this.findViewById(R.id.rbgenel2)).isChecked())
                    ART_PLUS = (short) 2;
                else if (((RadioButton) this.findViewById(R.id.rbgenel3)).isChecked())
                    ART_PLUS = (short) 3;

                if (((RadioButton) this.findViewById(R.id.rbline1)).isChecked())
                    ART_NE = (short) 0;
                else if (((RadioButton) this.findViewById(R.id.rbline2)).isChecked())
                    ART_NE = (short) 1;
                else if (((RadioButton) this.findViewById(R.id.rbline3)).isChecked())
                    ART_NE = (short) 2;

                ((TransactionPoster) session).getRecord().findField("REPORTRATE").setValue(PrintHelper.roundToPlaces(exchangeRates.right, 2));
                ((TransactionPoster) session).getRecord().findField("REPORTNET").setValue(PrintHelper.roundToPlaces(exchangeRates.bottom, 2));
                ((TransactionPoster) session).getRecord().findField("TRCURR").setValue(exchangeRates.id);
                ((TransactionPoster) session).getRecord().findField("TRRATE").setValue(PrintHelper.roundToPlaces(exchangeRates.left, 2));
                ((TransactionPoster) session).getRecord().findField("TRNET").setValue(PrintHelper.roundToPlaces(exchangeRates.top, 2));

                ((TransactionPoster) session).getRecord().findField("GENEXCTYP").setValue(ART_PLUS);
                ((TransactionPoster) session).getRecord().findField("LINEEXCTYP").setValue(ART_NE);

                // exchangeRates holds what updateCurrencyTotals last computed, on opening the
                // currency tab, changing the currency or finishing a rate; it is not recomputed
                // here. Every line gets the header's currency and rates.
                Record[] lines = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                for (Record a : lines) {
                    a.findField("TRCURR").setValue(exchangeRates.id);
                    a.findField("TRRATE").setValue(PrintHelper.roundToPlaces(exchangeRates.left, 2));
                    a.findField("REPORTRATE").setValue(PrintHelper.roundToPlaces(exchangeRates.right, 2));
                }


                JSONObject joo;
                try {
                    // The selected warehouse's NR, cost group and division fill the header and
                    // every line; for status 25 the destination warehouse fills the DEST fields
                    // the same way. Any error keeps the previous values.
                    joo = database.getWarehouseJson(warehouseRef);
                    ((TransactionPoster) session).getRecord().findField("SOURCEINDEX").setValue((Integer) joo.get("NR"));
                    ((TransactionPoster) session).getRecord().findField("SOURCECOSTGRP").setValue((Integer) joo.get("COSTGRP"));
                    ((TransactionPoster) session).getRecord().findField("BRANCH").setValue((Integer) joo.get("DIVISNR"));

                    Record[] sees = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                    for (Record a : sees) {
                        a.findField("SOURCEINDEX").setValue((Integer) joo.get("NR"));
                        a.findField("SOURCECOSTGRP").setValue((Integer) joo.get("COSTGRP"));
                    }

                    if (status == 25) {
                        joo = database.getWarehouseJson(countValue);
                        ((TransactionPoster) session).getRecord().findField("DESTINDEX").setValue((Integer) joo.get("NR"));
                        ((TransactionPoster) session).getRecord().findField("DESTCOSTGRP").setValue((Integer) joo.get("COSTGRP"));
                        ((TransactionPoster) session).getRecord().findField("COMPBRANCH").setValue((Integer) joo.get("DIVISNR"));

                        sees = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                        for (Record a : sees) {
                            a.findField("DESTINDEX").setValue((Integer) joo.get("NR"));
                            a.findField("DESTCOSTGRP").setValue((Integer) joo.get("COSTGRP"));
                        }
                    }

                } catch (Exception e) {
                }


                // Same precedence as in onCreate: ORFICHE status 1, other classes with status 7,
                // or any status 8. A trading group with GATTRIB 1 sets VAT 0 on every line and
                // totals are recalculated.
                if ((docClass.equals("ORFICHE") && status == 1) ||
                        (!docClass.equals("ORFICHE") && status == 7)
                        || status == 8
                        ) { // VAT-exempt trading group: zero the VAT of every line
                    String TRADEGRP = ((TransactionPoster) session).getRecord().findField("TRADINGGRP").getStringValue();
                    Integer VATEXEMPT = database.queryInt("L_TRADGRP", "GATTRIB", "GCODE=?", new String[]{TRADEGRP});
                    if (VATEXEMPT == 1) {
                        lines = ((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items;
                        for (Record a : lines) {
                            a.findField("VAT").setValue(0.0);
                        }
                        updateTotalsDisplay();
                    }
                }

                // Work info 77 EVET applies sales conditions on every save attempt.
                if (database.getWorkInfoText(77).toUpperCase().contains("EVET"))
                    applyConditions();

                if ((docClass.equals("INVOICE") || docClass.equals("STFICHE")) && (status == 7 || status == 8) ||
                        (docClass.equals("ORFICHE") && status == 1)) {

                    // E-document fields: PROFILEID from the invoice kind for INVOICE and STFICHE
                    // status 7 or 8, EINVOICE from calcMode, and for STFICHE EDESPATCH 1 when work
                    // info 85 is EVET.
                    if ((docClass.equals("INVOICE") || docClass.equals("STFICHE")) && (status == 7 || status == 8)) {
                        ((TransactionPoster) session).getRecord().findField("PROFILEID").setValue(eInvoiceInfo.kind.getCode());
                    }
                    ((TransactionPoster) session).getRecord().findField("EINVOICE").setValue(eInvoiceInfo.calcMode.getCode());

                    if (docClass.equals("STFICHE") && (status == 7 || status == 8)) {
                        boolean esubeStatus = database.getWorkInfoText(85).toUpperCase().contains("EVET");
                        ((TransactionPoster) session).getRecord().findField("EDESPATCH").setValue(esubeStatus ? 1 : 0);
                    }
                }

                // The shown date is parsed in the ReportMenu.Language.tr format and must lie
                // inside the fiscal period.
                if (database.isOutOfPeriod(DbHelper.parseDate(totalView.getText().toString(), ReportMenu.Language.tr))) {
                    PrintHelper.showToast(this, "Belge Tarhi Mali Dönem dışında!");
                    control = true;
                }

                double netTotal = ((TransactionPoster) session).getRecord().findField("NETTOTAL").getDoubleValue();
                if (netTotal < 0) {
                    PrintHelper.showToast(this, "Belge Toplamı negatif olamaz!");
                    control = true;
                }

                // warehouseRef 0 means no warehouse was available to select.
                if (!control && warehouseRef == 0) {
                    PrintHelper.showToast(this, "Ambar seçimi yapılmamış, ambar yetkileri kontrol ediniz!");
                    control = true;

                }

                if (!control) {
                    // Work info 67 limits the number of lines, discount lines included, so 20 with
                    // 21 lines blocks. A value that is not a whole number gives 0 and no limit.
                    String o067 = database.getWorkInfoValue(67);
                    if (o067.length() != 0) {
                        Integer o67num = 0;
                        try {
                            o67num = Integer.parseInt(o067);
                        } catch (Exception e) {

                        }
                        if (o67num > 0) {
                            Record[] ic = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                            if (Integer.valueOf(ic.length) > o67num) {
                                PrintHelper.showToast(this, "İzin verilen satır sayısı aşılmış !.. Satır sayısı:[ " + String.valueOf(o67num) + " ] olmalı");
                                control = true;
                            }
                        }
                    }
                }

                // Work info 52 holds an approval date; documents dated before it are rejected, and
                // an empty value skips the check.
                String totprms = database.queryString("BS_TERMINAL_WORKINFO", database.getWorkValueColumn(), "MESSAGE_NUM=?", new String[]{"52"}).trim();
                if (totprms.length() > 0 && (DbHelper.parseDate(totalView.getText().toString(), ReportMenu.Language.tr).getTime() < DbHelper.parseDate(totprms + " 00:00:00", ReportMenu.Language.def).getTime())) {
                    PrintHelper.showToast(this, "Onay Tarihinden Öncesine Kayıt Giremezsiniz !!");
                    control = true;
                }

                // For the listed classes and statuses, every configurable item line needs a
                // VARIANTREF.
                if (!control && (((docClass.contains("INVOICE") || docClass.contains("STFICHE")) && (status == 6 || status == 7 || status == 8 || status == 61))
                        || (docClass.contains("ORFICHE") && status == 1))) {
                    Record[] vrtk = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                    for (Record a : PrintHelper.filterArray(vrtk, new Predicate<Record>() {
                        @Override
                        public boolean test(Record obj) {
                            Record tq = obj;
                            return tq.findField("LINETYPE").getIntValue().equals(0);
                        }

                    })) {
                        Integer vrtkt = database.queryInt("ITEMS", "CANCONFIGURE", "LOGICALREF=?", new String[]{String.valueOf(a.findField("STOCKREF").getValue())});
                        if (vrtkt.equals(1)) {
                            if (a.findField("VARIANTREF").getIntValue().equals(0)) {
                                control = true;
                            }
                        }
                    }
                    if (control == true) {
                        PrintHelper.showToast(this, "Variantı olmayan satırlar var!");
                    }
                }

                Boolean isw = database.isWithinWorkHours();
                if (!control && !isw) {
                    PrintHelper.showToast(this, "Mesai saatleri dışında işlem yapılamaz!");
                    control = true;
                }

                // Work info 87 EVET requires the document date to match the date held by
                // MyApplication.settings; when that is not enabled the save is refused.
                if (!control && database.getWorkInfoText(87).toUpperCase().contains("EVET")) {
                    if (MyApplication.settings.isEnabled()) {
                        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
                        String sdate = dfDate.format(MyApplication.settings.getDate());
                        String tdate = ((TransactionPoster) session).getRecord().findField("DATE_").getStringValue();
                        if (!sdate.contains(tdate)) {
                            control = true;
                            PrintHelper.showToast(this, "Farklı tarihe işlem yapılamaz!");
                        }
                    } else {
                        control = true;
                        PrintHelper.showToast(this, "Cihaz Off-line, tarih kontrolü yapılamadı!");
                    }
                }

                if (!control && (status == 7 || status == 8)) {


                    // Work info 59, when numeric and not 0, is the minimum net total for status 7
                    // or 8.
                    String s_59 = database.getWorkInfoText(59);
                    if (!s_59.isEmpty()) {
                        if (PrintHelper.isNumeric(s_59)) {
                            Double fs = Double.valueOf(s_59);
                            if (fs != 0) {
                                if (netTotal < fs) {
                                    PrintHelper.showToast(this, "Minimum Satış Tutarı Altında Satış Yapamazsınız.");
                                    control = true;
                                }

                            }
                        }
                    }

                }

                if (!control && (docClass.equals("INVOICE") || docClass.equals("STFICHE")) && (status == 7 || status == 8)) {
                    // STFICHE with setting 85 needs a carrier; INVOICE with setting 70 or 71 needs
                    // a carrier unless insteadOfDespCheck is checked.
                    boolean esubeStatus = database.getWorkInfoText(71).toUpperCase().contains("EVET");
                    boolean inv = database.getWorkInfoText(70).toUpperCase().contains("EVET");
                    boolean despatchStatus = database.getWorkInfoText(85).toUpperCase().contains("EVET");

                    if (docClass.equals("STFICHE") && despatchStatus == true) {
                        if (carrierName == null || carrierName.isEmpty()) {
                            control = true;
                            PrintHelper.showToast(this, "Taşıyıcı kodu girmelisiniz!");
                        }
                    }

                    if (docClass.equals("INVOICE") && (esubeStatus == true || inv == true) && (!insteadOfDespCheck.isChecked())) {
                        if (carrierName == null || carrierName.isEmpty()) {
                            control = true;
                            PrintHelper.showToast(this, "Taşıyıcı kodu veya İrsaliye Yerine Geçer girmelisiniz!");
                        }
                    }
                }

                // Set true again after the earlier checks; only the unplaced document check and
                // the stock differences dialog clear it below.
                enabled = true;
                final Record[] linesx = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                // A line with ORDFICHEREF other than 0 is linked to an order. For the qualifying
                // statuses such a line clears enabled and starts checkUnplacedDocuments; with no
                // such line there is nothing for that check to wait on, so flagU is set.
                Record badOrder = PrintHelper.findFirstInArray(linesx, new Predicate() {

                    @Override
                    public boolean test(Object obj) {
                        Integer REFERENCE = ((Record) obj).findField("ORDFICHEREF").getIntValue();
                        return REFERENCE != 0;

                    }

                });
                if (!control && (docClass.contains("STFICHE") || docClass.contains("INVOICE")) && (status == 1 || status == 8)) {
                    if (badOrder != null) {
                        enabled = false;
                        checkUnplacedDocuments();
                    }
                }
                if (badOrder == null) flagU = true;

                // The overdue check applies to these classes and statuses and runs only when no
                // problem was found; other documents count as confirmed at once.
                if ((docClass.contains("INVOICE") || docClass.contains("STFICHE")) && (status == 6 || status == 7 || status == 8) || (docClass.contains("ORFICHE") && status == 1)) {
                    if (!control) {
                        if (itemDefaults.getDays() != 0) {
                            clearPending = true;
                        }
                        // clearEntry's callback sets confirmed and calls saveDocument when nothing
                        // is overdue.
                        if (clearPending) {
                            clearEntry();
                        }
                    }
                } else {
                    confirmed = true;
                }

                String t59 = "";
                boolean kontorder = false;
                // For ORFICHE status 1, work info 58 EVET also brings in the negative stock check.
                if (docClass.contains("ORFICHE") && status == 1) {
                    t59 = database.queryString("BS_TERMINAL_WORKINFO", database.getWorkValueColumn(), "MESSAGE_NUM=?", new String[]{"58"}).trim();
                    if (t59 != null) {
                        if (t59.length() > 0) {
                            if (t59.toUpperCase().contains("EVET")) {
                                kontorder = true;
                            }
                        }
                    }
                }

                // Where the stock check applies it runs only with allowLineEdit on, and
                // saveDocument then waits for flagT; documents it does not apply to get flagT at
                // once.
                if (status == 6 || status == 7 || status == 8 || status == 25 || kontorder == true) {
                    if (!control && allowLineEdit) {
                        checkNegativeStock();
                    }
                } else {
                    flagT = true;
                }

                // Account risk follows the same pattern with isEditable and flagS.
                if (status == 7 || status == 8 || (docClass.contains("ORFICHE") && status == 1)) {
                    if (!control && isEditable) {
                        checkAccountRisk();
                    }
                } else {
                    flagS = true;
                }

                // Status 7 or 8 may run the stock difference dialog; everything else gets flagU at
                // once.
                if (status == 7 || status == 8) {
                    if (!control) {
                        if (database.getWorkInfoText(91).toUpperCase().contains("EVET")) {
                            allowItemEdit = true;
                        }
                        if (allowItemEdit) {
                            showStockDifferences();
                        }
                    }
                } else {
                    flagU = true;
                }
                // Tries the save now; it goes through only when no asynchronous check is pending,
                // otherwise the last passing check saves.
                if (!control) {
                    saveDocument();
                }
                findViewById(R.id.docSave).setVisibility(View.VISIBLE);
                return true;


        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
