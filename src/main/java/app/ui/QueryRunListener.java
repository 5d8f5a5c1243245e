/*
 * Runs the report selected on the query screen. In the online mode it refuses SQL containing
 * DELETE, DROP or UPDATE and fills in the access-key and sales-code placeholders. It then hands
 * the SQL to a QueryTask that loads the server result into TEMP_QUERY and notifies a
 * ReportQueryCallback. Any other mode builds the report through generateReport. Errors are shown
 * as long toasts.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import app.common.PrintHelper;

import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.R;
import com.lanterex.commerce.Sorgulama;

public class QueryRunListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Seçili sorguyu al
        final String selectedQuery = this.queryScreen.filter.whereClause;
        // Hidden before any check, so it stays hidden even when no query is selected or the run
        // fails.
        this.queryScreen.printButton.setVisibility(View.GONE);
        // Sorgu string i seçili mi?
        if (selectedQuery != null) {

            try {
                final String mType = this.queryScreen.filter.sortOrder;
                if (mType != null && mType.equals("Çevrimiçi")) {
                    // This is a case-insensitive substring match, so the word anywhere in the
                    // text, even inside a column name, stops the query.
                    if (selectedQuery.toUpperCase().contains("DELETE") || selectedQuery.toUpperCase().contains("DROP") || selectedQuery.toUpperCase().contains("UPDATE")) {
                        Toast.makeText(this.queryScreen, "Sorgu çalıştırılamaz !..",
                                Toast.LENGTH_LONG).show();
                    } else {
                        String finalSql = selectedQuery;
                        if (finalSql.contains("CARI_YETKI_KODU_FIXED")) {
                            // The current user's access keys replace the placeholder. An empty
                            // result becomes '' so the SQL still has a literal in that place.
                            String parameterString = queryScreen.database.getAccessKeys(26,HomeActivity.currentUser.userId);
                            if (parameterString.length() <= 0)
                                parameterString = "''";
                            finalSql = finalSql.replace("CARI_YETKI_KODU_FIXED", parameterString);
                        }
                        if (finalSql.contains("SALES_CODE_FIXED")) {
                            // The current user's code is wrapped in quotes before it replaces the
                            // placeholder, so it goes into the SQL as a string literal.
                            finalSql = finalSql.replace("SALES_CODE_FIXED", PrintHelper.wrapInQuotes(HomeActivity.currentUser.code));
                        }
                        this.queryScreen.findViewById(R.id.llreportView).setVisibility(View.VISIBLE);
                        // The callback is assigned after execute. This still works because
                        // onPostExecute runs later on the main thread, after this click handler
                        // has returned.
                        QueryTask asy = new QueryTask(this.queryScreen, finalSql, "TEMP_QUERY", true);
                        asy.execute(new String[0]);
                        ReportQueryCallback reportQueryCallback = new ReportQueryCallback(this.queryScreen);
                        asy.callback = reportQueryCallback;
                    }
                } else
                    this.queryScreen.generateReport();
            } catch (Exception ex) {
                Toast.makeText(this.queryScreen, "HATA :" + ex.toString(),
                        Toast.LENGTH_LONG).show();
            } catch (OutOfMemoryError err) {
                Toast.makeText(this.queryScreen, "HATA :" + err.toString(),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Sorgu string i seçili değilse uyarı ver
        Toast.makeText(this.queryScreen, "Sorgu seçilmeli. ", Toast.LENGTH_LONG).show();
    }

    public final Sorgulama queryScreen;

    public QueryRunListener(final Sorgulama sorgulama) {
        this.queryScreen = sorgulama;
    }
}
