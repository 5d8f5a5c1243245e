/*
 * Builds two modal discount dialogs and reports the confirmed entries to an OrderListener. One
 * dialog lists the active discount cards of a given special code from DECARDS as checkable rows
 * showing code and rate. The other offers five free numeric fields. Both confirm buttons rebuild
 * the shared discountEntries list from the dialog's widgets, dismiss the dialog and pass that same
 * list to callback.accept, so the next confirmation clears and refills the list an earlier
 * callback received. Neither dialog can be closed by back or by an outside touch, only by its
 * buttons.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.data.PriceRecord;

import app.common.PrintHelper;

import app.util.StringUtils;

import java.util.ArrayList;

public class DiscountDialogBuilder {
    public Context context;
    public OrderListener callback;
    /**
     * Both dialogs reuse this list; it is cleared when a confirmation starts, not when a dialog
     * opens.
     */
    public ArrayList<PriceRecord> discountEntries = new ArrayList<>();

    public DiscountDialogBuilder(Context context, OrderListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Rows come from the query in FORMULA order. Each row holds exactly three children, checkbox,
     * code text and rate text, and the confirm handler reads them back by index 0, 1 and 2.
     */
    public void showDiscountDialog(String specode) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
        ScrollView alertView = new ScrollView(this.context);
        LinearLayout rowsLayout = new LinearLayout(this.context);
        final TableLayout tableLayout = new TableLayout(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        rowsLayout.setOrientation(1);
        rowsLayout.setLayoutParams(params);
        rowsLayout.setGravity(128);
        rowsLayout.setPadding(2, 2, 2, 2);
        TextView title = new TextView(this.context);
        title.setText("İndirim Girişi");
        title.setPadding(40, 40, 40, 40);
        title.setGravity(17);
        title.setTextSize(20.0f);
        DbHelper instance = DbHelper.getInstance(this.context);
        // The special code is embedded with each single quote doubled, so a code containing an
        // apostrophe is matched literally.
        Cursor cursor = instance.queryCursor("SELECT LOGICALREF, CODE , DEFINITION_, FORMULA, SPECODE FROM DECARDS WHERE ACTIVE=0 AND CARDTYPE=2 AND SPECODE ='" + String.valueOf(specode).replace("'", "''") + "' ORDER BY FORMULA ");
        int tableColor = -16777216;
        while (cursor.moveToNext()) {
            TableRow row = new TableRow(this.context);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            CheckBox checkBox = new CheckBox(this.context);
            checkBox.setGravity(3);
            row.addView(checkBox);
            tableColor = tableColor == -16777216 ? -12303292 : -16777216;
            TextView code = new TextView(this.context);
            code.setGravity(3);
            // A trailing space is added to the cell text; it is trimmed again when the entry is
            // built.
            code.setText(cursor.getString(cursor.getColumnIndex("CODE")).trim() + " ");
            row.addView(code);
            // Substitute 1 for the formula's parameters to get the bare rate
            String formula = specode.equals("GENELE") ? cursor.getString(cursor.getColumnIndex("FORMULA")).trim().replace("P21", "1").replace("P83", "1") : cursor.getString(cursor.getColumnIndex("FORMULA")).trim().replace("P1", "1").replace("P2", "1");
            // An empty formula stays empty, and the row shows only a space. Otherwise the result
            // is scaled to a percentage: if the substituted formula evaluates to 0.05, the row
            // shows 5.0.
            if (formula.length() > 0) {
                formula = String.valueOf(PrintHelper.evaluateArithmetic(formula) * 100.0d);
            }
            TextView formulaTextView = new TextView(this.context);
            formulaTextView.setGravity(3);
            formulaTextView.setText(formula + " ");
            row.addView(formulaTextView);
            tableLayout.addView(row);
        }
        cursor.close();
        cursor.close();
        rowsLayout.addView(tableLayout);
        alertView.addView(rowsLayout);
        dialogBuilder.setView(alertView);
        dialogBuilder.setCustomTitle(title);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton("İptal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                discountEntries.clear();
                for (int i = 0; i < tableLayout.getChildCount(); i++) {
                    TableRow row = (TableRow) tableLayout.getChildAt(i);
                    CheckBox checkBox = (CheckBox) row.getChildAt(0);
                    TextView codeView = (TextView) row.getChildAt(1);
                    TextView value = (TextView) row.getChildAt(2);
                    // A checked row is taken only if its rate text is non-empty after trimming, so
                    // a card with an empty formula is ignored even when checked.
                    if (checkBox.isChecked() && value.getText().toString().trim().length() > 0) {
                        // Double.parseDouble ignores the trailing space left in the cell, so "5.0
                        // " parses to 5.0. The code is stored trimmed, and the last value is fixed
                        // at 0.0.
                        discountEntries.add(new PriceRecord(codeView.getText().toString().trim(), Double.valueOf(Double.parseDouble(value.getText().toString())), 'T', Double.valueOf(0.0d)));
                    }
                }
                dialog.dismiss();
                // Dismiss comes before the callback, so the callback runs while the dialog is
                // already closing.
                callback.accept(discountEntries);
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        // A failure while showing is printed and swallowed, and no callback is made in that case.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows five numeric inputs, one per row, with the same title, button layout and
     * non-cancelable behaviour as the card dialog.
     */
    public void showInstallmentDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
        LinearLayout rowsLayout = new LinearLayout(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        rowsLayout.setOrientation(1);
        rowsLayout.setLayoutParams(params);
        rowsLayout.setGravity(128);
        rowsLayout.setPadding(2, 2, 2, 2);
        TextView title = new TextView(this.context);
        title.setText("İndirim Girişi");
        title.setPadding(40, 40, 40, 40);
        title.setGravity(17);
        title.setTextSize(20.0f);
        int numberOfRows = 5;
        EditText[] discountFields = new EditText[numberOfRows];
        for (int i = 0; i < numberOfRows; i++) {
            LinearLayout fieldRow = new LinearLayout(this.context);
            fieldRow.setLayoutParams(params);
            EditText field = new EditText(this.context);
            field.setId(i);
            // 8194 combines the number input class with the decimal flag, so the keyboard offers
            // digits and a decimal point.
            field.setInputType(8194);
            field.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            discountFields[i] = field;
            discountFields[i].setHint(StringUtils.newBuilder("İskonto ").append(i + 1).toString());
            fieldRow.addView(discountFields[i]);
            rowsLayout.addView(fieldRow);
        }
        dialogBuilder.setView(rowsLayout);
        dialogBuilder.setCustomTitle(title);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton("İptal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                discountEntries.clear();
                for (int i = 0; i < discountFields.length; i++) {
                    if (discountFields[i] != null) {
                        EditText field = discountFields[i];
                        // Empty fields are skipped. Text that does not parse as a number is
                        // dropped silently by the catch below, so one bad field never blocks the
                        // others.
                        if (!(field.getText().length() == 0)) {
                            try {
                                // Entries here are tagged 'E' rather than the 'T' used for cards,
                                // and each is named by its field's hint, so the second field
                                // yields İskonto 2.
                                discountEntries.add(new PriceRecord(discountFields[i].getHint().toString(), Double.valueOf(Double.parseDouble(discountFields[i].getText().toString())), 'E', Double.valueOf(0.0d)));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }
                dialog.dismiss();
                callback.accept(discountEntries);
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
