/*
 * Handles the choice of a report in a selection dialog by filling the query activity's filter and
 * report name. The clicked index selects the label from the activity's choices array. When the
 * filter's sort order is the online marker, the query text and graph value come either from the
 * activity's loaded query list or from the local BS_TERMINAL_QUERYS table. Otherwise a fixed where
 * clause is chosen by matching the label against known report titles, and maxRows is reset to 0.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

import com.lanterex.commerce.Sorgulama;

import app.util.StringUtils;

import java.util.HashMap;

public class QueryOptionClickListener implements DialogInterface.OnClickListener {
    public final Sorgulama queryActivity;

    public QueryOptionClickListener(Sorgulama activity) {
        this.queryActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reset first, so reportName stays null when the online branch finds no matching query or
        // its lookup fails.
        queryActivity.reportName=null;

        if(queryActivity.filter.sortOrder!=null) {
            if (queryActivity.filter.sortOrder.equals("Çevrimiçi")){
                if(queryActivity.reportTypeCheckBox.isChecked()) {
                    // The loop does not stop at a match, so the last query whose name contains the
                    // label wins. Its graph value becomes maxRows.
                    for (Sorgulama.QueryInfo query : queryActivity.loadQueries())
                    {
                        if(query.name.contains(queryActivity.choices[which].toString()))
                        {
                            queryActivity.filter.whereClause=query.query;
                            queryActivity.filter.maxRows=query.graph;
                            queryActivity.reportName=query.name;
                        }
                    }
                }
                else {
                    HashMap<String, Object> resultList = null;
                    try
                    {
                        // Only the first matching row is read, with QUERY as text and GRAPH as an
                        // integer.
                        Cursor resultSet = queryActivity.database.getReadableDatabase().query("BS_TERMINAL_QUERYS", new String[]{"QUERY", "GRAPH"}, "NAME=?", new String[]{queryActivity.choices[which].toString()}, null, null, null);
                        if (resultSet != null && resultSet.getCount() > 0)
                        {
                            resultSet.moveToFirst();

                            resultList = new HashMap<String, Object>();
                            resultList.put(resultSet.getColumnName(0), resultSet.getString(0));
                            resultList.put(resultSet.getColumnName(1), resultSet.getInt(1));
                        }
                        resultSet.close();
                    }
                    catch (Exception ex){
                        // On any lookup error a toast is shown, resultList stays null, and the
                        // click returns without changing the filter.
                        Toast.makeText(queryActivity, "Sorgu yüklenemedi", Toast.LENGTH_LONG).show();
                    }

                    if(resultList==null)
                        return;

                    // Keys come from the cursor's column names, which match the requested QUERY
                    // and GRAPH columns.
                    queryActivity.filter.whereClause=resultList.get("QUERY").toString();
                    queryActivity.filter.maxRows=(Integer)resultList.get("GRAPH");
                    queryActivity.reportName=queryActivity.choices[which].toString();

                }
            } else {
                // Titles are matched with contains, and a later match overwrites an earlier one.
                // When no title matches, whereClause keeps its previous value, although maxRows
                // and reportName are still set.
                if(queryActivity.choices[which].toString().contains("Faaliyet Raporu"))
                    queryActivity.filter.whereClause="((DATE_ >= BAS_TARIHI) AND (DATE_ <= BITIS_TARIHI))";

                if(queryActivity.choices[which].toString().contains("Cari Hesap Hareket Dökümü")) {
                    queryActivity.filter.whereClause=" (CLCARD.DEFINITION_ LIKE CARI_UNVANI) AND ";
                    // The name filter and the date range are joined through
                    // StringUtils.appendClause.
                    queryActivity.filter.whereClause = StringUtils.appendClause(new StringBuilder(), queryActivity.filter.whereClause, "((CLFLINE.DATE_ >= BAS_TARIHI) AND (CLFLINE.DATE_ <= BITIS_TARIHI))");
                }

                if(queryActivity.choices[which].toString().contains("Ayrıntılı Satış Raporu")) {
                    queryActivity.filter.whereClause=" (ITEMS.NAME LIKE STOK_ADI) AND ";
                    queryActivity.filter.whereClause = StringUtils.appendClause(new StringBuilder(), queryActivity.filter.whereClause, "((STLINE.DATE_ >= BAS_TARIHI) AND (STLINE.DATE_ <= BITIS_TARIHI))");
                }

                if(queryActivity.choices[which].toString().contains("Stok Durum Raporu")) {
                    queryActivity.filter.whereClause=" (GNTOTST.INVENNO=AMBAR_NO)";
                }

                if(queryActivity.choices[which].toString().contains("Tahsilat Listesi")) {
                    queryActivity.filter.whereClause="((DATE_ >= BAS_TARIHI) AND (DATE_ <= BITIS_TARIHI))";
                }

                // Built-in reports always get maxRows 0.
                queryActivity.filter.maxRows=0;
                queryActivity.reportName=queryActivity.choices[which].toString();
            }

        }
        else {

            // Same title matching as the offline branch, used when no sort order is set.
            if(queryActivity.choices[which].toString().contains("Faaliyet Raporu"))
                queryActivity.filter.whereClause="((DATE_ >= BAS_TARIHI) AND (DATE_ <= BITIS_TARIHI))";

            if(queryActivity.choices[which].toString().contains("Cari Hesap Hareket Dökümü")) {
                queryActivity.filter.whereClause=" (CLCARD.DEFINITION_ LIKE CARI_UNVANI) AND ";
                queryActivity.filter.whereClause = StringUtils.appendClause(new StringBuilder(), queryActivity.filter.whereClause, "((CLFLINE.DATE_ >= BAS_TARIHI) AND (CLFLINE.DATE_ <= BITIS_TARIHI))");
            }

            if(queryActivity.choices[which].toString().contains("Ayrıntılı Satış Raporu")) {
                queryActivity.filter.whereClause=" (ITEMS.NAME LIKE STOK_ADI) AND ";
                queryActivity.filter.whereClause = StringUtils.appendClause(new StringBuilder(), queryActivity.filter.whereClause, "((STLINE.DATE_ >= BAS_TARIHI) AND (STLINE.DATE_ <= BITIS_TARIHI))");
            }

            if(queryActivity.choices[which].toString().contains("Stok Durum Raporu")) {
                queryActivity.filter.whereClause=" (GNTOTST.INVENNO=AMBAR_NO)";
            }

            if(queryActivity.choices[which].toString().contains("Tahsilat Listesi")) {
                queryActivity.filter.whereClause="((DATE_ >= BAS_TARIHI) AND (DATE_ <= BITIS_TARIHI))";
            }

            queryActivity.filter.maxRows=0;
            queryActivity.reportName=queryActivity.choices[which].toString();
        }
    }
}
