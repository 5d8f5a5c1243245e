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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEnterActivity extends Activity implements View.OnClickListener, OrderListener {
    public LinearLayout buttonBar;
    public Integer startFctarget;
    public CheckBox paidCheckBox;
    public AlertDialog dialog;
    public EditText amountEdit;
    public int exchangeMode;
    public LineAdapter adapter;
    public boolean readOnly;
    public String code;
    public EditText dateFilterField;
    public Callbacks cardStore;
    public static SessionData session;
    public TabHost tabHost;
    public Integer endRef;
    public EditText codeInput;
    public Integer amountRef;
    public Short cardType;
    public int lineRef;
    public boolean editable;
    public boolean hasChanges;
    public Measurements exchangeRates;
    public DbHelper database;
    public Boolean autoSave;
    public int countValue;
    public ListView lineListView;
    public LineEntry eInvoiceInfo;
    public int clientRef;
    public Integer customerRef;
    public boolean isEditable;
    public String docClass;
    public ArrayList<ItemSummary> lines;
    public int selectedLine;
    public int mode;
    public TextView totalView;
    public boolean allowLineEdit;
    public boolean flagU;
    public boolean allowItemEdit;
    public boolean enabled;
    public boolean changeMode;
    public boolean confirmed;
    public int warehouseRef;
    public EditText description4;
    public Short status;
    public String carrierName;
    public boolean flagR;
    public Handler handler;
    public String lastCode;
    public String customerCode;
    public boolean flagS;
    public boolean flagX;
    public List<Integer> highlightedRefs;
    public EditText barcodeField;
    public int itemCount;
    public ItemDefaults itemDefaults;
    public int lastLineCount;
    public int rowIndex;
    public CheckBox affectRiskCheck;
    public CheckBox insteadOfDespCheck;
    public List<Integer> excludedIds;
    public boolean flagT;
    public Runnable updateRunnable;


    public void showAddServiceDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Hizmet Kartı Seçim");
        LinearLayout container = new LinearLayout(this);
        EditText qtyInput = new EditText(this);
        EditText priceInput = new EditText(this);
        // One-element arrays let the anonymous listeners below write back the selection. A value
        // of 0 means no service card has been chosen yet.
        final Integer[] selectedCard = {1};
        final Byte[] vatOption = {1};
        selectedCard[0] = 0;
        vatOption[0] = 0;
        container.setOrientation(LinearLayout.VERTICAL);
        int cardKind;
        // The card type queried depends on the document class and status. ORFICHE with status 1,
        // or other classes with status 6, 7 or 8, use type 2. Everything else uses type 1.
        if (docClass.equals("ORFICHE")) {
            cardKind = status.shortValue() != 1 ? 1 : 2;
        } else {
            cardKind = status.shortValue() != 7 && status.shortValue() != 8 && status.shortValue() != 6 ? 1 : 2;
        }
        Spinner cardSpinner = new Spinner(this);
        DbHelper db = this.database;
        byte kindValue = (byte) cardKind;
        Objects.requireNonNull(db);
        IdNamePair[] cards;
        try {
            String query = new StringBuilder()
                    .append("SELECT LOGICALREF, DEFINITION_ FROM SRVCARD WHERE ACTIVE=0 AND CARDTYPE=").append(kindValue)
                    .toString();
            Cursor cursor = db.rawQuery(query);
            // The array has one extra slot, because index 0 is an empty entry with id 0. The
            // spinner therefore opens with no card chosen, and Save rejects that id.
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
            // If the query fails, only the empty entry remains, so Save can never get past the
            // card check.
            cards = new IdNamePair[]{new IdNamePair(0, "")};
            Log.e("hata", e2.getMessage());
        }
        ArrayAdapter<IdNamePair> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cards);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardSpinner.setAdapter(spinnerAdapter);
        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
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
        // 8194 is TYPE_CLASS_NUMBER (2) plus TYPE_NUMBER_FLAG_DECIMAL (8192), so the price accepts
        // a fraction. The quantity field at type 2 accepts digits only.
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
                vatOption[0] = Byte.parseByte(String.valueOf(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (!docClass.equals("ORFICHE")) {
            // INVISIBLE keeps the spinner's space in the layout. For documents other than ORFICHE
            // the VAT option stays at position 0.
            vatSpinner.setVisibility(4);
        }
        container.addView(vatSpinner);
        dialog.setView(container);
        dialog.setPositiveButton("Kaydet", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean validationOk;
                // The checks run in order: quantity, then price, then card. Only the first failure
                // is shown. The dialog still closes, because AlertDialog buttons dismiss it on
                // click.
                if (qtyInput.getText().toString().length() == 0) {
                    Util.showToast(OrderEnterActivity.this.getBaseContext(), "Miktar Girilmeli !!!");
                    validationOk = false;
                } else {
                    validationOk = true;
                }
                if (validationOk && priceInput.getText().toString().length() == 0) {
                    Util.showToast(OrderEnterActivity.this.getBaseContext(), "Birim Fiyat Girilmeli !!!");
                    validationOk = false;
                }
                if (validationOk && selectedCard[0].intValue() == 0) {
                    Util.showToast(OrderEnterActivity.this.getBaseContext(), "Hizmet Kartı Seçilmeli !!!");
                    validationOk = false;
                }
                if (validationOk && selectedCard[0].intValue() != 0) {
                    // The new line is always the last element of items. Anything thrown after
                    // insertItem leaves that line in the set with only the fields set so far, and
                    // refresh is not called.
                    try {
                        Table lineTable = ((TransactionPoster) OrderEnterActivity.session).lineSet.findField(OrderEnterActivity.this.getLineTable()).getChildren();
                        ((LineSet) lineTable).insertItem(null);
                        LineSet lineSet = (LineSet) lineTable;
                        Integer integer = ((LineSet) lineTable).items.length - 1;
                        lineSet.getItem(integer).findField("STOCKREF").setValue(selectedCard[0]);
                        if (OrderEnterActivity.this.docClass.contains("ORFICHE")) {
                            DbHelper db = OrderEnterActivity.this.database;
                            // Work-info message 46 decides reservation: exactly "EVET" after
                            // trimming sets DORESERVE to 1, and any other value sets 0.
                            String gg = db.queryString("BS_TERMINAL_WORKINFO", db.getWorkValueColumn(), "MESSAGE_NUM=?", new String[]{"46"}).trim();
                            ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("DORESERVE").setValue(!gg.equals("EVET") ? 0 : 1);
                        }
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("LINETYPE").setValue(4);
                        HashMap<String, Object> res = OrderEnterActivity.this.database.queryRow(String.format("SELECT UNITSETREF, VAT FROM SRVCARD WHERE LOGICALREF=%d", selectedCard[0]));
                        String lt = String.valueOf(Util.toIntOrZero(res.get("UNITSETREF")));
                        Integer sref = OrderEnterActivity.this.database.queryInt("UNITSETL", "LOGICALREF", "UNITSETREF=?", new String[]{lt});
                        HashMap<String, Object> convs = OrderEnterActivity.this.database.getUnitConversion(sref);
                        // The entered unit price is scaled by the unit conversion ratio. If
                        // Util.ratio returns 2 for the factors, an entry of 10 is stored as PRICE
                        // 20.
                        Double price = Double.valueOf(Util.ratio((Double) convs.get("CONVFACT1"), (Double) convs.get("CONVFACT2")).doubleValue() * Double.valueOf(priceInput.getText().toString()).doubleValue());
                        Integer sourceRef = ((LineSet) lineTable).items.length - 1;
                        Double value = Double.valueOf(qtyInput.getText().toString());
                        ((LineSet) lineTable).getItem(sourceRef).findField("AMOUNT").setValue(value);
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField("PRICE").setValue(price);
                        // TOTAL is quantity times the scaled price. With quantity 3 and PRICE 20
                        // that is 60, before any VAT handling.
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

                        // Runs only after every field is set, so the list redraws with the
                        // complete line.
                        OrderEnterActivity.this.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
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

    // Replaces every call of the given function (FISCCLC, FICLC or DIV) in the text with its computed value.
    public String expandFormulas(String def, String input) {
        class SpecodeFilter {
        }
        class CodeFilter {
        }
        String expanded = input;
        // Counts the calls once, in the unchanged input. Each pass then expands the first call
        // still left in the text, which shifts later positions by the length difference.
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
            int startIndex = expanded.indexOf(def);
            if (startIndex != -1) {
                // the closing bracket is searched within the length of the original text
                for (int i2 = startIndex; i2 < input.length(); i2++) {
                    len++;
                    if (expanded.charAt(i2) == ')') break;
                }
            }
            String[] ix = new String[]{String.valueOf(startIndex), String.valueOf(startIndex + len)};
            int i3 = Integer.valueOf(ix[0]).intValue();
            int i4 = Integer.valueOf(ix[1]).intValue();
            String subs = expanded.substring(i3, i4);
            // Character 40 is '('. Quotes and ')' are stripped, so DIV(7,2) gives params ["7","2"]
            // and FISCCLC("12*",2,2) gives ["12*","2","2"].
            String[] params = subs.substring(subs.indexOf(40) + 1).replace(")", "").replace("\"", "").split(",");
            if (def.toUpperCase().equals("FISCCLC")) {
                SpecodeFilter filter = new SpecodeFilter();
                String spc = params[0];
                // The line number and type are parsed outside the try, so a non-numeric value
                // throws out of the whole method rather than yielding 0.
                Integer lno = Integer.valueOf(params[1]);
                Short type = Short.valueOf(params[2]);
                double sonuc2 = 0.0d;
                try {
                    List<Record> recs = Util.filterArray(((LineSet) ((TransactionPoster) session).lineSet.findField(getLineTable()).getChildren()).items, new OrderLineTypeFilter(filter));
                    for (Record r : recs) {
                        // Line number 1 or -1 reads the plain SPECODE column, and any other value
                        // n reads SPECODEn. A trailing '*' in the pattern is dropped, so matching
                        // is a prefix test.
                        String spc2 = database.queryString("ITEMS", "SPECODE" + ((lno == 1 || lno == -1) ? "" : lno), "LOGICALREF=?", new String[]{String.valueOf(r.findField("STOCKREF").getIntValue())});
                        if (spc2.startsWith(spc.replace("*", ""))) {
                            // Only type 2 adds anything. Any other type leaves the result at 0, as
                            // does any exception while reading the lines.
                            if (type.shortValue() == 2) {
                                sonuc2 += r.findField("AMOUNT").getDoubleValue();
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // -0.0 == 0.0 is true, so this turns a negative zero into 0.0 before it is written
                // into the text.
                if (sonuc2 == 0.0d) {
                    sonuc2 = 0.0d;
                }
                sonuc = sonuc2;
            }
            if (def.toUpperCase().equals("FICLC")) {
                CodeFilter filter2 = new CodeFilter();
                String spec = params[0];
                Short type2 = Short.valueOf(params[1]);
                double sonuc3 = 0.0d;
                try {
                    List<Record> recs2 = Util.filterArray(((LineSet) ((TransactionPoster) session).lineSet.findField(getLineTable()).getChildren()).items, new LineTypeFilter2(filter2));
                    for (Record r2 : recs2) {
                        String code = database.queryString("ITEMS", "CODE", "LOGICALREF=?", new String[]{String.valueOf(r2.findField("STOCKREF").getIntValue())});
                        if (code.startsWith(spec.replace("*", ""))) {
                            // Only type 1 adds AMOUNT for lines whose item CODE starts with the
                            // pattern without '*'.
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
                    // Floor division: DIV(7,2) gives 3.0, and DIV(-7,2) gives -4.0. A parse
                    // failure leaves the result at 0.0.
                    sonuc = Math.floor(Double.valueOf(params[0]).doubleValue() / Double.valueOf(params[1]).doubleValue());
                } catch (Exception e3) {
                }
            }
            // Every occurrence of this exact call text is replaced in one go. DIV(7,2) becomes
            // "3.0", because String.valueOf of a Double always carries a decimal part.
            expanded = expanded.replace(expanded.substring(Integer.valueOf(ix[0]).intValue(), Integer.valueOf(ix[1]).intValue()), String.valueOf(sonuc));
        }
        return expanded;
    }

    public class ItemDefaults {
        public byte defaultUnit;
        public int days;
        public byte kind;

        public int getDays() {
            return this.days;
        }

        public double amount;


        public ItemDefaults() {
            // Each default comes from work info 68, 61 or 53. A value that is empty or fails
            // Util.isNumeric falls back to 0.
            String val = OrderEnterActivity.this.database.getWorkInfoValue(68);
            this.kind = !Util.isNullOrEmpty(val) && Util.isNumeric(val) ? Byte.parseByte(val) : (byte) 0;
            val = OrderEnterActivity.this.database.getWorkInfoValue(61);
            this.amount = !Util.isNullOrEmpty(val) && Util.isNumeric(val) ? Double.parseDouble(val) : 0.0d;
            val = OrderEnterActivity.this.database.getWorkInfoValue(53);
            this.days = !Util.isNullOrEmpty(val) && Util.isNumeric(val) ? Integer.parseInt(val) : 0;
            this.defaultUnit = (byte) 0;
        }


    }

    public class LineEntry {
        public InvoiceKind kind;
        public CalcMode calcMode;

        /**
         * Both start as Undefined until something assigns them.
         */
        public LineEntry() {
            this.kind = InvoiceKind.Undefined;
            this.calcMode = CalcMode.Undefined;
        }
    }


    public boolean importSerializedOrder(String keyDijt) {
        Objects.requireNonNull(SerializeStorage.getInstance());
        // Returns false only when the stored file is absent. Otherwise the method returns true.
        String serializeOrder = Util.readJsonFile("Serialize", keyDijt);
        if (serializeOrder == null) {
            Util.showToast(this, "Kayıt mevcut değil !..");
            return false;
        }
        try {
            JSONObject kok = new JSONObject(serializeOrder);
            JSONArray lns = kok.getJSONArray("LINES");


            // Each entry in LINES becomes one new line. Every JSON key is written to the field of
            // the same name.
            for (int i = 0; i < lns.length(); i++) {
                JSONObject line = lns.getJSONObject(i);
                Table lineTable = ((TransactionPoster) session).lineSet.findField(getLineTable()).getChildren();
                ((LineSet) lineTable).insertItem(null);
                Iterator<String> it = line.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object val = line.get(key);
                    Integer integer = ((LineSet) lineTable).items.length - 1;
                    LineSet lineSet = (LineSet) lineTable;
                    int i2 = lineSet.getItem(integer).findField(key).getRef();
                    if (val == null) {
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField(key).setValue(val);
                    } else {
                        // JSON hands back whole numbers as Integer or Long. Fields whose getRef()
                        // is 2 are given the value as a double instead.
                        if (i2 == 2) {
                            val = ((Number) val).doubleValue();
                        }
                        ((LineSet) lineTable).getItem(((LineSet) lineTable).items.length - 1).findField(key).setValue(val);
                    }
                }
                // getJSONArray throws if SLTRANS is missing. The catch below then ends the import,
                // keeps the lines added so far, and still returns true.
                JSONArray sltr = line.getJSONArray("SLTRANS");
                if (sltr != null) {
                    Integer integer2 = ((LineSet) lineTable).items.length - 1;
                    Table sltrTable = ((LineSet) lineTable).getItem(integer2).findField("SLTRANS").getChildren();
                    // Each SLTRANS entry is appended as a child of the line just inserted, using
                    // the same key-to-field copying and double conversion.
                    for (int y = 0; y < sltr.length(); y++) {
                        ((LineSet) sltrTable).insertItem(null);
                        JSONObject slt = sltr.getJSONObject(y);
                        Iterator<String> it2 = slt.keys();
                        while (it2.hasNext()) {
                            String key2 = it2.next();
                            Object val2 = slt.get(key2);
                            Integer integer3 = ((LineSet) sltrTable).items.length - 1;
                            LineSet lineSet2 = (LineSet) sltrTable;
                            int i3 = lineSet2.getItem(integer3).findField(key2).getRef();
                            if (val2 == null) {
                                ((LineSet) sltrTable).getItem(((LineSet) sltrTable).items.length - 1).findField(key2).setValue(val2);
                            } else {
                                if (i3 == 2) {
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


    public void updateTotalsDisplay() {
        try {

            ((TransactionPoster) OrderEnterActivity.session).recalculateTotals();
            ((EditText) findViewById(R.id.ettoplamindirim)).setText(String.valueOf(((TransactionPoster) OrderEnterActivity.session).lineSet.findField("TOTALDISCOUNTS").getDoubleValue()));
            ((TextView) findViewById(R.id.ettoplam)).setText(String.valueOf(Util.roundToPlaces(((TransactionPoster) OrderEnterActivity.session).lineSet.findField("NETTOTAL").getDoubleValue() - ((TransactionPoster) OrderEnterActivity.session).lineSet.findField("TOTALVAT").getDoubleValue(), 2)));
            ((TextView) findViewById(R.id.ettoplamkdv)).setText(String.valueOf(((TransactionPoster) OrderEnterActivity.session).lineSet.findField("TOTALVAT").getDoubleValue()));
            ((TextView) findViewById(R.id.etNet)).setText(String.valueOf(Util.roundToPlaces(((TransactionPoster) OrderEnterActivity.session).lineSet.findField("NETTOTAL").getDoubleValue(), 2)));

            // The action bar shows the same rounded net total as etNet, with a trailing space.
            Util.styleActionBar(getActionBar(), Util.roundToPlaces(((TransactionPoster) OrderEnterActivity.session).lineSet.findField("NETTOTAL").getDoubleValue(), 2) + " ");

        } catch (Exception e) {

            Log.e("aa", "calculateAndDisplaye-> " + e.getMessage());
        }
    }

    public final void updateCurrencyTotals() {

        // All five values are cleared first, so a second currency left over from an earlier call
        // never survives. et29 is blanked for the same reason.
        this.exchangeRates.id = 0;
        this.exchangeRates.left = 0;
        this.exchangeRates.top = 0;
        this.exchangeRates.right = 0;
        this.exchangeRates.bottom = 0;
        ((EditText) findViewById(R.id.et29)).setText("");
        exchangeRates.right = !Util.isNullOrEmpty(((EditText) findViewById(R.id.et27)).getText().toString()) ? Double.parseDouble(((EditText) findViewById(R.id.et27)).getText().toString()) : 0;
        // Net divided by the rate from et27, rounded to 2 places. For example, 1180 / 29.5 = 40.0.
        // A rate of 0 or an empty or zero net gives 0 instead of dividing.
        this.exchangeRates.bottom = this.exchangeRates.right == 0.0d || ((TextView) findViewById(R.id.etNet)).getText().toString().length() == 0 || Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString()) == 0.0d ? 0 : Util.roundToPlaces(Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString()) / this.exchangeRates.right, 2);
        ((EditText) findViewById(R.id.et30)).setText(String.valueOf(this.exchangeRates.bottom));
        // The second amount is worked out only when endRef differs from the period's local type.
        // In that case id holds endRef and top holds net divided by the rate in et28.
        if (!Objects.equals(this.database.getPeriodLocalType(), this.endRef)) {
            this.exchangeRates.id = this.endRef;
            this.exchangeRates.left = !Util.isNullOrEmpty(((EditText) findViewById(R.id.et28)).getText().toString()) ? Double.parseDouble(((EditText) findViewById(R.id.et28)).getText().toString()) : 0.0d;
            this.exchangeRates.top = this.exchangeRates.left == 0.0d || Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString()) == 0.0d ? 0.0d : Util.roundToPlaces(Double.parseDouble(((TextView) findViewById(R.id.etNet)).getText().toString()) / this.exchangeRates.left, 2);

            ((EditText) findViewById(R.id.et29)).setText(String.valueOf(this.exchangeRates.top));
        }

    }

}
