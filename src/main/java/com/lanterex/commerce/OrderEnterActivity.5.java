package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.common.PrintHelper;
import app.ui.DbHelper;
import app.ui.DiscountDialogBuilder;
import app.ui.OrderListener;
import pos.app.core.model.DateDisplayMode;
import app.data.PriceRecord;
import app.data.Predicate;
import app.data.ReportMenu;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.SessionData;
import app.erp.records.TransactionPoster;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Screen for entering and saving lines of one document. The document lives in the static session,
 * whose record holds the header fields and, under getLineTable(), the line set. docClass is
 * matched against ORFICHE, INVOICE and STFICHE, and status picks the rules applied within each
 * class.
 */
public class OrderEnterActivity extends Activity implements View.OnClickListener, OrderListener {
    public static SessionData session;
    public EditText codeInput;
    public EditText barcodeField;
    public EditText dateFilterField;
    public EditText description4;
    public LinearLayout lnlyPay;
    public DateDisplayMode exchangeRates;
    public Boolean stateFlag;
    public CheckBox affectRiskCheck;
    public CheckBox paidCheckBox;
    public CheckBox insteadOfDespCheck;
    public DocumentInfo eInvoiceInfo;
    public ItemDefaults itemDefaults;
    public DbHelper database;
    public int clientRef;
    public int exchangeMode;
    public int docNum;
    public Integer endRef;
    public Integer cachedId;
    public boolean changeMode;
    public ListView lineListView;
    public TextView totalView;
    public EditText docCodeInput;
    public Integer amountRef;
    public Integer customerRef;
    public boolean readOnly;
    public int selectedLine;
    public String code;
    public int warehouseRef;
    public int countValue;
    public int lineRef;
    public Short cardType;
    public Short status;
    public String docClass;
    public String carrierName;
    public boolean hasChanges;
    public boolean isEditable;
    public boolean allowLineEdit;
    public boolean allowItemEdit;
    public boolean clearPending;
    public boolean flagS;
    public boolean flagT;
    public boolean flagU;
    public boolean enabled;
    public boolean confirmed;
    public List<Integer> excludedIds;
    public int lastLineCount;

    /**
     * Each handled item returns true, even when nothing was done. Editing actions do nothing in
     * readOnly mode. orderService, orderControlTransfer and docSave do not test readOnly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.orderCampain:
                if (readOnly) {
                    return true;
                }
                applyCampaign();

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
                // Right 34 controls the general discount dialog. The customer-rate discount below
                // checks the same right.
                if (database.hasRight(HomeActivity.currentUser.userId, 34, 0)) {
                    new DiscountDialogBuilder(this, this).showDiscountDialog("GENELE");

                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }

                return true;
            case R.id.orderChDiscount:
                if (readOnly) {
                    return true;
                }
                if (database.hasRight(HomeActivity.currentUser.userId, 34, 0)) {
                    List<PriceRecord> dl = new ArrayList<>();
                    // The customer's discount rate is read only when DISCTYPE is 0. A rate of 0 or
                    // less adds nothing and shows no message.
                    Double tlp = database.queryDoubleValue("CLCARD", "DISCRATE", "DISCTYPE=0 AND LOGICALREF=?", new String[]{String.valueOf(clientRef)});
                    if (tlp > 0) {
                        // drop existing general discount lines with the customer's rate before re-adding it
                        Record[] lineItems = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                        // Lines with type 2, GLOBTRANS 1 and exactly the same DISCPER are removed
                        // first, so choosing this again replaces the discount rather than stacking
                        // a second copy. The match uses exact Double equality, so a line with a
                        // rate that differs only slightly stays.
                        for (Record q : PrintHelper.filterArray(lineItems, new Predicate() {
                            @Override
                            public boolean test(Object obj) {
                                Record line = (Record) obj;
                                return line.findField("LINETYPE").getIntValue().equals(2) && line.findField("GLOBTRANS").getIntValue().equals(1) && line.findField("DISCPER").getDoubleValue().equals(tlp);
                            }

                        })) {
                            ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).removeItem(q);
                        }
                        // The customer-rate line is passed an amount of 0.0, while the net
                        // discount below passes the entered amount.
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
                if (database.hasRight(HomeActivity.currentUser.userId, 44, 0)) {
                    new DiscountDialogBuilder(this, this).showInstallmentDialog();


                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }


                return true;
            case R.id.orderNetDiscount:
                // The right is checked before readOnly, so a user without right 51 sees the
                // refusal message even on a read-only document.
                if (!database.hasRight(HomeActivity.currentUser.userId, 51, 0)) {
                    PrintHelper.showToast(this, "Yetkiniz Bulunmamaktadır. !!!");
                    return true;
                }
                if (readOnly) {
                    return true;
                }
                // A net discount can only be entered while no general discount exists; otherwise a
                // message is shown instead.
                if (getGlobalDiscountRef() == 0) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Net İndirim");

                    final EditText input = new EditText(this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    alert.setView(input);
                    alert.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // A field that fails to parse leaves its value at 0.0, which the check
                            // below treats as "do nothing".
                            Double val = 0.0, nettot = 0.0;
                            try {
                                val = Double.parseDouble(input.getText().toString().trim());
                            } catch (Exception e) {
                            }
                            try {
                                // The net total is read from the text shown in etNet, so it
                                // reflects the last displayed calculation.
                                TextView ET2 = (TextView) findViewById(R.id.etNet);
                                nettot = Double.parseDouble(ET2.getText().toString());
                            } catch (Exception e) {
                            }
                            if (val > 0 && nettot > 0) {
                                List<PriceRecord> dl = new ArrayList<>();
                                // The amount is turned into a percentage of the net, rounded to 5
                                // places. For example, 25 off a net of 200 gives 12.5. Requiring
                                // val < nettot keeps the rate below 100.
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
                int prms = 0;
                String deger = "";
                // Only STFICHE or INVOICE documents with status 1 or 8 qualify. Status 1 passes
                // "2" and status 8 passes "1"; anything else shows a message and stops.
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
                // The save button stays hidden while the checks run and is shown again at the end
                // of this case, even when saving is blocked.
                findViewById(R.id.docSave).setVisibility(View.INVISIBLE);
                // The flags are reset on every save attempt. Below, each of flagS, flagT and flagU
                // is set true only when its related check does not apply to this document type.
                flagS = false;
                flagT = false;
                flagU = false;
                enabled = true;
                confirmed = false;
                hasChanges = true;
                boolean control = false;
                // A document with no lines blocks saving. The header fields below are still
                // written in that case.
                if (((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems().length == 0) {
                    PrintHelper.showToast(this, "Kayıt girilmemiş!");
                    control = true;
                }
                // Order documents skip the serial/lot check.
                if (control == false && !docClass.equals("ORFICHE")) {
                    boolean kont = false, kont2 = false;

                    // The list is cleared on each attempt, so it only holds stock refs of lines
                    // that failed this time. It is created lazily when the first failure is found.
                    if (excludedIds != null)
                        excludedIds.clear();
                    Record[] transrecords = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                    for (Record q : PrintHelper.filterArray(transrecords, new Predicate() {
                        @Override
                        public boolean test(Object obj) {
                            Record line = (Record) obj;
                            return line.findField("LINETYPE").getIntValue().equals(0)
                                    || line.findField("LINETYPE").getIntValue().equals(5);

                        }

                    })) {
                        Short trtype = database.queryShort("ITEMS", "TRACKTYPE", "LOGICALREF=?", new String[]{q.findField("STOCKREF").getStringValue()});
                        // serial/lot tracked items must have their amounts fully assigned
                        if (trtype == 1 || trtype == 2) {
                            double toplam = 0;
                            int invenno = 0;
                            Record[] slrecords = ((LineSet) q.findField("SLTRANS").getChildren()).getItems();
                            for (Record slrecord : PrintHelper.filterArray(slrecords, new Predicate() {
                                @Override
                                public boolean test(Object obj) {
                                    Integer ref = ((Record) obj).findField("STTRANSREF").getIntValue();
                                    return q.findField("LOGICALREF").getIntValue().equals(ref);
                                }

                            })) {

                                toplam += slrecord.findField("AMOUNT").getDoubleValue();
                                // Only the last matching entry's INVENNO is kept for the warehouse
                                // comparison below. With no entries it stays 0.
                                invenno = slrecord.findField("INVENNO").getIntValue();


                            }
                            if (toplam != q.findField("AMOUNT").getDoubleValue()) {
                                if (excludedIds == null)
                                    excludedIds = new ArrayList<Integer>();
                                excludedIds.add(q.findField("STOCKREF").getIntValue());
                                control = true;
                                kont = true;
                            }
                            // This compares against the header SOURCEINDEX as it stands before it
                            // is overwritten from the chosen warehouse further down.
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
                        refresh();
                    }

                }
                ContentValues workValues;
                // For new documents only, the entered document code is written to the terminal
                // work-info row found through message_num1. A missing number becomes 0, and any
                // failure is ignored.
                if (!changeMode) {
                    workValues = new ContentValues();
                    workValues.put(database.getWorkValueColumn(), docCodeInput.getText().toString().trim());
                    HashMap msgNums = database.getMessageNumbers(docClass, status);
                    try {
                        database.updateRows("BS_TERMINAL_WORKINFO", workValues, "MESSAGE_NUM=?", new String[]{String.valueOf(PrintHelper.toIntOrZero(msgNums.get("message_num1")))});
                    } catch (Exception e) {

                    }
                }
                ((TransactionPoster) session).getRecord().findField("DOCODE").setValue(docCodeInput.getText().toString().trim());
                ((TransactionPoster) session).getRecord().findField("GENEXP1").setValue(codeInput.getText().toString().trim());
                ((TransactionPoster) session).getRecord().findField("GENEXP2").setValue(barcodeField.getText().toString().trim());
                ((TransactionPoster) session).getRecord().findField("GENEXP3").setValue(dateFilterField.getText().toString().trim());
                ((TransactionPoster) session).getRecord().findField("GENEXP4").setValue(description4.getText().toString().trim());

                ((TransactionPoster) session).getRecord().findField("RECVREF").setValue(amountRef);
                ((TransactionPoster) session).getRecord().findField("SHIPINFOREF").setValue(customerRef);
                if (docClass.equals("ORFICHE")) {
                    ((TransactionPoster) session).getRecord().findField("WITHPAYTRANS").setValue(paidCheckBox.isChecked() ? 1 : 0);
                }
                // AFFECTRISK is stored inverted: a checked box writes 0.
                if (docClass.equals("INVOICE")) {
                    ((TransactionPoster) session).getRecord().findField("AFFECTRISK").setValue(!affectRiskCheck.isChecked() ? 1 : 0);
                }
                if (docClass.equals("INVOICE")) {
                    ((TransactionPoster) session).getRecord().findField("INSTEADOFDESP").setValue(insteadOfDespCheck.isChecked() ? 1 : 0);
                }
                if ((docClass.equals("INVOICE") || docClass.equals("STFICHE")) && (status == 7 || status == 8)) {
                    ((TransactionPoster) session).getRecord().findField("SHPAGNCOD").setValue(carrierName == null ? "" : carrierName);
                }
                // Totals are recalculated here, after the header texts are written. NETTOTAL,
                // which is read further down for the negative-total and minimum-amount checks,
                // depends on this.
                this.hesapla();

                Short ART_PLUS = 0;
                Short ART_NE = 0;
                // If no general radio button is checked, the value stays 0. The line buttons map
                // to 0, 1 and 2, and 0 is also the result when none is checked.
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

                Record[] lines = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                // Every line gets the header currency and rates, so the lines never keep values
                // that differ from the header.
                for (Record a : lines) {
                    a.findField("TRCURR").setValue(exchangeRates.id);
                    a.findField("TRRATE").setValue(PrintHelper.roundToPlaces(exchangeRates.left, 2));
                    a.findField("REPORTRATE").setValue(PrintHelper.roundToPlaces(exchangeRates.right, 2));
                }


                JSONObject joo;
                // Any exception here, such as a missing key or a non-Integer value, quietly skips
                // the rest of this block. Fields already set before the failure keep their new
                // values.
                try {
                    joo = database.getWarehouseJson(warehouseRef);
                    ((TransactionPoster) session).getRecord().findField("SOURCEINDEX").setValue((Integer) joo.get("NR"));
                    ((TransactionPoster) session).getRecord().findField("SOURCECOSTGRP").setValue((Integer) joo.get("COSTGRP"));
                    ((TransactionPoster) session).getRecord().findField("BRANCH").setValue((Integer) joo.get("DIVISNR"));

                    Record[] sees = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                    for (Record a : sees) {
                        a.findField("SOURCEINDEX").setValue((Integer) joo.get("NR"));
                        a.findField("SOURCECOSTGRP").setValue((Integer) joo.get("COSTGRP"));
                    }

                    // For status 25, the destination warehouse comes from countValue and is also
                    // copied onto every line.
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


                if ((docClass.equals("ORFICHE") && status == 1) ||
                        (!docClass.equals("ORFICHE") && status == 7)
                        || status == 8
                        ) { // VAT-exempt trading group: zero the VAT of every line
                    String TRADEGRP = ((TransactionPoster) session).getRecord().findField("TRADINGGRP").getStringValue();
                    Integer VATEXEMPT = database.queryInt("L_TRADGRP", "GATTRIB", "GCODE=?", new String[]{TRADEGRP});
                    // A trading group whose GATTRIB is 1 gets VAT 0.0 on every line, and the
                    // totals display is refreshed to match.
                    if (VATEXEMPT == 1) {
                        lines = ((LineSet) ((TransactionPoster) session).record.findField(getLineTable()).getChildren()).items;
                        for (Record a : lines) {
                            a.findField("VAT").setValue(0.0);
                        }
                        updateTotalsDisplay();
                    }
                }

                // When setting 77 contains EVET in any letter case, conditions are applied again
                // at save time.
                if (database.getWorkInfoText(77).toUpperCase().contains("EVET"))
                    applyConditions();

                if ((docClass.equals("INVOICE") || docClass.equals("STFICHE")) && (status == 7 || status == 8) ||
                        (docClass.equals("ORFICHE") && status == 1)) {

                    // The profile is written only for INVOICE/STFICHE with status 7 or 8. EINVOICE
                    // is also written for orders with status 1. In both cases eInvoiceInfo must
                    // already be set.
                    if ((docClass.equals("INVOICE") || docClass.equals("STFICHE")) && (status == 7 || status == 8)) {
                        ((TransactionPoster) session).getRecord().findField("PROFILEID").setValue(eInvoiceInfo.kind.getCode());
                    }
                    ((TransactionPoster) session).getRecord().findField("EINVOICE").setValue(eInvoiceInfo.calcMode.getCode());

                    if (docClass.equals("STFICHE") && (status == 7 || status == 8)) {
                        boolean esubeStatus = database.getWorkInfoText(85).toUpperCase().contains("EVET");
                        ((TransactionPoster) session).getRecord().findField("EDESPATCH").setValue(esubeStatus ? 1 : 0);
                    }
                }

                // The document date is parsed from the text in totalView. This check, the
                // negative-total check and the approval-date check run even after an earlier
                // failure, so several messages can appear in one attempt.
                if (database.isDateOutsidePeriod(DbHelper.parseDate(totalView.getText().toString(), ReportMenu.Language.tr))) {
                    PrintHelper.showToast(this, "Belge Tarhi Mali Dönem dışında!");
                    control = true;
                }

                double netTotal = ((TransactionPoster) session).getRecord().findField("NETTOTAL").getDoubleValue();
                // A net total of exactly 0 is allowed.
                if (netTotal < 0) {
                    PrintHelper.showToast(this, "Belge Toplamı negatif olamaz!");
                    control = true;
                }

                // A warehouseRef of 0 means no warehouse was chosen.
                if (!control && warehouseRef == 0) {
                    PrintHelper.showToast(this, "Ambar seçimi yapılmamış, ambar yetkileri kontrol ediniz!");
                    control = true;

                }

                if (!control) {
                    String o067 = database.getWorkInfoValue(67);
                    // Setting 67 caps the number of lines, counting every line type, discount
                    // lines included. A value that is empty, non-numeric or 0 or less means no
                    // limit. With a limit of 20, a 21st line blocks saving.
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

                String totprms = database.queryString("BS_TERMINAL_WORKINFO", database.getWorkValueColumn(), "MESSAGE_NUM=?", new String[]{"52"}).trim();
                // Setting 52 holds a date. A document dated before midnight of that day is
                // rejected.
                if (totprms.length() > 0 && (DbHelper.parseDate(totalView.getText().toString(), ReportMenu.Language.tr).getTime() < DbHelper.parseDate(totprms + " 00:00:00", ReportMenu.Language.def).getTime())) {
                    PrintHelper.showToast(this, "Onay Tarihinden Öncesine Kayıt Giremezsiniz !!");
                    control = true;
                }

                if (!control && (((docClass.contains("INVOICE") || docClass.contains("STFICHE")) && (status == 6 || status == 7 || status == 8 || status == 61))
                        || (docClass.contains("ORFICHE") && status == 1))) {
                    Record[] vrtk = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                    for (Record a : PrintHelper.filterArray(vrtk, new Predicate() {
                        @Override
                        public boolean test(Object obj) {
                            Record tq = (Record) obj;
                            // Only item lines (type 0) whose item has CANCONFIGURE 1 need a
                            // VARIANTREF other than 0. Because this block runs only while control
                            // is false, a true control after the loop comes from this check alone.
                            return tq.findField("LINETYPE").getIntValue().equals(0);
                        }

                    })) {
                        Integer vrtkt = database.queryInt("ITEMS", "CANCONFIGURE", "LOGICALREF=?", new String[]{a.findField("STOCKREF").getStringValue()});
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

                // When setting 87 is on, the document DATE_ must appear within the settings date
                // formatted as yyyy-MM-dd. If the settings are not enabled, saving is blocked,
                // because the date cannot be checked.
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


                    // Setting 59 is a minimum net total for status 7 or 8. An empty, non-numeric
                    // or zero value disables it. With a minimum of 100, a net of 99.5 is refused.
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
                    boolean esubeStatus = database.getWorkInfoText(71).toUpperCase().contains("EVET");
                    boolean inv = database.getWorkInfoText(70).toUpperCase().contains("EVET");
                    boolean despatchStatus = database.getWorkInfoText(85).toUpperCase().contains("EVET");

                    // When setting 85 is on, despatch notes need a carrier. When setting 70 or 71
                    // is on, invoices need a carrier unless the invoice is marked as replacing the
                    // despatch note.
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

                enabled = true;
                final Record[] linesx = ((LineSet) ((TransactionPoster) session).getRecord().findField(getLineTable()).getChildren()).getItems();
                // A line with ORDFICHEREF other than 0 is linked to an order. For the qualifying
                // statuses such a line clears enabled and starts checkUnplacedDocuments.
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

                if ((docClass.contains("INVOICE") || docClass.contains("STFICHE")) && (status == 6 || status == 7 || status == 8) || (docClass.contains("ORFICHE") && status == 1)) {
                    if (!control) {
                        // clearPending is only ever set true here and is not reset in this method,
                        // so once set it stays set on later saves. Other document types skip this
                        // and are marked confirmed directly.
                        if (itemDefaults.getDays() != 0) {
                            clearPending = true;
                        }
                        if (clearPending) {
                            clearEntry();
                        }
                    }
                } else {
                    confirmed = true;
                }

                String t59 = "";
                boolean kontorder = false;
                // Order documents with status 1 take part in the negative-stock check only when
                // setting 58 contains EVET.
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

                // flagT, flagS and flagU stay false when their check applies but is skipped, for
                // example because control is already true or the allow flag is off.
                if (status == 6 || status == 7 || status == 8 || status == 25 || kontorder == true) {
                    if (!control && allowLineEdit) {
                        checkNegativeStock();
                    }
                } else {
                    flagT = true;
                }

                if (status == 7 || status == 8 || (docClass.contains("ORFICHE") && status == 1)) {
                    if (!control && isEditable) {
                        checkAccountRisk();
                    }
                } else {
                    flagS = true;
                }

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
                // saveDocument is called only if every check above left control false. It is
                // called right after the stock, risk and difference calls.
                if (!control) {
                    saveDocument();
                }
                findViewById(R.id.docSave).setVisibility(View.VISIBLE);
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

}
