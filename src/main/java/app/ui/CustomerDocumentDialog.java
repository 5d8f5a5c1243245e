/*
 * Callback that runs when a QueryTask finishes and shows a scrollable, non-cancelable dialog
 * listing the rows of the local TEMP_EXAMINATION table. The mode string picks the layout. If it
 * contains "3" or "4", each row shows description, amount, unit price and total under a gray
 * header. If it contains "6", each row shows cheque details as multi-line text. After the lines
 * are built it starts a second QueryTask that fetches the invoice totals into TEMP_ENDTOTAL, and
 * that task's callback appends four total rows to the same table that the dialog holds. When
 * TEMP_EXAMINATION is empty, no dialog is shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.data.ReportMenu;
import app.util.StringUtils;

import com.lanterex.commerce.CustomerInfoActivity;

public class CustomerDocumentDialog implements QueryTask.Callback {
    public final CustomerInfoActivity activity;
    public final String mode;
    public final String documentRef;

    public CustomerDocumentDialog(CustomerInfoActivity activity, String mode, String documentRef) {
        this.activity = activity;
        this.mode = mode;
        this.documentRef = documentRef;
    }

    @Override
    public void onResult(boolean ready) {
        // A not-ready result shows nothing and opens no cursor.
        if (!ready)
            return;

        // Only mode "4" sorts by invoice line number; for example, "34" sorts, while "3" keeps the
        // table's own order.
        String orderBy = mode.contains("4")
                ? "ORDER BY INVOICELNNO"
                : "";

        // The cursor is closed at the end of the method whether or not any rows were found.
        Cursor db = activity.db.queryWritableCursor("SELECT * FROM TEMP_EXAMINATION " + orderBy, null);
        if (db.moveToFirst()) {
            AlertDialog.Builder message = new AlertDialog.Builder(this.activity);
            final ScrollView scrollView = new ScrollView(this.activity);
            HorizontalScrollView hsv = new HorizontalScrollView(this.activity);
            final TableLayout table = new TableLayout(this.activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // 1 is the value of LinearLayout.VERTICAL.
            table.setOrientation(1);
            table.setLayoutParams(params);
            table.setGravity(Gravity.CLIP_VERTICAL);
            table.setPadding(2, 2, 2, 2);
            TextView tv = new TextView(this.activity);
            tv.setText("Belge Detayı");
            tv.setPadding(40, 40, 40, 40);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(20);
            // Only the line modes get a header row; mode "6" rows have none.
            if(mode.contains("4") || mode.contains("3")) {
                TableRow title = new TableRow(this.activity);
                title.setBackgroundColor(Color.GRAY);
                TextView columnGoods = new TextView(this.activity);
                columnGoods.setText("AÇIKLAMA  ");
                columnGoods.setTextColor(Color.WHITE);
                title.addView(columnGoods);
                TextView columnCount = new TextView(this.activity);
                columnCount.setText("MİKTAR ");
                columnCount.setTextColor(Color.WHITE);
                title.addView(columnCount);
                TextView columnPrice = new TextView(this.activity);
                columnPrice.setText("B.FİYAT ");
                columnPrice.setTextColor(Color.WHITE);
                title.addView(columnPrice);
                TextView columnTotal = new TextView(this.activity);
                columnTotal.setText("TUTAR ");
                columnTotal.setTextColor(Color.WHITE);
                title.addView(columnTotal);
                table.addView(title);
            }
            // counter drives the alternating colours: row 0 is dark gray, row 1 black, row 2 dark
            // gray again.
            int counter = 0;

            do {
                TableRow cont = new TableRow(this.activity);
                // rows alternate between dark gray and black
                if(counter % 2 == 0) {
                    cont.setBackgroundColor(Color.DKGRAY);
                } else {
                    cont.setBackgroundColor(Color.BLACK);
                }

                // The mode checks are independent of each other, so a mode containing both "3" and
                // "6" puts both kinds of cells in one row.
                if(mode.contains("4") || mode.contains("3")) {
                    String product = db.getString(db.getColumnIndex("NAME"));
                    // For LINETYPE 2 the name is replaced by the discount percent; for example,
                    // DISCPER 10.0 shows "İnd. %10.0".
                    if(db.getInt(db.getColumnIndex("LINETYPE")) == 2) {
                        product = StringUtils.newBuilder("İnd. %")
                                .append(db.getDouble(db.getColumnIndex("DISCPER"))).append("").toString();
                    }
                    TextView cntP = new TextView(this.activity);
                    cntP.setText(product + " ");
                    cntP.setTextColor(Color.WHITE);
                    cont.addView(cntP);
                    TextView cntC = new TextView(this.activity);
                    cntC.setText(db.getString(db.getColumnIndex("AMOUNT")) + " ");
                    cntC.setGravity(Gravity.RIGHT);
                    cntC.setTextColor(Color.WHITE);
                    cont.addView(cntC);
                    TextView cntPrice = new TextView(this.activity);
                    // String.format uses the device locale, so 12.5 may appear as "12.50" or
                    // "12,50".
                    cntPrice.setText(String.format("%.2f", StringUtils.getDouble(db, "PRICE")) + " ");
                    cntPrice.setGravity(Gravity.RIGHT);
                    cntPrice.setTextColor(Color.WHITE);
                    cont.addView(cntPrice);
                    TextView cntTotal = new TextView(this.activity);
                    cntTotal.setText(String.format("%.2f", StringUtils.getDouble(db, "TOTAL")) + " ");
                    cntTotal.setGravity(Gravity.RIGHT);
                    cntTotal.setTextColor(Color.WHITE);
                    cont.addView(cntTotal);
                }

                if(mode.contains("6")) {
                    StringBuilder sbCheck = StringUtils.newBuilder("Banka :")
                            .append(db.getString(db.getColumnIndex("BANKNAME")))
                            .append("\nŞube  :")
                            .append(db.getString(db.getColumnIndex("BNBRANCHNO")))
                            .append("\nBorçlu :")
                            .append(db.getString(db.getColumnIndex("OWING")))
                            .append("\nVade Tarihi :");
                    // formatDate's result is cut to its first 10 characters, so it must be at
                    // least 10 characters long or substring throws.
                    sbCheck.append(activity.db.formatDate(db
                                    .getString(db.getColumnIndex("DUEDATE")), ReportMenu.Language.def, ReportMenu.Language.tr)
                                    .substring(0, 10))
                                    .append("\nSeri No :")
                                    .append(db.getString(db.getColumnIndex("NEWSERINO")))
                                    .append("\nTutar :")
                                    .append(db.getString(db.getColumnIndex("AMOUNT")));
                    String check = sbCheck.toString();

                    TextView cntP = new TextView(this.activity);
                    cntP.setText(check);
                    cntP.setTextColor(Color.WHITE);
                    cont.addView(cntP);
                }

                table.addView(cont);
                ++counter;
            } while(db.moveToNext());

            // The pre-VAT total is derived as NETTOTAL minus TOTALVAT; for example, net 118 with
            // VAT 18 gives 100.
            StringBuilder endtotalQuery = StringUtils.newBuilder("SELECT TOTALDISCOUNTS AS TOPLAMINDIRIM, NETTOTAL-TOTALVAT AS TOPLAM,TOTALVAT AS TOPLAMKDV, NETTOTAL AS NET FROM ");
            StringUtils.append(activity.db, endtotalQuery, ".dbo.LG_FFF_DD_INVOICE WHERE LOGICALREF=");
            // documentRef is placed straight into the SQL text, so it must be a plain numeric
            // reference.
            endtotalQuery.append(documentRef);

            QueryTask task = new QueryTask(this.activity, endtotalQuery.toString(), "TEMP_ENDTOTAL", true);
            task.execute();
            task.callback = new QueryTask.Callback() {

                @Override
                public void onResult(boolean ready) {
                    if (!ready)
                        return;

                    SQLiteDatabase db = activity.db.getWritableDatabase();
                    Cursor cntDb =  db.rawQuery("SELECT * FROM TEMP_ENDTOTAL", null);
                    if(cntDb.moveToFirst()) {
                        // Exactly four total rows are added: discount, pre-VAT total, VAT and net.
                        // The default branch only gives both variables a value.
                        for(int i = 1; i <= 4; ++i) {
                            TableRow cont = new TableRow(activity);
                            cont.setBackgroundColor(Color.GRAY);
                            String column;
                            String text;
                            switch(i) {
                                case 1:
                                    column = "TOPLAMINDIRIM";
                                    text = "Toplam İndirim";
                                    break;
                                case 2:
                                    column = "TOPLAM";
                                    text = "Toplam";
                                    break;
                                case 3:
                                    column = "TOPLAMKDV";
                                    text = "Toplam KDV";
                                    break;
                                case 4:
                                    column = "NET";
                                    text = "NET";
                                    break;
                                default:
                                    text = "";
                                    column = "";
                            }

                            // Three cells come before the value so the label falls in the unit
                            // price column and the value in the TUTAR column, lined up with the
                            // line rows above.
                            for(int j = 1; j <= 3; ++j) {
                                TextView f = new TextView(activity);
                                f.setText(j == 3 ? StringUtils.concat(text, " ") : " ");
                                f.setGravity(Gravity.LEFT);
                                f.setTextColor(Color.WHITE);
                                cont.addView(f);
                            }

                            TextView value = new TextView(activity);
                            value.setText(String.format("%.2f", StringUtils.getDouble(cntDb, column)) + " ");
                            value.setGravity(Gravity.RIGHT);
                            value.setTextColor(Color.WHITE);
                            cont.addView(value);
                            // These rows may be added after the dialog is already showing, and the
                            // table then grows in place.
                            table.addView(cont);
                        }
                    }

                    cntDb.close();
                }
            };

            hsv.addView(table);
            scrollView.addView(hsv);
            message.setView(scrollView);
            message.setCustomTitle(tv);
            message.setCancelable(false);
            // Closing the dialog empties the table and the scroll view before dismissing it.
            message.setPositiveButton("Kapat", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    table.removeAllViews();
                    scrollView.removeAllViews();
                    dialogInterface.dismiss();
                }
            });

            AlertDialog messageBox = message.create();

            // Any exception from show() is logged instead of crashing the callback.
            try {
                messageBox.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        db.close();

    }
}
