/*
 * The listener matches each column spec to the input whose hint equals the spec's label. It turns
 * the typed text into a quoted SQL literal suited to the column type and writes it into the
 * screen's filter where clause in place of the spec's token.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.common.PrintHelper;

import com.lanterex.commerce.Sorgulama;

import java.text.SimpleDateFormat;

// Replaces the placeholders in the query's where clause with the values typed into the matching inputs.
public class QueryFillListener implements DialogInterface.OnClickListener {
    public final Sorgulama screen;
    public final EditText[] inputs;

    public QueryFillListener(Sorgulama sorgulama, EditText[] et) {
        this.screen = sorgulama;
        this.inputs = et;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // In each columnSpecs row, index 0 is the token searched for in whereClause, index 1 is
        // the label matched against an input hint, and index 2 is the type name, "String" or
        // "Date".
        for (int i = 0; i < screen.columnSpecs.length; i++) {
            for (int j = 0; j < inputs.length; j++) {
                if (inputs[j] == null) continue;

                if (screen.columnSpecs[i][1].equals(inputs[j].getHint())) {
                    String filterValue = inputs[j].getText().toString();

                    if (screen.columnSpecs[i][2].equals("String")) {
                        // For the STOK_ADI and CARI_UNVANI tokens, a quoted empty value is
                        // replaced by a quoted %.
                        filterValue = quoteLiteral(filterValue);
                        if (screen.columnSpecs[i][0].equals("STOK_ADI") || screen.columnSpecs[i][0].equals("CARI_UNVANI")) {
                            if (filterValue.equals("''")) {
                                filterValue = PrintHelper.wrapInQuotes("%");
                            }
                        }
                    }

                    if (screen.columnSpecs[i][2].equals("Date")) {
                        // A date typed as day, month, year with slashes or dashes is rewritten as
                        // year-month-day with a zero time before it is quoted.
                        SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
                        String filterValueFixed = filterValue.replace('-', '/');
                        SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            filterValueFixed = targetFormat.format(originalFormat.parse(filterValueFixed));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        filterValue = quoteLiteral(filterValueFixed);
                    }

                    // String.replace swaps every occurrence of the token, and whereClause itself
                    // keeps the result.
                    screen.filter.whereClause = screen.filter.whereClause.replace(screen.columnSpecs[i][0], filterValue);
                }
            }
        }

        dialog.dismiss();
    }

    /**
     * Single quotes are doubled before wrapping, so O'Neil becomes O''Neil inside the quotes.
     */
    private static String quoteLiteral(String value) {
        return PrintHelper.wrapInQuotes(value.replace("'", "''"));
    }
}
