package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.PrintHelper;
import app.data.AppSettings;
import app.data.IdNamePair;
import app.data.Predicate;
import app.data.PriceRecord;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.SessionData;
import app.erp.records.Table;
import app.erp.records.TransactionPoster;
import app.ui.BarcodeEntryListener;
import app.ui.ButtonEnterKeyListener;
import app.ui.DbHelper;
import app.ui.DialogDismissListener2;
import app.ui.DirectAddCheckListener;
import app.ui.OrderEnterDismissAltListener;
import app.ui.OrderEnterDismissListener;
import app.ui.OrderEnterKeyMatcher;
import app.ui.OrderListener;
import app.ui.OrderNoOpClickListener;
import app.ui.OrderPlaceholderClickListener;
import app.ui.PostMode;
import app.ui.QrCheckListener;
import app.ui.QueryTask;
import app.pos.core.ScannerButtonListener;
import app.ui.StockRefListener;
import app.ui.VariantRefListener;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEnterActivity extends Activity implements View.OnClickListener, OrderListener {
    public String code;
    public DbHelper db;
    public int warehouseRef;
    public int clientRef;
    public boolean changeMode;
    public int lineRef;
    public boolean readOnly;
    public static SessionData session;
    public boolean editable;
    public int mode;
    public Integer amountRef;
    public String docClass;
    public AlertDialog dialog;
    public Integer cachedId;
    public boolean isEditable;
    public boolean hasChanges;
    public boolean flagS;
    public boolean flagT;
    public boolean flagU;
    public boolean enabled;
    public boolean confirmed;
    public TextView totalView;
    public Short status;
    public Short cardType;
    public int exchangeMode;
    public int countValue;
    public boolean allowLineEdit;
    public boolean allowItemEdit;
    public boolean allowConfirmEdit;
    public LinearLayout buttonBar;
    public CheckBox affectRiskCheck;
    public int itemCount;
    public int selectedLine;
    public DocumentInfo eInvoiceInfo;

    /**
     * Saves only when the activity is enabled and every check that is switched on has passed.
     * After a save that yields a LOGICALREF other than 0 or -1, it records the transfer status and
     * closes the activity. It may then open the print, label and payment screens. Any other
     * LOGICALREF shows the poster's message as an error.
     */
    public final void saveDocument(){
        // Every enabled check must have passed before the document is saved
        boolean savePossible = false;

        // The base condition depends on isEditable: when it is set, flagS must also be set, and
        // when it is clear the base passes. Each later block can only clear savePossible and never
        // sets it back.
        if(isEditable) {
            if (flagS) {
                savePossible = true;
            }
        }
        else {
            savePossible= true;
        }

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

        if(allowConfirmEdit){
            if(!confirmed){
                savePossible=false;
            }
        }

        if (enabled) {
            if (!savePossible) {
                return;
            }
        }
        else {
            return;
        }

        ((TransactionPoster) session).save();
        // The key is read after save(), so it reflects the stored document.
        Integer idn = ((TransactionPoster) session).tables.findField("LOGICALREF").getIntValue();
        if (idn != -1 && idn != 0){
            // The status value is 0 under automatic post mode and -1 otherwise.
            db.saveTransferStatus(idn, docClass, db.getPriceMode() == PostMode.automatic? 0: -1);

            if (db.getPriceMode() == PostMode.automatic) {
                if(docClass.equals("INVOICE")) {
                    // A fiche number is assigned only for automatic-mode INVOICE documents with
                    // status 7 or 8. eInvoiceInfo must be set in that case.
                    if (status == 7 || status == 8) {
                        db.saveFicheNumber(eInvoiceInfo.calcMode, idn);
                    }
                }
            }

            editable = true;
            // finish() only schedules closing, so the startActivity calls below still launch from
            // this activity.
            finish();

            String str = db.getWorkInfoText(55);
            // Printing runs only when setting 55 is exactly "EVET". An empty value or any other
            // value skips it.
            if (str.length() > 0) {
                if (str.equals("EVET")) {
                    // The ORFICHE test applies only to status 1; the other listed statuses print
                    // for any document class. cardType == 0 applies to the whole group. status and
                    // cardType are Short, so a null value throws NullPointerException when unboxed
                    // here.
                    if (((docClass.contains("ORFICHE") && status == 1) || status == 2 || status == 3 || status == 6
                            || status == 7 || status == 8 || status == 25 || status == 64) && cardType == 0) {
                        PrintHelper.openPrintActivity(this, docClass, idn, 0, (short) 0, null);
                    }
                }
            }

            String str4 = db.getWorkInfoText(89);
            // Setting 89 set to "EVET" opens the label screen, but only for STFICHE documents with
            // status 13.
            if (str4.length() > 0) {
                if (str4.equals("EVET")) {
                    if (docClass.contains("STFICHE") && status == 13) {
                        Intent LabelIntent = new Intent(getApplicationContext(), LabelActivity.class);
                        LabelIntent.putExtra("ficheId", idn);//Belge Id
                        startActivity(LabelIntent);
                    }
                }
            }
            // The payment follow-up runs only outside change mode, after changes, and with a net
            // amount other than zero.
            if (!changeMode) {
                // etNet must hold numeric text. parseDouble throws NumberFormatException on an
                // empty or non-numeric value.
                Double netAmountVlc = Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString());
                if (changeMode == false) {
                    if (hasChanges) {
                        if (netAmountVlc != 0.0) {
                            Integer trNumber = 0;
                            Integer pageType = 0;
                            String tableName = null;
                            Intent intent = null;
                            // cardType 1 gives the cash screen with TRCODE 1 and right 19.
                            // cardType 2 and 3 give CSROLL with TRCODE 1 or 2 and right 20.
                            // cardType 4 gives CLFICHE with TRCODE 70 and right 18. Any other
                            // value, including 0, leaves tableName null, so no follow-up screen
                            // opens.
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
                                // The user must hold the right matching trNumber; otherwise a
                                // toast is shown and no screen opens.
                                if (db.hasRight(HomeActivity.currentUser.userRef, trNumber, 0)) {
                                    JSONObject json = null;
                                    try {
                                        json = new JSONObject();
                                        json.put("TRCODE", pageType);
                                        json.put("CLIENTREF", clientRef);
                                        json.put("SALESMANREF", HomeActivity.currentUser.salesmanRef);
                                        if (tableName.equals("KSLINES")) {
                                            // Key group 44 is used for KSLINES and CLFICHE, and
                                            // group 30 for CSROLL. Single quotes are stripped from
                                            // the key list.
                                            json.put("CYPHCODE", db.getAccessKeys(44, HomeActivity.currentUser.userNr).replace("'", ""));
                                        }
                                        if (tableName.equals("CLFICHE")) {
                                            json.put("CYPHCODE", db.getAccessKeys(44, HomeActivity.currentUser.userNr).replace("'", ""));
                                        }
                                        if (tableName.equals("CSROLL")) {
                                            json.put("CYPHCODE", db.getAccessKeys(30, HomeActivity.currentUser.userNr).toString().replace("'", ""));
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
                                        // The payment screen receives the net amount as a Double,
                                        // the saved LOGICALREF as callId, and the document class
                                        // as callTableName.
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
     * obj must be an ArrayList of PriceRecord. Each record becomes a global discount line
     * (GLOBTRANS 1, LINETYPE 2). The fields are written through the last item, so this relies on
     * insertItem appending at the end.
     */
    public void addDiscountLines(Object obj) {
        ArrayList priceRecord = (ArrayList) obj;
        if (priceRecord.size() > 0) {
            for (int i = 0; i < priceRecord.size(); i++) {
                try {
                    Integer calcType = 0;
                    Integer stockRef = 0;
                    // Code 'T' uses CALCTYPE 2 and looks up the discount card by name. If no card
                    // is found, STOCKREF stays 0. Other codes keep CALCTYPE 0 and STOCKREF 0.
                    if (((PriceRecord) priceRecord.get(i)).code == 'T') {
                        calcType = 2;
                        // The card name is quoted with wrapInQuotes before being placed in the
                        // SQL.
                        Cursor cursor = db.queryCursor("SELECT LOGICALREF FROM DECARDS WHERE CODE=" + PrintHelper.wrapInQuotes(((PriceRecord) priceRecord.get(i)).name));
                        if (cursor.moveToFirst()) {
                            stockRef = cursor.getInt(0);
                        }
                        cursor.close();
                    }
                    Table table = ((TransactionPoster) session).tables.findField(this.getLineTable()).getTable();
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
                // Runs after every record, not once at the end.
                refresh();
            }
        }
    }

    /**
     * Returns the LOGICALREF of the first line with GLOBTRANS 1, or 0 when there is none. Callers
     * treat 0 as "no global discount". Null entries are skipped.
     */
    public Integer getGlobalDiscountRef(){
        Record item = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).tables.findField(getLineTable()).getTable()).items, new Predicate() {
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
        // This is evaluated on every click, including the shipping-account button, which ignores
        // it.
        Integer getGlobal = getGlobalDiscountRef();
        switch (src.getId()) {
            case R.id.btBarcode:
                // Items cannot be added while a global discount line exists; that line has to be
                // removed first.
                if (getGlobal == 0) {
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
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
                    Boolean isDirectFormEnabled = false;
                    try {
                        // Any exception while reading the setting, such as a missing property, is
                        // swallowed and leaves the box unchecked.
                        if (AppSettings.Holder.instance.properties.getProperty("directaddform").toString() == "true") {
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
                        // A missing QrCode setting also falls back to unchecked, with the "Barkod"
                        // label.
                        if (AppSettings.Holder.instance.properties.getProperty("QrCode").toString() == "true") {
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
                    btnitembarEkle.setOnClickListener(new BarcodeEntryListener(this, txtBarcode, txtQrCode, txtAdet, btnsatirEkle));
                    // Pressing Enter in the barcode field triggers the add button.
                    txtBarcode.setOnKeyListener(new ButtonEnterKeyListener(this, btnitembarEkle));
                    addRow.addView(btnitembarEkle);
                    buttonBar.addView(addRow);

                    // Show the dialog
                    dialogBuilder.setView(buttonBar);
                    dialogBuilder.setCustomTitle(alertTitle);
                    // The dialog is not cancelable, so it closes only through its button.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Kapat", new OrderEnterDismissListener(this));
                    dialog = dialogBuilder.create();
                    try {
                        // A failure to show the dialog is printed and otherwise ignored.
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
                // Request code 1 marks the shipping-account pick for the result handler.
                startActivityForResult(SevkIntent, 1);
                break;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // In read-only mode every menu item is consumed without any action.
        if (!readOnly) {
            if (menuItem.getTitle() == "Düzelt") {
                if (selectedLine != -1) {
                    // Editing opens only for a selected line (selectedLine not -1) while cachedId
                    // is 0. cachedId is an Integer, so a null value throws when unboxed.
                    if (cachedId == 0) {
                        Intent LineEntryIntent = new Intent(getApplicationContext(), LinesEntryActivity.class);
                        LineEntryIntent.putExtra("DOC", docClass);
                        LineEntryIntent.putExtra("ITEMSREF", itemCount);
                        LineEntryIntent.putExtra("CHANGE", true);
                        LineEntryIntent.putExtra("LineReference", lineRef);
                        startActivity(LineEntryIntent);
                    }
                }
            } else if (menuItem.getTitle() == "Sil") {
                // Deletion is refused while any line has a PARENTLNREF equal to lineRef. Dependent
                // discount lines must be deleted before their parent.
                Record subRecord = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).tables.findField(getLineTable()).getTable()).items, new Predicate() {
                    @Override
                    public boolean test(Object value) {
                        return ((Record) value).findField("PARENTLNREF").getIntValue().equals(lineRef);
                    }
                });
                if(subRecord != null) {
                    Toast.makeText(getApplicationContext(), "Önce satıra bağlı indirimleri siliniz!.", Toast.LENGTH_LONG).show();
                }
                else {
                    Record item = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).tables.findField(getLineTable()).getTable()).items, new Predicate() {
                        @Override
                        public boolean test(Object value) {
                            return ((Record) value).findField("LOGICALREF").getIntValue().equals(lineRef);
                        }
                    });
                    if (item != null) {
                        ((LineSet) ((TransactionPoster) session).tables.findField(getLineTable()).getTable()).removeItem(item);
                    }
                    refresh();
                }
            }else if (menuItem.getTitle() == "Satır Açıklaması") {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Satır Açıklaması");

                final EditText inputText = new EditText(this);
                inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(inputText);

                final Record lineRecord = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).tables.findField(getLineTable()).getTable()).items, new Predicate() {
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
                        // Worked example: 300 characters are cut to the first 249. Lengths of 250
                        // and 251 are kept whole, since only lengths above 251 are cut.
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
                Record item = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).tables.findField(getLineTable()).getTable()).items, new Predicate() {
                    @Override
                    public boolean test(Object Obj) {
                        // Only item lines (LINETYPE 0) can take a variant; other lines return
                        // without a message.
                        return ((Record) Obj).findField("LINETYPE").getIntValue().equals(0) && ((Record) Obj).findField("LOGICALREF").getIntValue().equals(lineRef);
                    }
                });
                if (item == null) {
                    return true;
                }
                else {
                    // The item must have CANCONFIGURE equal to 1 in ITEMS before variants are
                    // offered.
                    if (Integer.valueOf(db.queryInt("ITEMS", "CANCONFIGURE", "LOGICALREF=?", new String[]{
                            String.valueOf(item.findField("STOCKREF").getIntValue())})).equals(1)) {
                        Integer stockReference = item.findField("STOCKREF").getIntValue();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Varyant Seçiniz:-");
                        ArrayAdapter<IdNamePair> variantList;
                        IdNamePair[] variants = db.getVariants(stockReference);
                        variantList = new ArrayAdapter<IdNamePair>(OrderEnterActivity.this, android.R.layout.simple_list_item_single_choice, variants);
                        builder.setNegativeButton("Kapat", new OrderEnterDismissAltListener(this));
                        // The line whose VARIANTREF is shown and changed is chosen by
                        // OrderEnterKeyMatcher, not by the item found above.
                        Record record = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).tables.findField(getLineTable()).getTable()).items, new OrderEnterKeyMatcher(this));
                        Integer refId ;
                        if(record != null) {
                            refId =record.findField("VARIANTREF").getIntValue();
                        }
                        else{
                            refId = null;
                        }
                        // -1 means no preselected row. Worked example: if refId matches the third
                        // variant, the loop stops with countValue 2. A null or 0 refId keeps -1.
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
                Record item = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) session).tables.findField(getLineTable()).getTable()).items, new Predicate() {
                    @Override
                    public boolean test(Object Obj) {
                        // Alternatives are offered only for lines with LINETYPE 1.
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
                        Cursor cursor = db.queryCursor(sql);
                        try {
                            // The array is sized to the row count. Each sub-item name is then read
                            // from ITEMS with a separate query.
                            results = new IdNamePair[cursor.getCount()];
                            if (cursor.moveToFirst()) {
                                int rowIndex = 0;
                                do {
                                    String name = db.queryString("ITEMS", "NAME", "LOGICALREF=?", new String[]{cursor.getInt(0) + ""});
                                    results[rowIndex++] = new IdNamePair(cursor.getInt(0), name);
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            // The cursor is closed even if a name lookup throws.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    altItemsList = new ArrayAdapter<IdNamePair>(OrderEnterActivity.this, android.R.layout.simple_list_item_single_choice, results);
                    builder.setNegativeButton("Kapat", new DialogDismissListener2(this));
                    // -1 leaves no alternative preselected.
                    builder.setSingleChoiceItems(altItemsList, -1, new StockRefListener(this, results));
                    builder.show();
                }
            } else {
                // Titles not handled here return false, so other handlers can process them.
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Asks the POS database how many INVOICE transfers with TRCODE 7 or 8 from this machine are
     * still unplaced. The count lands in the local TEMP_PLACED table. Only a count of zero sets
     * flagU and retries saveDocument; when ok is false nothing happens.
     */
    public final void checkUnplacedDocuments(){
        // The machine id is the trimmed MACADDRS value from BS_DEFINITION, spliced between quotes.
        // The NOLOCK hint lets the count read without waiting on locks.
        String sql = "SELECT COUNT(*) ROWCOUNTS FROM POSDB.dbo.BS_TERMINAL_TRANSFER WITH (NOLOCK) WHERE MACHINEID='"
                + db.queryString("BS_DEFINITION", "MACADDRS", "", null).trim()
                + "' AND TABLENAME='INVOICE' AND TRCODE IN (7,8) AND PLACED=0";
        QueryTask task = new QueryTask(this, sql, "TEMP_PLACED", true);
        task.execute();
        task.callback = new QueryTask.Callback() {
            @Override
            public void onResult(boolean ok) {
                if (ok) {
                    int count = Integer.valueOf(db.queryInt("TEMP_PLACED", "ROWCOUNTS", "", null));
                    if (count == 0) {
                        flagU = true;
                        saveDocument();
                    } else {
                        PrintHelper.showToast(OrderEnterActivity.this, "İşlenmemiş belgeler var, Kayıt yapılamaz !.. ");
                    }
                }
            }

        };
    }
}
