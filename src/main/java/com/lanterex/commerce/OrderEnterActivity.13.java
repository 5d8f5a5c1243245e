package com.lanterex.commerce;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import app.common.PrintHelper;
import app.ui.DbHelper;
import app.ui.OrderListener;
import app.data.Predicate;
import app.erp.base.records.DocumentSession;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.SessionData;
import app.erp.records.Table;
import java.util.List;

public class OrderEnterActivity extends Activity implements View.OnClickListener, OrderListener {
    public static SessionData session;
    public DbHelper database;
    public int warehouseRef;
    public Integer amountRef;
    public int countValue;
    public boolean editable;
    public TextView totalView;
    public LineAdapter adapter;
    public TabHost tabHost;
    public boolean allowItemEdit;
    public String docClass;
    public Integer customerRef;
    public EditText barcodeField;
    public String code;
    public Short status;
    public boolean readOnly;
    public int mode;
    public Integer cachedId;
    public List<Integer> highlightedRefs;
    public boolean pendingFlag;
    public String carrierName;
    public Boolean autoSave;
    public List<Integer> excludedIds;

    /**
     * Both fields start as Undefined, whose code is 0.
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
         * Each constant carries a fixed numeric code, with Undefined at 0.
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

        public final int code;

        private CalcMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }



    /**
     * Count, background and selection come from the tabHost field, while titles come from the host
     * argument. Both must be the same host.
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

        // Runs after the loop so the selected color is not overwritten. Call again whenever the
        // current tab changes.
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
         * must be a DocumentSession, or the cast fails.
         */
        public final Table items = ((DocumentSession) session).documents.find(getLineTable()).getAll();

        public LineAdapter(Activity activity) {
            this.activity = activity;
            this.inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return ((LineSet) items).records.length;
        }

        @Override
        public Object getItem(int i) {
            return ((LineSet) items).getItem(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the row position, so it changes whenever lines are reordered.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final View v;
            if (view == null)
                v = inflater.inflate(R.layout.list_row_standart, null);
            else v = view;
            final Record e = ((LineSet) items).getItem(position);
            // A null LINETYPE throws NullPointerException when it is unboxed for the comparisons
            // below.
            Integer linetype = e.findField("LINETYPE").asInteger();


            // Non-null only for STFICHE lines that have an order ref and a nonzero WAIT. It
            // switches the description at line 271 from the VAT text to the shipping text.
            String def = null;
            // Stays empty for every row that is not item, promotion or type 5, so those rows show
            // an empty code in the description line.
            String code = "";
            // Item, promotion and line type 5 rows
            if (linetype == 0 || linetype == 1 || linetype == 5) {

                // If no item matches, name and code stay empty rather than failing.
                Cursor c = database.queryTable("ITEMS", "LOGICALREF=?", new String[]{String.valueOf(e.findField("STOCKREF").asInteger())});
                String name = "";
                if (c.moveToFirst()) {
                    name = c.getString(c.getColumnIndex("NAME"));
                    code = c.getString(c.getColumnIndex("CODE"));
                }
                c.close();
                ((TextView) v.findViewById(R.id.order_Definition_)).setText(name);
                ((TextView) v.findViewById(R.id.detail)).setText("Miktar :" + String.format("%."+HomeActivity.currentUser.decimalPlaces+"f", PrintHelper.roundToPlaces(e.findField("AMOUNT").asDouble(), HomeActivity.currentUser.decimalPlaces)) + " " + database.getUnitCode(e.findField("UOMREF").asInteger()));
                v.setBackgroundColor(linetype == 1 ?

                        Color.YELLOW : Color.TRANSPARENT);
                // Each set of refs overrides the background set before it. Once a list is
                // non-null, a row with no match turns transparent, which also removes the yellow
                // of line type 1. The excluded check runs last, so it wins over highlighting.
                if (highlightedRefs != null) {

                    Integer itemRef = (Integer) PrintHelper.findFirstMatch(highlightedRefs, new Predicate() {
                        @Override
                        public boolean test(Object objectRef) {
                            Integer itemRef = (Integer) objectRef;
                            return e.findField("STOCKREF").asInteger().equals(itemRef);
                        }
                    });
                    boolean hasPrior = itemRef != null;
                    v.setBackgroundColor(hasPrior ? Color.rgb(204, 205, 111) : Color.TRANSPARENT);
                }

                if (excludedIds != null) {
                    Integer foundId = (Integer) PrintHelper.findFirstMatch(excludedIds, new Predicate() {
                        @Override
                        public boolean test(Object objectRef) {
                            Integer id = (Integer) objectRef;
                            return e.findField("STOCKREF").asInteger().equals(id);
                        }
                    });
                    boolean isExcluded = foundId != null;
                    v.setBackgroundColor(isExcluded ? Color.rgb(204, 205, 221) : Color.TRANSPARENT);
                }

            }

            // Dummy discount part
            if (linetype == 2 && e.findField("GLOBTRANS").asInteger().equals(0)

                    ) {

                String card = "";
                // CALCTYPE 2 shows the card code from DECARDS. 0 and 1 show a fixed label. Any
                // other value leaves the text empty.
                if ((e.findField("CALCTYPE").asInteger()).equals(2)) {
                    Cursor c = database.queryCursor("SELECT CODE FROM DECARDS WHERE (LOGICALREF="
                            + e.findField("STOCKREF").asInteger()
                            + ") ");
                    if (c.moveToFirst()) card = c.getString(0);
                    c.close();
                }
                if ((e.findField("CALCTYPE").asInteger()).equals(1) ||

                        (e.findField("CALCTYPE").asInteger()).equals(0)

                        ) card = "İndirim ";
                ((TextView) v.findViewById(R.id.order_Definition_)).setText(card);
                ((TextView) v.findViewById(R.id.detail)).setText("% " + e.findField("DISCPER").asDouble());

            }
            // Dummy discount end

            // GENERAL DISCOUNT
            if (linetype == 2 && e.findField("GLOBTRANS").asInteger() == 1) {

                String card = "";
                if ((e.findField("CALCTYPE").asInteger()).equals(2)) {
                    Cursor c = database.queryCursor("SELECT CODE FROM DECARDS WHERE (LOGICALREF=" + e.findField("STOCKREF").asInteger() + ") ");
                    if (c.moveToFirst()) card = c.getString(0);
                    c.close();
                }
                if ((e.findField("CALCTYPE").asInteger()).equals(1) ||

                        (e.findField("CALCTYPE").asInteger()).equals(0)

                        ) card = "Gnl.İndirim % " + e.findField("DISCPER").asDouble();
                ((TextView) v.findViewById(R.id.order_Definition_)).setText(card);
                ((TextView) v.findViewById(R.id.detail)).setText(""+ e.findField("DISCPER").asDouble());
            }
            // GENERAL DISCOUNT end

            // Service Part
            if (linetype == 4) {

                String service = "";


                Cursor c = database.queryCursor("SELECT DEFINITION_ FROM SRVCARD WHERE (LOGICALREF=" + e.findField("STOCKREF").asInteger() + ") ");
                if (c.moveToFirst()) service = c.getString(0);
                c.close();
                ((TextView) v.findViewById(R.id.order_Definition_)).setText(service);
                ((TextView) v.findViewById(R.id.detail)).setText(e.findField("AMOUNT").asDouble() + " " + database.getUnitCode(e.findField("UOMREF").asInteger()));


            }
            // Service Part end


            if (docClass.equals("STFICHE") && e.findField("ORDFICHEREF").asInteger() != 0) {


                double d = database.queryDoubleValue("ORFLINE_TEMPS", "WAIT", "STOCKREF=? AND LOGICALREF=?", new String[]{String.valueOf(e.findField("STOCKREF").asInteger()), String.valueOf(e.findField("ORDTRANSREF").asInteger())});
                // A zero WAIT adds no shipping text.
                if (d != 0D) {
                    def = "Sevk Edilecek :" + String.valueOf(d);

                }
            }



            // Unit price uses the user's decimal places, but the total is always rounded to 2 and
            // printed with default double text, so 12.5 shows as "12.5", not "12.50".
            String price = "B.Fiyat :" + String.format("%."+HomeActivity.currentUser.decimalPlaces+"f", e.findField("PRICE").asDouble()) + " | Tutarı :" + PrintHelper.roundToPlaces(e.findField("TOTAL").asDouble().doubleValue(), 2);
            String vatcode = (def != null ? code + " / " + def : "Kdv :%" + e.findField("VAT").asDouble() + " | Kodu :" + code);

            ((TextView) v.findViewById(R.id.Definition_)).setText(vatcode);
            ((TextView) v.findViewById(R.id.total)).setText(price);
            ((TextView) v.findViewById(R.id.tvLineNum)).setText(String.valueOf(position + 1));
            ((TextView) v.findViewById(R.id.tvPrice)).setText("");
            ((TextView) v.findViewById(R.id.tvStock)).setText("");


            return v;
        }
    }


    public class ItemDefaults {
        public byte kind;
        public double amount;
        public int days;
        public byte defaultUnit;

        public ItemDefaults() {

            // An empty or non-numeric setting falls back to 0. A numeric value outside -128..127
            // makes Byte.parseByte throw NumberFormatException.
            String value = database.getWorkInfoValue(68);
            kind = (byte) (!PrintHelper.isNullOrEmpty(value) &&
                    PrintHelper.isNumeric(value) ?
                    Byte.parseByte(value) : 0);

            value = database.getWorkInfoValue(61);
            amount = ((!PrintHelper.isNullOrEmpty(value)) &&
                    PrintHelper.isNumeric(value)
                    ? Double.parseDouble(value)
                    : 0d);

            value = database.getWorkInfoValue(53);
            // Integer.parseInt accepts only whole numbers, so a decimal setting throws here.
            days = (int) (!PrintHelper.isNullOrEmpty(value) &&
                    PrintHelper.isNumeric(value) ? Integer.parseInt(value)
                    : 0);


            defaultUnit = 0;
        }

        public int getDays() {
            return days;
        }
    }


}
