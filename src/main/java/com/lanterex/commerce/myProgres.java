/*
 * mealSend creates one instance per confirmed send, passing the document kind, its LOGICALREF and
 * a context, then calls the method of the same name with the recipient address. That method
 * queries the header joined to its client and payment plan, then the document lines. It builds an
 * HTML page with a customer block, a line table and four total rows before writing and sharing the
 * file. Only ORFICHE and INVOICE produce output; any other kind leaves the page empty, so nothing
 * is written or sent. The method returns false on every path, including a successful send.
 */
package com.lanterex.commerce;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.lanterex.commerce.Class.Global;
import app.common.PrintHelper;

import java.io.File;
import java.util.HashMap;

/**
 * Builds an HTML summary of one ORFICHE or INVOICE document, writes it to MobileSales/Reports and
 * hands it to PrintHelper.shareFileByEmail with the given address.
 */
class myProgres {
    /**
     * These fields are set once by the constructor; nothing is queried until the report method is
     * called.
     */
    final Global.eTableName etablename;
    final Integer docReferance;
    final Context cnt;

    myProgres(Global.eTableName etablename, Integer docReferance, Context cnt) {
        this.etablename = etablename;
        this.docReferance = docReferance;
        this.cnt = cnt;
    }
    /**
     * This is a method, not a constructor, because it declares a return type. Its false result
     * does not distinguish success from failure, and the address is passed on to shareFileByEmail
     * without checks.
     */
    boolean myProgres(String mealAddres) {
        StringBuilder Aciklama = new StringBuilder();
        // Declared outside the header block so the caption choice, made after the cursors close,
        // can still see the document's TRCODE.
        short tmpTrcode = 0;
        if (etablename == Global.eTableName.ORFICHE || etablename == Global.eTableName.INVOICE) {
            String HeadTabloAdi, belgeAciklama;
            if (etablename == Global.eTableName.ORFICHE) {
                HeadTabloAdi = "ORFICHE";
                belgeAciklama = "Sipariş Belgesi";
            } else {
                HeadTabloAdi = ("INVOICE");
                belgeAciklama = "Fatura Detayı";
            }
            // The alias prefix equals the table name, so columns are read back under names such as
            // ORFICHE_NET or INVOICE_NET.
            String sqlprefix = HeadTabloAdi;
            // Left outer joins keep the header row even when its client or payment plan is
            // missing. _TOPLAM is NETTOTAL minus TOTALVAT, and CAR_VERGINO takes TAXNR when
            // ISPERSCOMP is 0 and TCKNO otherwise.
            String sqltext1 = "SELECT " + HeadTabloAdi + ".DOCODE AS " + sqlprefix + "_BELGENO, " + HeadTabloAdi + ".TRCODE AS " + sqlprefix + "_TRCODE, " + HeadTabloAdi + ".DATE_ AS " + sqlprefix + "_TARIH, " +
                    HeadTabloAdi + ".ADDDISCOUNTS AS " + sqlprefix + "_ALTIINDTOPLAM ," + HeadTabloAdi + ".TOTALDISCOUNTED AS " + sqlprefix + "_INDSIZTOPLAM," + HeadTabloAdi + ".TOTALDISCOUNTS AS " + sqlprefix + "_TOPLAMINDIRIM," +
                    HeadTabloAdi + ".NETTOTAL-TOTALVAT AS " + sqlprefix + "_TOPLAM," + HeadTabloAdi + ".TOTALVAT AS " + sqlprefix + "_TOPLAMKDV," + HeadTabloAdi + ".NETTOTAL AS " + sqlprefix + "_NET," +
                    HeadTabloAdi + ".GENEXP1 AS " + sqlprefix + "_ACIKLAMA1," + HeadTabloAdi + ".GENEXP2 AS " + sqlprefix + "_ACIKLAMA2," + HeadTabloAdi + ".GROSSTOTAL AS " + sqlprefix + "_BRUTTOPLAM," +
                    "CLCARD.CODE AS CAR_KOD, CLCARD.DEFINITION_ AS CAR_UNVAN, CLCARD.ADDR1 AS CAR_ADRES1, CLCARD.ADDR2 AS CAR_ADRES2, CLCARD.CITY AS CAR_SEHIR, CLCARD.TAXOFFICE AS CAR_VERGIDAIRE," +
                    "CASE CLCARD.ISPERSCOMP WHEN 0 THEN CLCARD.TAXNR ELSE CLCARD.TCKNO END AS CAR_VERGINO," +
                    "CLCARD.SPECODE AS CAR_OZELKOD, PAYPLANS.CODE AS ODEME_KODU, PAYPLANS.DEFINITION_ AS ODEME_ACIKLAMASI FROM " + HeadTabloAdi + "  LEFT OUTER JOIN CLCARD  ON " + HeadTabloAdi + ".CLIENTREF = CLCARD.LOGICALREF " +
                    "LEFT OUTER JOIN PAYPLANS  ON " + HeadTabloAdi + ".PAYDEFREF = PAYPLANS.LOGICALREF WHERE " + HeadTabloAdi + ".LOGICALREF =" + String.valueOf(docReferance);
            Cursor cursorHead = TransferService.databaseadapter.queryCursor(sqltext1);
            // With no header row nothing is written or sent, and the cursor is closed before the
            // early return.
            if (cursorHead.getCount() == 0) {
                cursorHead.close();
                return (false);
            }
            if (cursorHead.moveToFirst()) {
                // This is read while the cursor is on its first row; only that one header row is
                // used.
                tmpTrcode = cursorHead.getShort(cursorHead.getColumnIndex(sqlprefix + "_TRCODE"));
                Aciklama.append(" <?xml version=\"1.0\" encoding=\"ISO-8859-9\"?>");
                Aciklama.append("<html>");
                Aciklama.append("<body>");
                String firmName = "";
                HashMap tmpHas = TransferService.databaseadapter.getFirmInfo();
                if (tmpHas != null && tmpHas.size() != 0) {
                    firmName = tmpHas.get("FIRM_NAME").toString().trim();
                }
                Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">" + belgeAciklama + "</font><br/>");
                Aciklama.append("<br/>");
                // Header fields are looked up by the aliases defined in the query above, so
                // renaming an alias there breaks these getColumnIndex calls.
                Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Müşteri Ünvanı&emsp;:" + cursorHead.getString(cursorHead.getColumnIndex("CAR_UNVAN")) + "</font><br/>");
                Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Belge No&emsp;&emsp;&emsp;:" + cursorHead.getString(cursorHead.getColumnIndex(sqlprefix + "_BELGENO")) + "</font><br/>");
                Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Tarihi&emsp;&emsp;&emsp;:" + cursorHead.getString(cursorHead.getColumnIndex(sqlprefix + "_TARIH")) + "</font><br/>");
                Aciklama.append("<br/>");
                // CODE is the item code for line types 0 and 5 when GLOBTRANS is 0. Type 2 gives
                // 'İndirim' when GLOBTRANS is 0 and 'Gnl.İndirim' when it is 1; every other line
                // gives an empty CODE. NAME is '' for lines without an item. Orders read ORFLINE by
                // ORDFICHEREF in LINENO_ order, invoices STLINE by INVOICEREF in INVOICELNNO order.
                Cursor cursorLine = TransferService.databaseadapter.queryCursor("SELECT IFNULL(I.NAME, '') NAME, O.VAT, O.DISCPER, O.AMOUNT, O.PRICE, O.TOTAL, O.LINETYPE, O.PARENTLNREF, O.LINEEXP, " +
                        "CASE   WHEN O.LINETYPE IN (0,5) AND O.GLOBTRANS=0 THEN I.CODE  " +
                        " WHEN O.LINETYPE=2 AND O.GLOBTRANS=0 THEN 'İndirim' " +
                        " WHEN O.LINETYPE=2 AND O.GLOBTRANS=1 THEN 'Gnl.İndirim' " +
                        " ELSE ''END AS CODE FROM " + (etablename == Global.eTableName.ORFICHE ? "ORFLINE" : "STLINE") + " O LEFT OUTER JOIN ITEMS I ON I.LOGICALREF=O.STOCKREF WHERE O." +
                        (etablename == Global.eTableName.ORFICHE ? "ORDFICHEREF=" + String.valueOf(docReferance) + " ORDER BY LINENO_" : "INVOICEREF=" + String.valueOf(docReferance) + " ORDER BY INVOICELNNO") );

                // A header with no lines also aborts without sending, and both cursors are closed
                // first.
                if (cursorLine.getCount() == 0) {
                    cursorLine.close();
                    cursorHead.close();
                    return (false);
                }
                //****** SATIR BASLIKLARI
                Aciklama.append("<table style=\"width:100%\">");


                // The column header row is written once, before the first line.
                if (cursorLine.moveToFirst()) {
                    Aciklama.append("<tr>");


                    Aciklama.append("<td>"+" <font color="+"#"+"3366ff>"+"<"+"u>"+"KODU"+"<"+"/"+"u></font></td>");
                    Aciklama.append("<td>"+" <font color="+"#"+"3366ff>"+"<"+"u>"+"AÇIKLAMA"+"<"+"/"+"u></font></td>");
                    Aciklama.append("<td>"+" <font color="+"#"+"3366ff>"+"<"+"u>"+"KDV"+"<"+"/"+"u></font></td>");
                    Aciklama.append("<td>"+" <font color="+"#"+"3366ff>"+"<"+"u>"+"İSK."+"<"+"/"+"u></font></td>");
                    Aciklama.append("<td>"+" <font color="+"#"+"3366ff>"+"<"+"u>"+"MİKTAR"+"<"+"/"+"u></font></td>");
                    Aciklama.append("<td>"+" <font color="+"#"+"3366ff>"+"<"+"u>"+"B.FİYAT"+"<"+"/"+"u></font></td>");
                    Aciklama.append("<td>"+" <font color="+"#"+"3366ff>"+"<"+"u>"+"TUTAR"+"<"+"/"+"u></font></td>");
                    Aciklama.append("<td>"+" <font color="+"#"+"3366ff>"+"<"+"u>"+"AÇIKLAMA"+"<"+"/"+"u></font></td>");
                    Aciklama.append("</tr>");

                    // A do-while is used because moveToFirst has already placed the cursor on the
                    // first line. Numbers use String.format with the device locale and two
                    // decimals, so a quantity of 3 shows as 3.00 or 3,00.
                    do {
                        Aciklama.append("<tr>");
                        // CODE is empty for line types the SQL CASE does not name, and NAME is
                        // empty when no item matches.
                        Aciklama.append("<td>" + cursorLine.getString(cursorLine.getColumnIndex("CODE")) + "</td>");
                        Aciklama.append("<td>" + cursorLine.getString(cursorLine.getColumnIndex("NAME")) + "</td>");
                        Aciklama.append("<td>" + String.format("%.2f", cursorLine.getDouble(cursorLine.getColumnIndex("VAT"))) + "</td>");
                        Aciklama.append("<td>" + String.format("%.2f", cursorLine.getDouble(cursorLine.getColumnIndex("DISCPER"))) + "</td>");
                        Aciklama.append("<td>" + String.format("%.2f", cursorLine.getDouble(cursorLine.getColumnIndex("AMOUNT"))) + "</td>");
                        Aciklama.append("<td>" + String.format("%.2f", cursorLine.getDouble(cursorLine.getColumnIndex("PRICE"))) + "</td>");
                        Aciklama.append("<td>" + String.format("%.2f", cursorLine.getDouble(cursorLine.getColumnIndex("TOTAL"))) + "</td>");
                        Aciklama.append("<td>" + cursorLine.getString(cursorLine.getColumnIndex("LINEEXP")) + "</td>");
                        Aciklama.append("</tr>");

                    } while (cursorLine.moveToNext());
                }
                // The line cursor is finished here; the totals below still read the header cursor,
                // which stays open on its first row.
                cursorLine.close();
                // Four footer rows follow in the order Toplam İndirim, Toplam, Toplam KDV and Net.
                // Each has five empty cells, so the label and value fall under the B.FİYAT and
                // TUTAR columns and the last column stays empty.
                for (int i = 0; i < 4; i++) {
                    Aciklama.append("<tr>");
                    Aciklama.append("<td>" + "</td>");
                    Aciklama.append("<td>" + "</td>");
                    Aciklama.append("<td>" + "</td>");
                    Aciklama.append("<td>" + "</td>");
                    Aciklama.append("<td>" + "</td>");
                    if (i == 0) {
                        Aciklama.append("<td>" + "Toplam İndirim" + "</td>");
                        Aciklama.append("<td>" + String.format("%.2f", cursorHead.getDouble(cursorHead.getColumnIndex(sqlprefix + "_TOPLAMINDIRIM"))) + "</td>");
                    }
                    if (i == 1) {
                        Aciklama.append("<td>" + "Toplam" + "</td>");
                        Aciklama.append("<td>" + String.format("%.2f", cursorHead.getDouble(cursorHead.getColumnIndex(sqlprefix + "_TOPLAM"))) + "</td>");
                    }
                    if (i == 2) {
                        Aciklama.append("<td>" + "Toplam KDV" + "</td>");
                        Aciklama.append("<td>" + String.format("%.2f", cursorHead.getDouble(cursorHead.getColumnIndex(sqlprefix + "_TOPLAMKDV"))) + "</td>");
                    }
                    if (i == 3) {
                        Aciklama.append("<td>" + "Net" + "</td>");
                        Aciklama.append("<td>" + String.format("%.2f", cursorHead.getDouble(cursorHead.getColumnIndex(sqlprefix + "_NET"))) + "</td>");
                    }
                    Aciklama.append("</tr>");
                }
                //**** TABLE SON
                Aciklama.append("</table>");
                Aciklama.append("<br/>");
                Aciklama.append("</body>");
                Aciklama.append("</html>");
            }
            // Closed here on the normal path; the early returns above close it themselves.
            cursorHead.close();
        }
        // The page is empty only when the kind is neither ORFICHE nor INVOICE or when the header
        // cursor could not move to its first row.
        if (Aciklama.length() > 0) {
            String filename;
            // Each kind uses one fixed name, so every send replaces the previous file of that kind
            // in Reports.
            if (etablename == Global.eTableName.ORFICHE)
                filename = "Sipariş.html";
            else
                filename = "Fatura.html";
            Helper.writeToSDFile(filename, Aciklama);
            String type = "text/plain";
            // Rebuilt from the same folder parts that writeToSDFile uses, so both must change
            // together.
            String mediaPath = new File(new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/", "Reports"), filename).getPath();
            String captionText;
            if (etablename == Global.eTableName.ORFICHE)
                captionText = "Alınan sipariş";
            else {
                // Invoices with TRCODE 7 or 8 get the caption Satış Faturası and any other invoice
                // gets Fatura; orders get Alınan sipariş.
                if (tmpTrcode != 7 && tmpTrcode != 8)
                    captionText = "Fatura";
                else
                    captionText = "Satış Faturası";
            }
            // The caption is passed twice, and the address is the one the user confirmed in the
            // dialog.
            PrintHelper.shareFileByEmail(cnt, type, mediaPath, captionText, captionText, mealAddres);

        }
        // False is returned even after the report has been shared.
        return (false);
    }

}
