/*
 * Handles a dialog button by building an HTML report of one order or invoice and handing it to
 * PrintHelper.shareFileByEmail. onClick reads the header row for ficheRef, joined with its
 * customer and payment plan, then reads the document's lines. It appends a header block, a line
 * table and four summary rows to one StringBuilder. The header cursor stays open across the line
 * query because the summary rows read their totals from it. The finished text is written as a
 * report file, and its path, a subject chosen from the type and TRCODE, and the input field's text
 * go to the mail call. Nothing is built or sent when the field is empty, when the type is neither
 * ORFICHE nor INVOICE, or when no header or line row is found.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import app.data.ReportMenu.ReportType;
import app.util.StringUtils;
import app.common.PrintHelper;

import java.io.File;
import java.util.HashMap;

public final class InvoiceReportListener implements DialogInterface.OnClickListener {
    public final EditText inputField;
    public final Context context;
    public final DbHelper database;
    /**
     * Logical reference of the header row; it is appended as text into the header query and into
     * the line query's ORDFICHEREF or INVOICEREF filter.
     */
    public final Integer ficheRef;
    /**
     * Only ORFICHE and INVOICE produce a report; for any other value sb2 stays empty, so no file
     * is written and nothing is shared.
     */
    public final ReportType docType;
    public final String title;

    public InvoiceReportListener(EditText inputField, Context context, DbHelper database, Integer ficheRef, ReportType docType, String title) {
        this.inputField = inputField;
        this.context = context;
        this.database = database;
        this.ficheRef = ficheRef;
        this.docType = docType;
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty field ends the click before any query runs, so no report is built for a blank
        // input.
        if (this.inputField.length() == 0)
            return;

        ReportType docTp = this.docType;
        Integer logicalRef = this.ficheRef;
        DbHelper db = this.database;
        Context ctx = this.context;
        String title = this.title;
        String reportTitle = "";
        // Stays 0 unless the header row is read; its only use is picking the mail subject at the
        // end.
        short tRCODE = 0;
        StringBuilder sb2 = new StringBuilder();
        // VCASE1 is both the table name and the alias prefix, so header columns come back as, for
        // example, ORFICHE_NET or INVOICE_NET, and every later getColumnIndex call must use the
        // same prefix.
        if (docTp == ReportType.ORFICHE || docTp == ReportType.INVOICE) {
            String VCASE1 = "";
            if (docTp == ReportType.ORFICHE) {
                VCASE1 = "ORFICHE";
                reportTitle = "Sipariş Belgesi";
            } else {
                VCASE1 = "INVOICE";
                reportTitle = "Fatura Detayı";
            }
            StringBuilder localQ = new StringBuilder();
            localQ.append("SELECT " + VCASE1 + ".DOCODE AS " + VCASE1 + "_BELGENO, ");
            localQ.append(VCASE1 + ".TRCODE AS " + VCASE1 + "_TRCODE, ");
            localQ.append(VCASE1 + ".DATE_ AS " + VCASE1 + "_TARIH, ");
            localQ.append(VCASE1 + ".ADDDISCOUNTS AS " + VCASE1 + "_ALTIINDTOPLAM ,");
            localQ.append(VCASE1 + ".TOTALDISCOUNTED AS " + VCASE1 + "_INDSIZTOPLAM,");
            localQ.append(VCASE1 + ".TOTALDISCOUNTS AS " + VCASE1 + "_TOPLAMINDIRIM,");
            // Pre-VAT total: a NETTOTAL of 118.00 with TOTALVAT 18.00 yields 100.00, which appears
            // later in the Toplam summary row.
            localQ.append(VCASE1 + ".NETTOTAL-TOTALVAT AS " + VCASE1 + "_TOPLAM,");
            localQ.append(VCASE1 + ".TOTALVAT AS " + VCASE1 + "_TOPLAMKDV,");
            localQ.append(VCASE1 + ".NETTOTAL AS " + VCASE1 + "_NET,");
            localQ.append(VCASE1 + ".GENEXP1 AS " + VCASE1 + "_ACIKLAMA1,");
            localQ.append(VCASE1 + ".GENEXP2 AS " + VCASE1 + "_ACIKLAMA2,");
            localQ.append(VCASE1 + ".GROSSTOTAL AS " + VCASE1 + "_BRUTTOPLAM,");
            localQ.append("CLCARD.CODE AS CAR_KOD, CLCARD.DEFINITION_ AS CAR_UNVAN, CLCARD.ADDR1 AS CAR_ADRES1, CLCARD.ADDR2 AS CAR_ADRES2, ");
            localQ.append("CLCARD.CITY AS CAR_SEHIR, CLCARD.TAXOFFICE AS CAR_VERGIDAIRE,");
            // Picks TAXNR when ISPERSCOMP is 0 and TCKNO for any other value.
            localQ.append("CASE CLCARD.ISPERSCOMP WHEN 0 THEN CLCARD.TAXNR ELSE CLCARD.TCKNO END AS CAR_VERGINO,");
            localQ.append("CLCARD.SPECODE AS CAR_OZELKOD, ");
            localQ.append("PAYPLANS.CODE AS ODEME_KODU, ");
            localQ.append("PAYPLANS.DEFINITION_ AS ODEME_ACIKLAMASI ");
            // The LEFT OUTER JOINs keep the header row when no customer or payment plan matches;
            // those columns then read as null.
            localQ.append("FROM " + VCASE1 + " " + " " + "LEFT OUTER JOIN CLCARD ");
            localQ.append(" ON " + VCASE1 + ".CLIENTREF = CLCARD.LOGICALREF " + "LEFT OUTER JOIN PAYPLANS ");
            localQ.append(" ON " + VCASE1 + ".PAYDEFREF = PAYPLANS.LOGICALREF WHERE " + VCASE1 + ".LOGICALREF =");
            localQ.append(logicalRef);
            String firmName = "";
            // This cursor is closed only at the end of the branch or on an early return, because
            // the summary rows read totals from it after the line cursor is closed.
            Cursor c = db.queryCursor(localQ.toString());
            // No header row means no report: the cursor is closed and the method returns before
            // anything is written.
            if (c.getCount() == 0) {
                c.close();
                return;
            }
            if (c.moveToFirst()) {
                tRCODE = c.getShort(c.getColumnIndex(VCASE1 + "_TRCODE"));
                // The XML declaration naming ISO-8859-9 comes first, with a leading space,
                // followed by the html and body tags.
                sb2.append(" <?xml version=\"1.0\" encoding=\"ISO-8859-9\"?>");
                sb2.append("<html>");
                sb2.append("<body>");
                HashMap ff = db.getFirmInfo();
                // A non-empty firm map must contain FIRM_NAME, because toString is called on that
                // value without a null check.
                if (ff != null && ff.size() != 0) {
                    firmName = ff.get("FIRM_NAME").toString().trim();
                }
                // CAR_UNVAN is null when no CLCARD row matched, and string concatenation then
                // prints the word null into the HTML.
                String custDef = c.getString(c.getColumnIndex("CAR_UNVAN"));
                sb2.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">" + reportTitle + "</font><br/>");
                sb2.append("<br/>");
                sb2.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Müşteri Ünvanı&emsp;:" + custDef
                        + "</font><br/>");
                sb2.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Belge No&emsp;&emsp;&emsp;:"
                        + c.getString(c.getColumnIndex(VCASE1 + "_BELGENO")) + "</font><br/>");
                sb2.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Tarihi&emsp;&emsp;&emsp;:"
                        + c.getString(c.getColumnIndex(VCASE1 + "_TARIH")) + "</font><br/>");

                sb2.append("<br/>");
                // IFNULL leaves lines without a matching item with an empty name. Line types 0 and
                // 5 show the item code, type 2 shows a discount label chosen by GLOBTRANS, and any
                // other type shows no code. Orders read ORFLINE by ORDFICHEREF and invoices read
                // STLINE by INVOICEREF; ORDER BY LINENO_ or INVOICELNNO keeps document order.
                String query = "SELECT IFNULL(I.NAME, '') NAME, O.VAT, O.DISCPER, O.AMOUNT, O.PRICE, O.TOTAL, O.LINETYPE, O.PARENTLNREF, O.LINEEXP, CASE " +
                        "  WHEN O.LINETYPE IN (0,5) AND O.GLOBTRANS=0 THEN I.CODE " +
                        "  WHEN O.LINETYPE=2 AND O.GLOBTRANS=0 THEN 'İndirim'" +
                        "  WHEN O.LINETYPE=2 AND O.GLOBTRANS=1 THEN 'Gnl.İndirim'" +
                        "  ELSE " +
                        "''END AS CODE FROM " + (docTp == ReportType.ORFICHE ? "ORFLINE" : "STLINE") + " O LEFT OUTER JOIN ITEMS I ON I.LOGICALREF=O.STOCKREF " +
                        (docTp == ReportType.ORFICHE ? "WHERE O.ORDFICHEREF=" + logicalRef + " ORDER BY LINENO_" : "WHERE O.INVOICEREF=" + logicalRef + " ORDER BY INVOICELNNO");
                Cursor lc = db.queryCursor(query);

                // A header without lines is treated like a missing document: both cursors are
                // closed and nothing is written or shared.
                if (lc.getCount() == 0) {
                    lc.close();
                    c.close();
                    return;
                }
                sb2.append("<table style=\"width:100%\">");

                if (lc.moveToFirst()) {
                    // Header row of eight columns, split over three appends; each data row below
                    // must emit the same eight cells in this order.
                    sb2.append(
                            "<tr>" + "<td> <font color=#3366ff><u>KODU"
                                    + "</u></font></td>"
                                    + "<td> <font color=#3366ff><u>AÇIKLAMA"
                                    + "</u></font></td>"
                                    + "<td> <font color=#3366ff><u>KDV"
                                    + "</u></font></td>"
                    );
                    sb2.append(
                            "<td> <font color=#3366ff><u>İSK."
                                    + "</u></font></td>"
                                    + "<td> <font color=#3366ff><u>MİKTAR"
                                    + "</u></font></td>"
                                    + "<td> <font color=#3366ff><u>B.FİYAT"
                                    + "</u></font></td>"
                                    + "<td> <font color=#3366ff><u>TUTAR"
                                    + "</u></font></td>"
                    );
                    sb2.append(
                            "<td> <font color=#3366ff><u>AÇIKLAMA"
                                    + "</u></font></td>"
                    );

                    sb2.append("</tr>");
                    // Each line row shows code, name, five numbers with two decimals and the line
                    // explanation; String.format uses the default locale, so a price of 12.5
                    // prints as 12.50, or as 12,50 under a Turkish locale.
                    do {
                        sb2.append("<tr>");
                        sb2.append("<td>" + lc.getString(lc.getColumnIndex("CODE")) + "</td>");
                        sb2.append("<td>" + lc.getString(lc.getColumnIndex("NAME")) + "</td>");
                        sb2.append("<td>" + String.format("%.2f", StringUtils.getDouble(lc,
                                "VAT")) + "</td>");
                        sb2.append("<td>" + String.format("%.2f", StringUtils.getDouble(lc,
                                "DISCPER")) + "</td>");
                        sb2.append("<td>" + String.format("%.2f", StringUtils.getDouble(lc,
                                "AMOUNT")) + "</td>");
                        sb2.append("<td>" + String.format("%.2f", StringUtils.getDouble(lc,
                                "PRICE")) + "</td>");
                        sb2.append("<td>" + String.format("%.2f", StringUtils.getDouble(lc,
                                "TOTAL")) + "</td>");
                        sb2.append("<td>" + lc.getString(lc.getColumnIndex("LINEEXP")) + "</td>");

                        sb2.append("</tr>");
                    } while (lc.moveToNext());

                }
                lc.close();
                // Summary rows: total discount, subtotal, total VAT and net
                for (int i = 0; i < 4; i++) {
                    // Five empty cells push the label into the sixth column (B.FİYAT) and the
                    // value into the seventh (TUTAR), so the totals line up under the line totals.
                    sb2.append("<tr>");
                    sb2.append("<td>" + "</td>");
                    sb2.append("<td>" + "</td>");
                    sb2.append("<td>" + "</td>");
                    sb2.append("<td>" + "</td>");
                    sb2.append("<td>" + "</td>");
                    if (i == 0) {
                        sb2.append("<td>" + "Toplam İndirim" + "</td>");
                        // Totals come from the header cursor c, which is still open at this point.
                        sb2.append("<td>" + String.format("%.2f", c.getDouble(c.getColumnIndex(VCASE1 + "_TOPLAMINDIRIM"))) + "</td>");

                    }
                    if (i == 1) {
                        sb2.append("<td>" + "Toplam" + "</td>");
                        sb2.append("<td>" + String.format("%.2f", c.getDouble(c.getColumnIndex(VCASE1 + "_TOPLAM"))) + "</td>");

                    }
                    if (i == 2) {
                        sb2.append("<td>" + "Toplam KDV" + "</td>");
                        sb2.append("<td>" + String.format("%.2f", c.getDouble(c.getColumnIndex(VCASE1 + "_TOPLAMKDV"))) + "</td>");

                    }
                    if (i == 3) {
                        sb2.append("<td>" + "Net" + "</td>");
                        sb2.append("<td>" + String.format("%.2f", c.getDouble(c.getColumnIndex(VCASE1 + "_NET"))) + "</td>");
                    }
                    sb2.append("</tr>");
                }

                sb2.append("</table>");
                sb2.append("<br/>");
                sb2.append("</body>");
                sb2.append("</html>");
            }
            c.close();
        }

        // sb2 is non-empty only when a header row and at least one line row were found.
        if (sb2.length() > 0) {
            String fileName = "Fatura.html";
            if (docTp == ReportType.ORFICHE)
                fileName = "Sipariş.html";
            // The path handed to the mail call is rebuilt below as MobileSales/Reports/fileName
            // under the base from StringUtils.buildPath, so it must match where writeReportFile
            // puts the file.
            PrintHelper.writeReportFile(fileName, sb2);
            File dir = new File(StringUtils.buildPath(new StringBuilder(), "/MobileSales/"));
            dir = new File(dir, "Reports");
            File file = new File(dir, fileName);
            String s1 = "text/plain";
            String path = file.getPath();
            String subject = "";
            // Orders get Alınan sipariş; invoices with TRCODE 7 or 8 get Satış Faturası, so a
            // TRCODE of 8 gives that subject, and any other code gives Fatura.
            if (docTp == ReportType.ORFICHE)
                subject = "Alınan sipariş";
            else if (tRCODE == 7 || tRCODE == 8)
                subject = "Satış Faturası";
            else
                subject = "Fatura";

            // The subject is passed twice, and the input field's current text goes last.
            PrintHelper.shareFileByEmail(ctx, s1, path, subject, subject, this.inputField.getText().toString());
        }
    }
}
