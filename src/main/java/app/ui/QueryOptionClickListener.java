package app.ui;

import android.content.DialogInterface;
import android.database.Cursor;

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
        queryActivity.selectedQueryName=null;

        if(queryActivity.currentQuery.connectionType!=null) {
            if (queryActivity.currentQuery.connectionType.equals("Çevrimiçi")){
                if(queryActivity.onlineCheckBox.isChecked()) {
                    for (Sorgulama.QueryInfo query : queryActivity.getOnlineQueries())
                    {
                        if(query.name.contains(queryActivity.queryNames[which].toString()))
                        {
                            queryActivity.currentQuery.query=query.query;
                            queryActivity.currentQuery.graph=query.graph;
                            queryActivity.selectedQueryName=query.name;
                        }
                    }
                }
                else {
                    HashMap<String, Object> resultList = null;
                    try
                    {
                        Cursor resultSet = queryActivity.dbHelper.getReadableDatabase().query("BS_TERMINAL_QUERYS", new String[]{"QUERY", "GRAPH"}, "NAME=?", new String[]{queryActivity.queryNames[which].toString()}, null, null, null);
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

                    }

                    if(resultList==null)
                        return;

                    queryActivity.currentQuery.query=resultList.get("QUERY").toString();
                    queryActivity.currentQuery.graph=(Integer)resultList.get("GRAPH");
                    queryActivity. selectedQueryName=queryActivity.queryNames[which].toString();

                }
            } else {
                if(queryActivity.queryNames[which].toString().contains("Faaliyet Raporu"))
                    queryActivity.currentQuery.query="((DATE_ >= BAS_TARIHI) AND (DATE_ <= BITIS_TARIHI))";

                if(queryActivity.queryNames[which].toString().contains("Cari Hesap Hareket Dökümü")) {
                    queryActivity.currentQuery.query=" (CLCARD.DEFINITION_ LIKE CARI_UNVANI) AND ";
                    queryActivity.currentQuery.query = StringUtils.appendClause(new StringBuilder(), queryActivity.currentQuery.query, "((CLFLINE.DATE_ >= BAS_TARIHI) AND (CLFLINE.DATE_ <= BITIS_TARIHI))");
                }

                if(queryActivity.queryNames[which].toString().contains("Ayrıntılı Satış Raporu")) {
                    queryActivity.currentQuery.query=" (ITEMS.NAME LIKE STOK_ADI) AND ";
                    queryActivity.currentQuery.query = StringUtils.appendClause(new StringBuilder(), queryActivity.currentQuery.query, "((STLINE.DATE_ >= BAS_TARIHI) AND (STLINE.DATE_ <= BITIS_TARIHI))");
                }

                if(queryActivity.queryNames[which].toString().contains("Stok Durum Raporu")) {
                    queryActivity.currentQuery.query=" (GNTOTST.INVENNO=AMBAR_NO)";
                }

                if(queryActivity.queryNames[which].toString().contains("Tahsilat Listesi")) {
                    queryActivity.currentQuery.query="((DATE_ >= BAS_TARIHI) AND (DATE_ <= BITIS_TARIHI))";
                }

                queryActivity.currentQuery.graph=0;
                queryActivity. selectedQueryName=queryActivity.queryNames[which].toString();
            }

        }
        else {

            if(queryActivity.queryNames[which].toString().contains("Faaliyet Raporu"))
                queryActivity.currentQuery.query="((DATE_ >= BAS_TARIHI) AND (DATE_ <= BITIS_TARIHI))";

            if(queryActivity.queryNames[which].toString().contains("Cari Hesap Hareket Dökümü")) {
                queryActivity.currentQuery.query=" (CLCARD.DEFINITION_ LIKE CARI_UNVANI) AND ";
                queryActivity.currentQuery.query = StringUtils.appendClause(new StringBuilder(), queryActivity.currentQuery.query, "((CLFLINE.DATE_ >= BAS_TARIHI) AND (CLFLINE.DATE_ <= BITIS_TARIHI))");
            }

            if(queryActivity.queryNames[which].toString().contains("Ayrıntılı Satış Raporu")) {
                queryActivity.currentQuery.query=" (ITEMS.NAME LIKE STOK_ADI) AND ";
                queryActivity.currentQuery.query = StringUtils.appendClause(new StringBuilder(), queryActivity.currentQuery.query, "((STLINE.DATE_ >= BAS_TARIHI) AND (STLINE.DATE_ <= BITIS_TARIHI))");
            }

            if(queryActivity.queryNames[which].toString().contains("Stok Durum Raporu")) {
                queryActivity.currentQuery.query=" (GNTOTST.INVENNO=AMBAR_NO)";
            }

            if(queryActivity.queryNames[which].toString().contains("Tahsilat Listesi")) {
                queryActivity.currentQuery.query="((DATE_ >= BAS_TARIHI) AND (DATE_ <= BITIS_TARIHI))";
            }

            queryActivity.currentQuery.graph=0;
            queryActivity. selectedQueryName=queryActivity.queryNames[which].toString();
        }
    }
}
