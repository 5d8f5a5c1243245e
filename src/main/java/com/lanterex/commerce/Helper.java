/*
 * Static helpers for an Android sales app: dp-to-pixel conversion, lenient string checks and
 * number parsing, padding, Turkish number-to-words for money amounts, clock times packed into
 * integers, UTF16 files under MobileSales on external storage, HTML cash-collection receipts, and
 * a paged A4 PDF table drawn from JSON rows. Database reads go through the shared static
 * TransferService.databaseadapter, which must be ready before the report and mail helpers run.
 * Report helpers write a file with writeToSDFile into MobileSales/Reports, then rebuild that same
 * path for PrintHelper.shareFileByEmail. mealSend only collects an address in a dialog; myProgres
 * builds and sends the order or invoice report after the user confirms.
 */
package com.lanterex.commerce;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanterex.commerce.Class.Global;
import com.lanterex.commerce.Class.PrintOrientation;
import com.lanterex.commerce.Class.SayfaYapisi;
import com.lanterex.commerce.Class.UserInfo;
import app.common.PrintHelper;
import app.data.DocumentInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class Helper {
    /**
     * Converts density-independent pixels using the activity's display metrics; the cast truncates
     * toward zero, so 3 dp at density 1.5 gives 4.5 and returns 4, while 10 dp at density 2.0
     * returns 20.
     */
    public static int getPixelsFromDPs(Activity activity, int dps){
            Resources r = activity.getResources();
            int  px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
            return px;
    }
    static public boolean getActive(Context _context, UserInfo u){
        return true;
    }
    /**
     * Narrows the double to float before rounding, so only about seven significant digits survive;
     * with places 2, 12.3456 becomes 1234.56, rounds to 1235 and comes back as 12.35.
     */
    static public double RoundToNearest(double value, int places) {
        return roundOff((float) value, places);
    }
    static double roundOff(float a, int position)
    {
        // Scales by 10^position so the last digit to keep sits just left of the point; Math.round
        // on a float returns an int, so scaled values beyond the int range clamp to its limits. A
        // negative position rounds to tens, hundreds and so on: 1234 with -1 gives 123.4, then
        // 123, then 1230.
        float temp = (float) (a * Math.pow(10, position));
        temp = (float) Math.round(temp);
        // Dividing by the double power returns a double, so the result carries the usual binary
        // representation error of a decimal fraction.
        return temp / Math.pow(10, position);
    }
    //*************** string durumları kontrolü**********************
    public static boolean isNullOrEmpty(String s) {
        // No trimming is done, so a string of spaces counts as non-empty here; isNullOrWhitespace
        // covers that case.
        return s == null || s.length() == 0;
    }
    /**
     * Because isWhitespace returns false for length zero, an empty string gives false here, while
     * null and all-whitespace strings give true.
     */
    public static boolean isNullOrWhitespace(String s) {
        return s == null || isWhitespace(s);
    }
    /**
     * Stops at the first non-whitespace character; Character.isWhitespace also counts tabs and
     * line breaks.
     */
    private static boolean isWhitespace(String s) {
        int length = s.length();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return (false);
                }
            }
            return true;
        }
        return false;
    }
    //***************************************************************
    //************* string degisken sayi mi ********************
    static public boolean isNumeric(String string) {
        // Accepts an optional sign, at least one digit and an optional fraction that itself needs
        // a digit: "-3.25" and "+7" pass, while "1.", ".5", "1e3" and "1,5" fail. A null argument
        // throws NullPointerException because matches is called on it.
        return string.matches("^[-+]?\\d+(\\.\\d+)?$");
    }
    //**********************************************************
    //----------------  int double short değerleri (non fail)
    static public Short toShort(Object value) {
        short x;
        try
        {
            x=Short.parseShort(String.valueOf(value));
        }
        catch (Exception e)
        {
            x=0;
        }
        return x;
    }
    /**
     * Same fallback as toShort, so a failed parse cannot be told apart from a real zero.
     * Integer.parseInt does not trim, so " 5" and "12.0" both give 0.
     */
    static public Integer toInt(Object value) {
        int x;
        try
        {
            x=Integer.parseInt(String.valueOf(value));
        }
        catch (Exception e)
        {
            x=0;
        }
        return x;
    }
    /**
     * Double.parseDouble trims surrounding whitespace and accepts exponents and "NaN", so " 1e3 "
     * gives 1000.0; null and other unparsable input give 0.0.
     */
    static public Double toDouble(Object value) {
        double x;
        try
        {
            x=Double.parseDouble(String.valueOf(value));
        }
        catch (Exception e)
        {
            x=0;
        }
        return x;
    }
    //----------------------------------------------------------
    //-----------String formatlarını gerçekleştirir --------------
    static public String padLeft(String padding, int n) {
        return String.format("%"+ n +"s", padding).replace(' ','0');
    }
    /**
     * Same as padLeft above but fills with the given character; SayiToYazi uses it with '0' to
     * reach 30 digits.
     */
    static public String padLeft(String padding, int n,char replace) {
        return String.format("%"+ n +"s", padding).replace(' ',replace);
    }
    /**
     * Left-justifies and fills to the right with '0', so padRight("5", 2) gives "50"; inner spaces
     * become '0' as well.
     */
    static public String padRight(String padding, int n) {
        return String.format("%-"+ n +"s", padding).replace(' ','0');
    }
    static public String padRight(String padding, int n,char replace) {
        return String.format("%-"+ n +"s", padding).replace(' ',replace);
    }

    /**
     * Instance method, unlike its neighbours: prefixes the short table name with LG_ and the firm
     * number from the database adapter, zero-padded to three digits, so firm 5 and ITEMS give
     * LG_005_ITEMS. A firm number longer than three digits is kept whole.
     */
    public String LongTable(String shortTable) {
        return  "LG_" + padLeft(TransferService.databaseadapter.getFirmNr().toString(), 3) + "_" + shortTable;
    }
    /**
     * With prefix true the name is repeated after a space, e.g. CLCARD becomes "CLCARD CLCARD",
     * which SQL reads as the table followed by an alias of the same name.
     */
    static public String tableName(String table, boolean prefix) {
        return (prefix ? (table + " " + table) : table);
    }
    //--------------------------------------------------------------
    //------------- Sayıyı Text haline dönüştürme - başi çok
    public static String SayiToYazi(String sayi) {
        String birler[] = {"", "Bir", "İki", "Üç", "Dört", "Beş", "Altı", "Yedi", "Sekiz", "Dokuz"};
        String onlar[] = {"", "On", "Yirmi", "Otuz", "Kırk", "Elli", "Altmış", "Yetmiş", "Seksen", "Doksan"};
        String binler[] = {"oktilyon", "septilyon", "seksilyon", "kentilyon", "katrilyon", "trilyon", "milyar", "Milyon", "Bin", ""};
        String temp, sonuc = "";
        int max_basamak = 30, basamaklar[] = new int[3];
        String s = padLeft(sayi, max_basamak, '0');
        for (int i = 0; i < 10; i++) {
            // Subtracting 48, the character code of '0', turns each digit character into its value
            // 0 to 9; group i covers characters 3i to 3i+2.
            basamaklar[0] = s.charAt(i * 3) - 48;
            basamaklar[1] = s.charAt(i * 3 + 1) - 48;
            basamaklar[2] = s.charAt(i * 3 + 2) - 48;
            // Turkish says Yüz, not BirYüz, for one hundred, so a hundreds digit of 1 gets no unit
            // word.
            if (basamaklar[0] == 0)
                temp = "";
            else if (basamaklar[0] == 1)
                temp = "Yüz";
            else
                temp = birler[basamaklar[0]] + "Yüz";
            temp = temp + onlar[basamaklar[1]] + birler[basamaklar[2]];
            // The scale word is added only for non-zero groups, so zero groups, such as the middle
            // groups of 1000000, contribute nothing.
            if (!temp.isEmpty())
                temp = temp + binler[i];
            // Turkish says Bin, not BirBin, for one thousand; the thousands group is i == 8, so
            // 1000 gives Bir for group 001, BirBin after the scale word, and then Bin. Larger
            // scales such as BirMilyon stay unchanged.
            if (i > 1 && (temp.equals("BirBin")))
                temp = "Bin";
            if (!temp.isEmpty()) sonuc += temp;
        }
        // All-zero input produces no words, so the result falls back to Sıfır.
        if (sonuc.isEmpty()) sonuc = "Sıfır";
        return sonuc;
    }
 // sayı yazıya çevirir
    private static String SayiyiYaziyaCevir_(long sayi) {
        String birlik[] = {"", "Bir", "İki", "Üç", "Dört", "Beş", "Altı", "Yedi", "Sekiz", "Dokuz"};
        String onluk[] = {"", "On", "Yirmi", "Otuz", "Kırk", "Elli", "Altmış", "Yetmiş", "Seksen", "Doksan"};
        String yuzluk[] = {"", "Yüz", "İkiyüz", "Üçyüz", "Dörtyüz", "Beşyüz", "Altıyüz", "Yediyüz", "Sekizyüz", "Dokuzyüz"};
        String binlik[] = {"", "Bin", "İkibin", "Üçbin", "Dörtbin", "Beşbin", "Altıbin", "Yedibin", "Sekizbin", "Dokuzbin"};
        long birler;
        long onlar;
        long yuzler;
        long binler;
        birler = sayi % 10;
        onlar = (sayi / 10) % 10;
        yuzler = (sayi / 100) % 10;
        binler = (sayi / 1000) % 10;
        String sonuc = binlik[(int) binler] + yuzluk[(int) yuzler] + onluk[(int) onlar] + birlik[(int) birler];
        return sonuc;
    }
 // double türündeki sayıyı gerekli para birimi ile yazıya çevirir
    public static String Yaziileyaz(double aSayi) {
        String yaz, LocCTypeName = "Lira", LocCTypeSecName = "Kuruş";
        if (aSayi <= 0) {
            yaz = "";
        } else {
            // Locale.US fixes '.' as the decimal separator whatever the device locale is, so
            // lastIndexOf('.') finds the split point; %.2f rounds the amount to two decimals
            // first.
            String Temp = String.format(Locale.US, "%.2f", aSayi);
            int i = Temp.lastIndexOf('.');
            // The period's local currency type chooses the unit names: 162 switches to AZN and
            // Qepik, and any other value keeps Lira and Kuruş. Switching on the Integer unboxes
            // it, so the adapter must not return null here.
            Integer LocTypeNum = TransferService.databaseadapter.getPeriodLocalType();
            switch (LocTypeNum) {
                case 162: //Azeri Manat 162
                    LocCTypeName = "AZN";
                    LocCTypeSecName = "Qepik";
                    break;
                case 1://Turk Lirasi 1
                default:
                    break;
            }
            yaz = SayiToYazi(Temp.substring(0, i)) + " " + LocCTypeName;
            // %.2f always gives exactly two fraction digits, so padRight leaves them unchanged,
            // and a fraction of 00 adds no sub-unit words.
            if (Integer.parseInt(Temp.substring(i + 1)) != 0) {
                yaz = yaz + " " + SayiToYazi(padRight(Temp.substring(i + 1), 2)) + " " + LocCTypeSecName;
            }
        }
        return yaz;
    }
 // ss:dd:sn metnini saat, dakika ve saniye baytlarına paketlenmiş zaman değerine çevirir
    public static Integer TimeCalc(String ftime) {
        try {
            String a[] = ftime.split(":");
            return (Integer.parseInt(a[0]) * 16777216) + (Integer.parseInt(a[1]) * 65536) + (Integer.parseInt(a[2]) * 256);
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Unpacks only the hour and minute bytes, without zero padding, and drops the seconds:
     * 221060608 gives 13 and 2956800 / 65536 = 45, so "13:45". A null argument fails on unboxing,
     * is caught, and gives an empty string.
     */
    public static String TimeCalc(Integer Ftime) {
        String Result = "";
        try {
            return Ftime / 16777216 + ":" + Ftime % 16777216 / 65536;
        } catch (Exception e) {
        }
        return Result;
    }
 // aslinda currency icin kullanildi ...
    public static String TlNumberFormat(Double aSay, boolean simge) {
        NumberFormat n = NumberFormat.getCurrencyInstance(Locale.getDefault());
        String temp = n.format(aSay);
        if (!isNumeric(temp.substring(0, 1)))
            temp = temp.substring(1);
        if (simge) {
            return temp;
        } else {
            if (temp.indexOf('T') > 0) {
                return temp.substring(0, temp.indexOf('T'));
            } else {
                return temp;
            }
        }
    }
 // raporu oluşturur bu metodda path olmadan oluşturuyor
    public static void writeToSDFile(String filename, StringBuilder text) {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/","Reports");
        dir.mkdirs();
        File file = new File(dir, filename);
        try {
            Writer out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF16"));
            try {
                out.write(text.toString());
            } finally {
                // Closing in finally releases the stream even when write throws; close also
                // flushes the BufferedWriter, and without it the buffered text might never reach
                // the file.
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
 //  json raporu path dahil olarak oluşturur
    public static void writeToJSONFile(String path,String filename, String text, boolean DeleteFile) {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/",path);
        dir.mkdirs();
        File file = new File(dir, filename);
        if (DeleteFile)
            file.delete();
        try {
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF16"));
            try {
                out.write(text.toString());
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
 //  Temps klasöründeki json dosyasını okur, okunamazsa null döner
    public static String readFromJSONFile(String filename) {
        String Result = null;
        try {
            // Because the Temps folder is fixed, only files written by writeToJSONFile with path
            // Temps can be read back.
            File fileDir = new File(android.os.Environment.getExternalStorageDirectory().getPath() + "/MobileSales/Temps/" + filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileDir), "UTF16"));
            String line;
            StringBuilder total = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // readLine strips line terminators and each line is rejoined with a newline
                // character, so CRLF becomes LF and the result ends with a newline even when the
                // file did not.
                total.append(line).append('\n');
            }
            Result = total.toString();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Result;
    }
 //  nakit tahsilatı meilden göndermek için kullanılıyor
    public static void mailCreditSend(Context cnt, Integer docReferance) {
        String genExp = "";
        Double credit = 0d;
        int clientId = 0;
        Cursor cursorHead = TransferService.databaseadapter.queryCursor("SELECT * FROM CLFICHE WHERE LOGICALREF=" + docReferance);
        if (cursorHead.moveToFirst()) {
            clientId = cursorHead.getInt(cursorHead.getColumnIndex("CLCARDREF"));
            genExp = cursorHead.getString(cursorHead.getColumnIndex("GENEXP1"));
            credit = cursorHead.getDouble(cursorHead.getColumnIndex("CREDIT"));
        }
        if (cursorHead != null) {
            cursorHead.close();
        }
        int bankId = TransferService.databaseadapter.queryInt("CLFLINE", "BANKACCREF", "SOURCEFREF=? AND MODULENR=5 AND TRCODE=70", new String[]{String.valueOf(docReferance)});
        String bankName = TransferService.databaseadapter.queryString("BNKCARD", "DEFINITION_", "LOGICALREF=?", new String[]{String.valueOf(bankId)});
        String cariName = TransferService.databaseadapter.queryString("CLCARD", "DEFINITION_", "LOGICALREF=?", new String[]{String.valueOf(clientId)});
        String mailAddres = TransferService.databaseadapter.queryString("CLCARD", "EMAILADDR", "LOGICALREF=?", new String[]{String.valueOf(clientId)});
        StringBuilder Aciklama = new StringBuilder();
        Aciklama.append(" <?xml version=\"1.0\" encoding=\"ISO-8859-9\"?>");
        Aciklama.append("<html>");
        Aciklama.append("<body>");
        String firmName = "";
        // The firm name comes from the FIRM_NAME entry of getFirmInfo and stays empty when the map
        // is null or empty.
        HashMap tmpHas = TransferService.databaseadapter.getFirmInfo();
        if (tmpHas != null && tmpHas.size() != 0) {
            firmName = tmpHas.get("FIRM_NAME").toString().trim();
        }
        Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Nakit Tahsilat Bilgisi</font><br/>");
        Aciklama.append("<br/>");
        Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Firma Bilgisi :" + firmName + "</font><br/>");
        Aciklama.append("<br/>");
        Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Cari Bilgisi :" + cariName + "</font><br/>");
        Aciklama.append("<br/>");
        Aciklama.append("<table style=\"width:100%\">");

        //****** SATIR BASLIKLARI
        Aciklama.append("<tr>");
        Aciklama.append("<td>Satır Açıklaması</td>");
        Aciklama.append("<td>Banka</td>");
        Aciklama.append("<td>Tutar</td>");
        Aciklama.append("</tr>");
        Aciklama.append("<tr>");
        Aciklama.append("<td>" + genExp + "</td>");
        Aciklama.append("<td>" + bankName + "</td>");
        // String.format without a locale uses the device default, so a Turkish device shows a
        // decimal comma, e.g. 1250,50.
        Aciklama.append("<td>" + String.format("%.2f", credit) + "</td>");
        Aciklama.append("</tr>");
        //**** TABLE SON
        Aciklama.append("</table>");
        Aciklama.append("</body>");
        Aciklama.append("</html>");
        // mailCaschSend writes the same file name, so each receipt replaces the previous one in
        // Reports.
        String filename = "Nakit Tahsilat.html";
        // The file must be written before sharing; the path below is rebuilt from the same folder
        // parts that writeToSDFile uses, so both must change together.
        Helper.writeToSDFile(filename, Aciklama);
        String type = "text/plain";
        String mediaPath = new File(new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/", "Reports"), filename).getPath();
        String captionText = "Nakit Tahsilat";
        PrintHelper.shareFileByEmail(cnt, type, mediaPath, captionText, captionText, mailAddres);
    }
 //  kasa tahsilatı gönderilmek için kullanılıyor
    public static void mailCaschSend(Context cnt, Integer docReferance) {
        int transref = 0;
        String lineExp = "";
        String custtitle = "";
        Double amount = 0d;
        Cursor cursorHead = TransferService.databaseadapter.queryCursor("SELECT * FROM KSLINES WHERE LOGICALREF=" + docReferance);
        if (cursorHead.moveToFirst()) {
            transref = cursorHead.getInt(cursorHead.getColumnIndex("TRANSREF"));
            // This nested query runs while the KSLINES cursor is still open; when the row is
            // missing, the later lookup by transref uses 0.
            lineExp = TransferService.databaseadapter.queryString("CLFLINE", "LINEEXP", "LOGICALREF=?", new String[]{String.valueOf(transref)});
            custtitle = cursorHead.getString(cursorHead.getColumnIndex("CUSTTITLE"));
            amount = cursorHead.getDouble(cursorHead.getColumnIndex("AMOUNT"));
        }
        if (cursorHead != null) {
            cursorHead.close();
        }
        int clientId = TransferService.databaseadapter.queryInt("CLFLINE", "CLIENTREF", "LOGICALREF=?", new String[]{String.valueOf(transref)});
        String mailAddres = TransferService.databaseadapter.queryString("CLCARD", "EMAILADDR", "LOGICALREF=?", new String[]{String.valueOf(clientId)});
        StringBuilder Aciklama = new StringBuilder();
        Aciklama.append(" <?xml version=\"1.0\" encoding=\"ISO-8859-9\"?>");
        Aciklama.append("<html>");
        Aciklama.append("<body>");
        String firmName = "";
        HashMap tmpHas = TransferService.databaseadapter.getFirmInfo();
        if (tmpHas != null && tmpHas.size() != 0) {
            firmName = tmpHas.get("FIRM_NAME").toString().trim();
        }
        Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Nakit Tahsilat Bilgisi</font><br/>");
        Aciklama.append("<br/>");
        Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Firma Bilgisi :" + firmName + "</font><br/>");
        Aciklama.append("<br/>");
        Aciklama.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Cari Bilgisi :" + custtitle + "</font><br/>");
        Aciklama.append("<br/>");
        Aciklama.append("<table style=\"width:100%\">");

        //****** SATIR BASLIKLARI
        Aciklama.append("<tr>");
        Aciklama.append("<td>Satır Açıklaması</td>");
        Aciklama.append("<td>Tutar</td>");
        Aciklama.append("</tr>");
        Aciklama.append("<tr>");
        Aciklama.append("<td>" + lineExp + "</td>");
        Aciklama.append("<td>" + String.format("%.2f", amount) + "</td>");
        Aciklama.append("</tr>");
        //**** TABLE SON
        Aciklama.append("</table>");
        Aciklama.append("</body>");
        Aciklama.append("</html>");
        String filename = "Nakit Tahsilat.html";
        Helper.writeToSDFile(filename, Aciklama);
        String type = "text/plain";
        String mediaPath = new File(new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/", "Reports"), filename).getPath();
        String captionText = "Nakit Tahsilat";
        PrintHelper.shareFileByEmail(cnt, type, mediaPath, captionText, captionText, mailAddres);
    }
 // e-posta adresini soran dialogu açar, onaylanınca belgeyi bu adrese gönderir
    public static void mealSend(Context cnt,final Global.eTableName etablename, final Integer docReferance) {
        // The prefilled address is the ORDSENDEMAILADDR of the client on the ORFICHE or INVOICE row
        // with this reference, and the user can edit it.
        Integer tmpClient = TransferService.databaseadapter.queryInt(etablename == Global.eTableName.INVOICE ? "INVOICE" : "ORFICHE", "CLIENTREF", "LOGICALREF=?", new String[]{String.valueOf(docReferance)});
        final String mealAddres = TransferService.databaseadapter.queryString("CLCARD", "ORDSENDEMAILADDR", "LOGICALREF=?", new String[]{String.valueOf(tmpClient)});

        // The dialog holds one editable field prefilled with the client's address; input is final
        // so the button listener can read it.
        AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
        builder.setTitle("E-posta Gönder");
        LinearLayout layout = new LinearLayout(cnt);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(cnt);
        input.setText(mealAddres);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(imageParams);
        layout.addView(input);
        builder.setView(layout);
        builder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Proceeds only when the field has at least one character, and whitespace passes
                // this check. The address goes to a new myProgres, whose queries and report
                // building run in this click callback on the UI thread; its boolean result is
                // ignored.
                if (input.length() != 0) {
                    myProgres myProg = new myProgres(etablename, docReferance, cnt);
                    myProg.myProgres(input.getText().toString());
                }
            }
        });
        builder.setNegativeButton("vazgeç", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes the dialog and sends nothing.
                dialog.cancel();
            }
        });
        // show returns at once, so mealSend finishes before the user answers; all sending happens
        // inside the positive listener.
        builder.show();

    }

    /**
     * Clips the end to the string length, so ("ABCDE", 2, 10) gives "CDE"; a start past the end or
     * a negative length still throws StringIndexOutOfBoundsException.
     */
    public static String mySubString(String myString,int start,int length) {
        return myString.substring(start, Math.min(start + length, myString.length()));
    }

    /**
     * PdfDocument and PrintAttributes.MediaSize need API level 19. The method sizes each column
     * with a non-zero count to its widest header or cell text plus padding, then scales the set to
     * the A4 page width. It draws a header row on every page and one text line per JSON object,
     * starting a new page when a row crosses the bottom margin, then writes pdfDocument.pdf into
     * MobileSales/Reports and returns that File.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static File CreatePdfFile(List<DocumentInfo> colms, JSONArray jArra, SayfaYapisi sayfa, PrintOrientation Orientation) {
        // genişliği sıfır olmayan kolonları alıyoruz
        List<DocumentInfo> cols = new ArrayList<DocumentInfo>();
        for (DocumentInfo colm : colms) {
            if (colm.count != 0)
                cols.add(colm);
        }
        // Headers use bold blue text at size 10 and rows plain text at size 8; these sizes also
        // drive the column widths and the vertical spacing below.
        Paint paintHead = new Paint();
        paintHead.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paintHead.setColor(Color.BLUE);
        paintHead.setTextSize(10);
        Paint paintLine = new Paint();
        paintLine.setTextSize(8);
        PrintAttributes.MediaSize mediaSize = null;
        // Vertical gives portrait A4 and any other orientation gives landscape, which swaps width
        // and height.
        if (Orientation.equals(PrintOrientation.Vertical))
            mediaSize = PrintAttributes.MediaSize.ISO_A4;
        else
            mediaSize = PrintAttributes.MediaSize.ISO_A4.asLandscape();
        //Get the height and width of the PDF document
        int pageHeight =
                mediaSize.getHeightMils() * 72 / 1000;
        // Mils are thousandths of an inch and PdfDocument pages are sized in points of 1/72 inch,
        // so portrait ISO A4 at 8270 x 11690 mils gives 595 x 841 points after integer division.
        int pageWidth =
                mediaSize.getWidthMils() * 72 / 1000;

        // This local class holds each column's measured width and its computed left edge and width
        // on the page. It reads cols and jArra from the enclosing method, and its array uses the
        // same indexes as cols.
        class ColumnWidths {
            class columnsInfo {
                public Integer measureWidth;
                public Integer pageForLeft;
                public Integer pageForWidth;
                public String Name;
            }
            columnsInfo[] columnsinfo = null;

            /**
             * Each column starts with the header paint's width of its code, widens to the widest
             * trimmed cell value measured with the row paint, then gets the width of five digits
             * added as padding. A row missing the title key throws JSONException, which is
             * printed, and that cell counts as width 0.
             */
            ColumnWidths(Paint header, Paint header_font) {
                columnsinfo = new columnsInfo[cols.size()];
                for (int col = 0; col < cols.size(); col++) {
                    columnsinfo[col] = new columnsInfo();
                    columnsinfo[col].Name = cols.get(col).code;
                    columnsinfo[col].measureWidth = (int) header.measureText(cols.get(col).code);
                    for (int row = 0; row < jArra.length(); row++) {
                        int value_width = 0;
                        try {
                            value_width = (int) header_font.measureText(jArra.getJSONObject(row).getString(cols.get(col).title).trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (columnsinfo[col].measureWidth < value_width) {
                            columnsinfo[col].measureWidth = value_width;
                        }
                    }
                    columnsinfo[col].measureWidth += ((int) header_font.measureText("12345"));
                }
            }

            /**
             * Sum of all measured widths including padding; pageWidthApp divides by it.
             */
            int totalWidth() {
                int TotalWidth = 0;
                for (int i = 0; i < columnsinfo.length; i++) {
                    TotalWidth += columnsinfo[i].measureWidth;
                }
                return TotalWidth;
            }

            void pageWidthApp(int tmpLeft, int pageWidth, boolean FitToPageWidth) {
                int totalWidth = totalWidth();
                for (int col = 0; col < cols.size(); col++) {
                    int tmpWidth;
                    if (FitToPageWidth) {
                        // The expression reduces to measureWidth * pageWidth / totalWidth,
                        // floored, so columns shrink or stretch to fill the page. Widths 100, 200
                        // and 300 on a 595-point page become 99, 198 and 297, with left edges 0,
                        // 99 and 297; flooring leaves the last edge one point short of the page
                        // width.
                        tmpWidth = (int) Math.floor((columnsinfo[col].measureWidth.doubleValue() / totalWidth) * totalWidth * (pageWidth / (double) totalWidth));
                    } else {
                        tmpWidth = columnsinfo[col].measureWidth;
                    }
                    columnsinfo[col].pageForLeft = tmpLeft;
                    columnsinfo[col].pageForWidth = tmpWidth;
                    tmpLeft += tmpWidth;
                }
            }

            void Dispose() {

            }
        }
        ColumnWidths columnwidths = new ColumnWidths(paintHead, paintLine);
        // Fitting starts at x = 0, so the first column touches the left edge of the page.
        columnwidths.pageWidthApp(0, pageWidth, true);


        String fileName = "pdfDocument.pdf";
        /*Create a new directory*/
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/","Reports");
        dir.mkdirs();
        /*Create a file object using the file path*/
        File f = new File(dir, fileName);

        PdfDocument document = new PdfDocument();

        // Baseline of the header row at 72 points, one inch below the top of the page; each new
        // page restarts here.
        int titleBaseLine = 72;
        try {
            /*Specify the height and width of the PDF document*/
            int pageNumber = 0;

            // Page numbers start at 0 and rise by one at each page break.
            PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
            /*Get the PDF page instance*/
            PdfDocument.Page page = document.startPage(newPage);

            // Drawing happens in the constructor, so creating an instance paints the header row.
            // Text is right-aligned at the column's right edge when active is true and
            // left-aligned at its left edge otherwise; the row cells below follow the same rule,
            // so values line up under their headers.
            class headDraw {
                headDraw(Paint paintHead, Canvas canvas, int leftMargin, int titleBaseLine, ColumnWidths columnwidths) {
                    for (int i = 0; i < cols.size(); i++) {
                        if (cols.get(i).active) {
                            paintHead.setTextAlign(Paint.Align.RIGHT);

                        } else {
                            paintHead.setTextAlign(Paint.Align.LEFT);

                        }
                        canvas.drawText(cols.get(i).code, cols.get(i).active ? columnwidths.columnsinfo[i].pageForLeft + columnwidths.columnsinfo[i].pageForWidth : columnwidths.columnsinfo[i].pageForLeft, titleBaseLine, paintHead);
                    }
                }
            }
            Canvas canvas = page.getCanvas();
            int leftMargin = 0;
            new headDraw(paintHead, canvas, leftMargin, titleBaseLine, columnwidths);
            // titleBaseLine is an int, so the compound assignment casts the float sum back; the
            // first row lands 10 points below the header baseline.
            titleBaseLine += paintHead.getTextSize();
            // sayfanın altında üç satırlık boşluk bırakıyoruz
            float pageLineEnd = pageHeight - (paintLine.getTextSize() + 5) * 3;
            boolean sayfaSonu = false;
            for (int itm = 0; itm < jArra.length(); itm++) {
                sayfaSonu = false;
                // satırın kolon değerlerini yazıyoruz
                for (int i = 0; i < cols.size(); i++) {
                    if (cols.get(i).active) {
                        paintLine.setTextAlign(Paint.Align.RIGHT);
                    } else {
                        paintLine.setTextAlign(Paint.Align.LEFT);
                    }
                    // optString with a default draws a missing key as an empty cell, whereas the
                    // width measuring throws for it; a JSON element that is not an object still
                    // throws here and ends the whole drawing.
                    String deger = jArra.getJSONObject(itm).optString(cols.get(i).title, "").trim();
                    canvas.drawText(deger, cols.get(i).active ? columnwidths.columnsinfo[i].pageForLeft + columnwidths.columnsinfo[i].pageForWidth : columnwidths.columnsinfo[i].pageForLeft, titleBaseLine, paintLine);
                }
                // Each row advances 13 points. On portrait A4 the rows start at 82, so the break
                // test first passes after the 56th row of a page (82 + 56 * 13 = 810 >= 802).
                titleBaseLine += (paintLine.getTextSize() + 5);
                // sayfa sonuna geldiysek ve son satır değilse yeni sayfaya geçiyoruz
                if (titleBaseLine >= pageLineEnd && itm != jArra.length() - 1) {
                    // yeni sayfada baştan başlıyoruz
                    titleBaseLine = 72;
                    // yeni sayfa için numarayı 1 arttırıyoruz
                    pageNumber++;

                    /*Finish the page*/
                    document.finishPage(page);
                    sayfaSonu = true;
                    PdfDocument.PageInfo newPage1 = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
                    /*Get the PDF page instance*/
                    page = document.startPage(newPage1);
                    canvas = page.getCanvas();
                    // The header is repeated on each new page at the restarted 72-point baseline.
                    new headDraw(paintHead, canvas, leftMargin, titleBaseLine, columnwidths);

                    titleBaseLine += paintHead.getTextSize();

                }
            }
            // A break is never taken on the last row, so sayfaSonu is false here in every run;
            // this finishes the open page, including the lone header page when the array is empty.
            if (sayfaSonu == false) {
                document.finishPage(page);
            }
            columnwidths.Dispose();
            // PdfDocument writes only when no page is open, so this must follow finishing the last
            // page.
            FileOutputStream fos = new FileOutputStream(f);
            try {
                document.writeTo(fos);
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // close frees the document's resources whether or not writing succeeded.
            if (document != null) {
                document.close();
            }
        }
        // The File is returned even when an exception was caught and printed, so it may not exist
        // or may still hold an earlier report.
        return f;
    }
}
