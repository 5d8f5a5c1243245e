/*
 * Static helpers for printing and sharing documents, grouped by the data they touch. Money is
 * turned into locale text or Turkish words, and bitmaps become a 1-bit raster byte command that
 * can be widened to sit centred on the display. JSON rows are laid out into a paged A4 PDF, and
 * collection receipts are written as HTML under MobileSales/Reports and offered through an email
 * share chooser. A separate group reads and writes length-prefixed fields in a Parcel; writeHeader
 * and readSize define the header word every one of them depends on, and beginObjectHeader must
 * always be paired with finishObjectHeader. The only shared state is the lazily filled static
 * feature caches.
 */
package app.common;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.vectordrawable.graphics.drawable.PathInterpolatorCompat;

import app.data.DocumentInfo;
import app.data.IdNamePair;
import com.lanterex.commerce.Class.PrintOrientation;
import app.data.Predicate;
import app.ui.ColumnPrinter;
import app.ui.DbHelper;
import app.ui.DialogCancelListener2;
import app.ui.DialogPositiveListener;
import app.ui.ExpressionParser;
import app.ui.NoOpDialogListener2;
import app.ui.TableMeasure;

import com.lanterex.commerce.BtPrint4;
import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.R;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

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
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PrintHelper {

    public static String formatCurrency(Double fiyat, boolean kurusGoster) {

        // The formatter follows the device default locale, so the currency symbol, separators and
        // the side the symbol sits on all change with the device settings.
        NumberFormat localFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        String localAmount = localFormat.format(fiyat);
        // Drops one leading character that is not a digit, such as a currency symbol placed before
        // the amount, after the minus sign of a negative amount; a symbol placed after it stays.
        int sign = localAmount.startsWith("-") ? 1 : 0;
        if (!isNumeric(localAmount.substring(sign, sign + 1)))
            localAmount = localAmount.substring(0, sign) + localAmount.substring(sign + 1);

        // With kurusGoster false, everything from the first 'T' that sits after the first
        // character is cut off; a 'T' at index 0 or no 'T' at all leaves the formatted text whole.
        if (!kurusGoster && localAmount.indexOf('T') > 0) {
            localAmount = localAmount.substring(0, localAmount.indexOf('T'));
        }

        return localAmount;

    }

    /**
     * Selects the spinner entry (an IdNamePair holding a LOGICALREF of table) whose NR is nr; with
     * none, the spinner keeps its entry. Edit screens use it to start on a stored branch or
     * department.
     */
    public static void selectByNr(Spinner spinner, DbHelper db, String table, int nr) {
        // Issues one database query per spinner entry, and setSelection runs on every match, so
        // when several entries share the same NR the last matching one stays selected; every item
        // must be an IdNamePair or the cast throws.
        for (int i = 0; i < spinner.getCount(); i++)
            if ((int) db.queryShort(table, "NR", "LOGICALREF=?", new String[] { String.valueOf(((IdNamePair) spinner.getItemAtPosition(i)).id) }) == nr)
                spinner.setSelection(i);
    }

    public static boolean isNullOrEmpty(String text)  {
        return  text == null || text.length() == 0;
    }

    public static java.util.Date addDays(java.util.Date date, int days)
    {
        // Calendar.add rolls over month and year ends and accepts negative days, so -1 gives the
        // previous day in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);

        return cal.getTime();
    }

    public static double roundToPlaces(double value, int places) {
        // Scales by 10^places, rounds half up through float arithmetic and divides back: 2.345
        // with 2 places gives 234.5, which rounds to 235, so the result is 2.35.
        double scale = Math.pow(10, places);
        double scaled = scale * (float) value;
        double rounded= (double) ((float) Math.round((float) scaled));
        return  rounded/scale;
    }

    public  static  boolean isNumeric(String text) {

        // Accepts an optional sign, at least one digit and an optional fraction after a dot, so
        // "-12" and "3.5" pass while "1.", ".5", "1,5" and "" fail.
        return text.matches("^[-+]?\\d+(\\.\\d+)?$");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isWatch(Context context) {
        // The static cache is filled on the first call and reused afterwards, so later calls with
        // another context get the same answer without querying the package manager.
        if (watchCache == null) {
            watchCache = Build.VERSION.SDK_INT >= 20 && context.getPackageManager().hasSystemFeature("android.hardware.type.watch");
        }
        return watchCache;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isSupportedDevice(Context context) {
        // Only watches qualify; from API 24 the cached feature check must hold and the device must
        // be below Oreo, which leaves API 24 and 25, while watches below API 24 always qualify.
        if (!isWatch(context)) return false;
        if (Build.VERSION.SDK_INT >= 24) {
            if (cnFeatureCache == null) {
                cnFeatureCache = Build.VERSION.SDK_INT >= 21 && context.getPackageManager().hasSystemFeature("cn.google");
            }
            return cnFeatureCache && !isOreoOrLater();
        }
        return true;
    }

    public static Double toDoubleOrZero(Object input) {
        try {
            // String.valueOf turns a null input into "null", which fails to parse, so null and any
            // unparsable value both give 0.0 instead of an exception.
            return Double.parseDouble(String.valueOf(input));
        }catch (Exception e){
            return 0.0;
        }
    }

    public static Short toShortOrZero(Object input) {
        try {
            // Values outside the short range, such as 40000, fail to parse and also come back as
            // 0.
            return Short.parseShort(String.valueOf(input));
        }catch (Exception e){
            return 0;
        }
    }

    public static Integer toIntOrZero(Object input) {
        try {
            return Integer.parseInt(String.valueOf(input));
        }catch (Exception e){
            return 0;
        }
    }

    public static String formatCompositeId(Integer input) {
        try {
            // Integer division by 16^6 and 16^4 gives two fields: 16909056 gives 1 and 131840 /
            // 65536 = 2, so the text is "1:2"; a null input throws inside the try and gives "".
            return String.valueOf(input / (16 * 16 * 16 * 16 * 16 * 16)) + ":" + String.valueOf((input % (16 * 16 * 16 * 16 * 16 * 16)) / (16 * 16 * 16 * 16));
        } catch (Exception e) {
            return "";
        }
    }

    public static Integer parseCompositeId(String input) {
        try {
            // Needs at least three colon-separated parts: "1:2:3" gives 1 * 16777216 + 2 * 65536 +
            // 3 * 256 = 16909056, while fewer parts or a non-number make the lookup throw and the
            // method return 0.
            String[] array = input.split(":");
            return Integer.parseInt(array[0]) * (16 * 16 * 16 * 16 * 16 * 16)
                    + Integer.parseInt(array[1]) * (16 * 16 * 16 * 16)
                    + Integer.parseInt(array[2]) * (16 * 16);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void showToast( Context context1, String message) {
        // Shown with the long duration; makeText needs a context that can reach the UI.
        Toast.makeText( context1, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlert( String title, String message, Context context)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogCancelListener2());
        alertDialogBuilder.create().show();
    }

    public static String repeatIf(String text, boolean repeat) {
        if (repeat) {
            // The text is doubled with one space between, so "A" with repeat true gives "A A".
            return text + " " + text;
        } else {
            return text;
        }
    }

    public static <T> ArrayList<T> filterAll(List<T> data, Predicate<T> predicate) {
        // Builds a new list in the source order and leaves the input unchanged; an empty input
        // gives an empty list.
        ArrayList<T> results = new ArrayList<>();
        for (T item : data) {
            if (predicate.test(item)) {
                results.add(item);
            }
        }
        return results;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static double ratio(Double a, Double b) {
        // Gives b / a, falling back to 1 when either operand is zero or the quotient is zero: a =
        // 4, b = 2 gives 0.5, while a = 0 gives 1 instead of dividing by zero.
        return (a == 0.0 || b == 0.0 || b / a == 0.0 ? 1d : b / a);
    }

    public static String substringClamped(String s, int start, int length) {
        // Only the end is clamped: "abc" from 1 for 5 gives "bc", but a start past the end of the
        // string still throws.
        return s.substring(start, Math.min(start + length, s.length()));
    }

    public static String padLeftZeros(String inputString, int length) {
        // "%Ns" right-aligns the text in N characters and every space then becomes '0': "42" at 5
        // gives "00042"; text already N long or longer is returned unpadded, and spaces inside the
        // input become zeros too.
        return String.format("%" + length + "s", inputString).replace(' ', '0');
    }

    public static String padWith(String inputString, int length, char padChar) {
        // Same right-alignment as padLeftZeros with any fill character; numberToTurkishWords
        // relies on it to reach a fixed 30-digit width.
        return String.format("%" + length + "s", inputString).replace(' ', padChar);
    }

    public static String numberToTurkishWords(String amount) {
        String[] birler = {"", "Bir", "İki", "Üç", "Dört", "Beş", "Altı", "Yedi", "Sekiz", "Dokuz"};
        String[] onlar = {"", "On", "Yirmi", "Otuz", "Kırk", "Elli", "Altmış", "Yetmiş", "Seksen", "Doksan"};
        String[] binler = {"oktilyon", "septilyon", "seksilyon", "kentilyon", "katrilyon", "trilyon", "milyar", "Milyon", "Bin", ""};

        int grupSayisi;
        int[] sayi3;
        String sayi3Str;
        String sonuc;

        // Thirty digits make ten groups of three, each group matched to the scale name in binler
        // at the same index, with the last group carrying no scale name.
        amount = padWith(amount, 30, '0');
        grupSayisi = 10;
        sayi3 = new int[3];
        sonuc = "";

        for (int i = 0; i < grupSayisi; i++) {
            // Subtracting 0x30 turns the character '0' to '9' into the value 0 to 9, which indexes
            // birler and onlar.
            sayi3[0] = (amount.charAt(i * 3)) - 0x30;
            sayi3[1] = (amount.charAt(i * 3 + 1)) - 0x30;
            sayi3[2] = (amount.charAt(i * 3 + 2)) - 0x30;
            // A hundreds digit of 1 reads as plain "Yüz", other hundreds digits get their unit
            // word in front; tens and units follow, so the group "250" gives "İkiYüzElli".
            sayi3Str = (sayi3[0] == 0 ? "" : (sayi3[0] == 1 ? "Yüz" : birler[sayi3[0]] + "Yüz")) + onlar[sayi3[1]] + birler[sayi3[2]];

            if (!sayi3Str.isEmpty())
                sayi3Str += binler[i];

            // Only the thousands group can produce "BirBin", so one thousand reads "Bin": "1500"
            // gives "Bin" from the group "001" followed by "BeşYüz".
            if (i > 1 && sayi3Str.equals("BirBin")) {
                sayi3Str = "Bin";
            }

            if (!sayi3Str.isEmpty())
                sonuc += sayi3Str;

        }
        // All-zero input leaves every group empty, so "0" or "" reads "Sıfır".
        return sonuc.isEmpty() ? "Sıfır" : sonuc;
    }

    /**
     * Zero and negative amounts give an empty string. The amount is rounded to two decimals and
     * split at the dot, so 12.5 reads "Onİki Lira Elli Kuruş" and 12.0
     * leaves out the subunit. Currency id 162 switches the names to AZN and Qepik; every other id
     * uses Lira and Kuruş.
     */
    public static String amountToWords(Context context, double amount) {
        if (amount <= 0.0) {
            return "";
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale, which
        // lastIndexOf('.') and the split below depend on.
        String text = String.format(Locale.US, "%.2f", amount);
        int dotIndex = text.lastIndexOf('.');
        String currencyName;
        String subunitName;
        if (DbHelper.getInstance(context).getPeriodLocalType() != 162) {
            currencyName = "Lira";
            subunitName = "Kuruş";
        } else {
            currencyName = "AZN";
            subunitName = "Qepik";
        }
        String result = numberToTurkishWords(text.substring(0, dotIndex)) + " " + currencyName;
        String fraction = text.substring(dotIndex + 1);
        // The fraction always has two digits after the %.2f formatting, so it is read as a whole
        // number of the subunit, and "00" leaves the subunit out.
        if (Integer.parseInt(fraction) != 0) {
            return result + " " + numberToTurkishWords(String.format("%-2s", fraction).replace(' ', '0')) + " " + subunitName;
        }
        return result;
    }

    public static <T> boolean containsItem( final T[] array, final T value) {
        int i = -1;
        for (int j = 0, len = array.length; j < len; j++) {
            // Compares with objectsEqual, so a null value matches a null array element; an empty
            // array gives false.
            if (objectsEqual(array[j], value)) {
                i = j;
                break;
            }
        }
        return i >= 0;
    }

    public static <T> ArrayList<T> filterList(List<T> sourceList, Predicate<T> predicate) {
        // Same filtering as filterAll: a new list in source order.
        ArrayList<T> filteredList = new ArrayList<>();

        for (T item : sourceList) {
            if (predicate.test(item)) {
                filteredList.add(item);
            }
        }

        return filteredList;
    }

    public static <T> ArrayList<T> filterArray(T[] array, Predicate<T> predicate) {
        // Array form of the same filter; an empty array gives an empty list.
        ArrayList<T> filteredList = new ArrayList<>();

        for (T item : array) {
            if (predicate.test(item)) {
                filteredList.add(item);
            }
        }

        return filteredList;
    }

    public static <T> T findFirstInArray(T[] sourceList, Predicate<T> predicate) {
        // Returns the first element the predicate accepts, or null when none does, so a null
        // element that matches cannot be told apart from no match.
        for (T item : sourceList) {
            if (predicate.test(item)) {
                return item;
            }
        }

        return null;
    }

    public static <T> T findFirstMatch(List<T> sourceList, Predicate<T> predicate) {
        // Same first-match search over a List with an enhanced for loop.
        for (T item : sourceList) {
            if (predicate.test(item)) {
                return item;
            }
        }

        return null;
    }

    public static <T> T findFirstInList(List<T> sourceList, Predicate<T> predicate) {
        // Same result as findFirstMatch, walking the list with an explicit iterator.
        Iterator<T> sourceIterator = sourceList.iterator();

        while (sourceIterator.hasNext()) {
            T item = sourceIterator.next();
            if (predicate.test(item)) {
                return item;
            }
        }

        return null;
    }

    public static byte[] bitmapToRaster(Bitmap bitmap) {

        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
        // Each output byte holds eight pixels, rounded up: a width of 10 needs 2 bytes per line.
        int bytesPerLine = (int) Math.ceil(bitmapWidth / 8f);

        byte[] command = new byte[8 + (bytesPerLine) * bitmapHeight];
        // Eight command header bytes; index 4 holds the bytes per line and index 6 the height,
        // each as a single byte, so only the low 8 bits of each value are stored there.
        byte[] header = new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) bytesPerLine, 0x00, (byte) bitmapHeight, 0x00};
        System.arraycopy(header, 0, command, 0, 8);

        int pixel;
        StringBuilder binaryByte;
        int index = 8;

        for (int i = 0; i < bitmapHeight; i++) {

            for (int j = 0; j < bitmapWidth; j += 8) {

                binaryByte = new StringBuilder();

                for (int k = 0; k < 8; k++) {

                    if ((j + k) < bitmapWidth) {

                        pixel = bitmap.getPixel(j + k, i);

                        // A pixel counts as white (bit 0) only when red, green and blue all exceed
                        // 160; anything darker prints as a set bit.
                        if (((pixel >> 16) & 0xff) > 160 && ((pixel >> 8) & 0xff) > 160 && (pixel & 0xff) > 160)
                            binaryByte.append("0");
                        else
                            binaryByte.append("1");

                    } else
                        binaryByte.append("0");
                }

                // The eight characters are read as a base-2 number, the leftmost pixel being the
                // highest bit; positions beyond the bitmap width were filled with 0, so a width of
                // 10 leaves the six low bits of the second byte clear.
                command[index++] = (byte) Integer.parseInt(binaryByte.toString(), 2);
            }
        }
        return command;
    }

    public static byte[] adjustRasterWidth(Context context, byte[] raster) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Display width in density-independent units, which is compared directly with the raster's
        // pixel width.
        int width = (int) (dm.widthPixels / dm.density);

        int bytesPerLine = (raster[4] & 0xFF);
        int height = (raster[6] & 0xFF);
        // Example: a 360-unit display and 2 bytes per line (16 pixels) leave 344, so 43 spare
        // bytes, and half of them rounded gives 22 leading bytes.
        int newWidth = width - (bytesPerLine * 8);
        int emptyBytesPerLine = (int) Math.floor(newWidth / 8f);
        int startIndex = Math.round(emptyBytesPerLine / 2f);

        // When the raster is as wide as the display or wider, the spare width is zero or negative
        // and the input array is returned unchanged.
        if (startIndex <= 0) return raster;

        // The new array starts zeroed, so the leading startIndex bytes of every line stay blank
        // and shift the image right.
        byte[] adjustedRaster = new byte[8 + (bytesPerLine + startIndex) * height];
        System.arraycopy(raster, 0, adjustedRaster, 0, 8);
        adjustedRaster[4] = (byte) (bytesPerLine + startIndex);

        for (int i = 0; i < height; i++)
            System.arraycopy(raster, 8 + (bytesPerLine * i), adjustedRaster, 8 + (bytesPerLine + startIndex) * i + startIndex, bytesPerLine);

        return adjustedRaster;
    }

    public static void shareFileByEmail(Context context, String type, String filePath, String content, String title, String toEmail) {
        String[] to = {toEmail};
        // The CC list holds a single empty address.
        String[] cc = {""};

        try {

            File file = new File(filePath);

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK lets this start from a non-activity context such as the one the export
            // helpers pass.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            emailIntent.setType(type);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_CC, cc);
            emailIntent.putExtra(Intent.EXTRA_TEXT, content);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // From API 24 the file is shared through a content URI whose authority is the
                // package name plus ".provider", and the read grant lets the receiving app open
                // it.
                Uri contentUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".provider", file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }

            context.startActivity(Intent.createChooser(emailIntent, "Paylaş"));

        } catch (ActivityNotFoundException ex) {
            // Only a missing handler activity is caught and reported as a toast; other failures
            // propagate to the caller.
            showToast(context, "iletilemedi " + ex.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static File buildPdfReport(List<DocumentInfo> columns, JSONArray dataList, PrintOrientation orientation) {

        List<DocumentInfo> printableColumns = new ArrayList<>();

        // Columns with a count of 0 are left out of measuring, headings and rows alike.
        for (DocumentInfo column : columns)
            if (column.count != 0)
                printableColumns.add(column);

        Typeface boldTypeface = Typeface.create(Typeface.DEFAULT,
                Typeface.BOLD);

        // Create Paint Objects and Set Properties
        Paint fontParent = new Paint();
        fontParent.setTypeface(boldTypeface);
        fontParent.setColor(Color.BLUE);
        fontParent.setTextSize(10f);
        Paint fontHeader = new Paint();
        fontHeader.setTextSize(8f);

        PrintAttributes.MediaSize paper;

        // Portrait uses A4 as is; any other orientation uses A4 turned to landscape, which swaps
        // the page width and height.
        if (orientation.equals(PrintOrientation.Vertical))
            paper = PrintAttributes.MediaSize.ISO_A4;
        else
            paper = PrintAttributes.MediaSize.ISO_A4.asLandscape();

        // PDF units are 1/72 inch, so portrait A4 is 595 x 841 points.
        int pageHeight = paper.getHeightMils() * 72 / 1000;
        int pageWidth = paper.getWidthMils() * 72 / 1000;
        int mLeftMargin = 72;
        TableMeasure measures = new TableMeasure(fontParent, fontHeader, printableColumns, dataList);

        int rowsSize = 0;
        for (int i = 0; i < measures.columns.length; i++) {
            rowsSize += measures.columns[i].width;
        }

        {

            int totalColumnWidth = 0;

            // Scale each column to its share of the page width and store its x position
            for (int i = 0; i < measures.items.size(); i++) {

                // Each column gets its share of the page width, and extraWidth stores the x where
                // its text is drawn: where it starts, or where it ends for right-aligned (active)
                // columns. Example: widths 100 and 300 on a 576-point page get 144 and 432 points,
                // starting at x 0 and 144.
                double currentColumnWidth = measures.columns[i].width.doubleValue();
                double allColumnsWidth = rowsSize;

                currentColumnWidth /= allColumnsWidth;
                currentColumnWidth *= allColumnsWidth;
                allColumnsWidth = pageWidth / allColumnsWidth * currentColumnWidth;

                int intColumnWidth = (int) Math.floor(allColumnsWidth);

                measures.columns[i].extraWidth = totalColumnWidth + (printableColumns.get(i).active ? intColumnWidth : 0);
                totalColumnWidth += intColumnWidth;

            }
        }
        // Create the report file on external storage
        File extStore = Environment.getExternalStorageDirectory();
        // The report always goes to MobileSales/Reports/pdfDocument.pdf on external storage,
        // replacing the previous report of that name.
        File pdfPath = new File(extStore.getPath() + "/MobileSales/");
        pdfPath.mkdirs();
        String fileName = "/Reports";

        File file = new File(pdfPath, fileName);
        file.mkdirs();

        File pdfFile = new File(file, "pdfDocument.pdf");

        PdfDocument document = new PdfDocument();
        try {
            int pageNumber = 0;
            // Page numbers start at 0 and rise by one with each page break.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            new ColumnPrinter(fontParent, canvas, mLeftMargin, measures, printableColumns);
            // The first row sits one heading size plus the 72-point margin down: 10 + 72 = 82.
            int yIncrement = (int) (fontParent.getTextSize() + mLeftMargin);
            float rowAdvancement2 = fontHeader.getTextSize() + 5.0f;
            // A new page begins once y reaches three row steps above the bottom, 841 - 39 = 802 in
            // portrait; ColumnPrinter draws the headings again on each new page.
            float endPage = pageHeight - (3.0f * rowAdvancement2);
            boolean isEnded = false;

            // Each JSON row draws one text per printable column, looked up by the column title; a
            // missing key gives an empty string.
            for (int i = 0; i < dataList.length(); i++) {

                for (int j = 0; j < printableColumns.size(); j++) {

                    fontHeader.setTextAlign((printableColumns.get(j)
                            .active ? Paint.Align.RIGHT : Paint.Align.LEFT));

                    canvas.drawText(dataList.getJSONObject(i)
                                    .optString(printableColumns.get(j).title).trim()
                            , measures.columns[j].extraWidth,
                            yIncrement, fontHeader);

                }

                // Rows advance by 8 + 5 = 13 points, so a portrait page holds 56 rows (82 + 13 *
                // 56 = 810 reaches 802), and a landscape page, ending at 595 - 39 = 556, holds 37.
                yIncrement = (int) (rowAdvancement2 + yIncrement);

                if (yIncrement < endPage || i == dataList.length()) {

                    isEnded = false;

                } else {

                    // The full page is closed before the next one starts, since PdfDocument allows
                    // only one open page at a time.
                    pageNumber++;
                    document.finishPage(page);
                    pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
                    page = document.startPage(pageInfo);
                    canvas = page.getCanvas();
                    new ColumnPrinter(fontParent, canvas, mLeftMargin, measures, printableColumns);

                    // The row position resets to the same starting y as the first page.
                    yIncrement = (int) (mLeftMargin + fontParent.getTextSize());

                    isEnded = true;

                }
            }

            // isEnded is true only when the last row itself triggered a page break, so the page is
            // finished here only if it was not already handled that way.
            if (isEnded == false) {
                document.finishPage(page);
            }

            // The stream is closed by try-with-resources, and the document is always closed in the
            // finally block below.
            try (FileOutputStream out = new FileOutputStream(pdfFile)) {
                document.writeTo(out);
            }

        } catch (FileNotFoundException e) {

            // File, I/O and JSON failures are only printed; the same File is returned either way,
            // so it may be missing or incomplete.
            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } catch (JSONException e) {

            e.printStackTrace();

        } finally {

            document.close();

        }
        return pdfFile;
    }

    // Increments the code from its last character, carrying '9' -> '0' and 'Z' -> 'A'
    public static String incrementAlphanumeric(String code) {

        char[] codeReverseList;
        char codeReverseListElement = ' ';
        byte elementPosition = 0;

        // The code is reversed so the loop can start at index 0 with the rightmost character.
        char tmpCode[] = code.toCharArray();
        char[] reverseListCharCode1 = new char[
                tmpCode.length];

        for (int i = tmpCode.length - 1, j = 0; i >= 0; --i, j++) {
            reverseListCharCode1[j] = tmpCode[i];
        }

        tmpCode = new String(reverseListCharCode1)
                .toCharArray();

        // Each '9' or 'Z' becomes '0' or 'A' and the carry moves one position left; the first
        // other character is raised by one and ends the loop, so "A9Z" becomes "B0A".
        for (byte i = 0; i < code.length(); i++) {

            if (tmpCode[i] == '9') {

                tmpCode[i] = '0';
                elementPosition++;

                continue;

            } else if (tmpCode[i] < '9' && tmpCode[i] >= '0') {

                codeReverseListElement = (char) (tmpCode[i] + 1);
                break;

            } else if (tmpCode[i] == 'Z') {

                tmpCode[i] = 'A';
                elementPosition++;

                continue;

            } else if (tmpCode[i] < 'Z' && tmpCode[i] >= 'A') {

                codeReverseListElement = (char) (tmpCode[i] + 1);
                break;

            } else {

                // Any character outside 0-9 and A-Z is raised by one code point with no carry.
                codeReverseListElement = (char) (tmpCode[i] + 1);
                break;
            }
        }

        // Every character carried over: the first position gets the blank element
        if (elementPosition == code.length()) {
            elementPosition = 0;
        }

        // Writes the raised character at the position where the carry stopped.
        for (byte i = 0; i < code.length(); i++) {

            if (elementPosition == i) {
                if (codeReverseListElement <= '9' && codeReverseListElement >= '0') {
                    tmpCode[i] = codeReverseListElement;
                } else {
                    tmpCode[i] = codeReverseListElement;
                }
            }

        }

        codeReverseList = new String(tmpCode)
                .toCharArray();

        char[] reverseListCharCode2 = new char[
                codeReverseList.length];

        // Reversing again restores the original left-to-right order.
        for (int i = codeReverseList.length - 1, j = 0; i >= 0; --i, j++) {
            reverseListCharCode2[j] = codeReverseList[i];
        }

        return new String(reverseListCharCode2);

    }

    public static void exportCashCollection(Context context, Integer kSlineRef) {

        /*
          Step #1 Export Data
         */
        String docNo = "", kNo = "", cDefinition = "", email = "";
        Double kAmount = 0.0;

        DbHelper baglan = DbHelper.getInstance(context);
        Integer sRef = 0;

        // The collection line supplies the customer title, the amount and TRANSREF, which links to
        // the account line that holds the line text; with no row found, sRef stays 0 and the
        // lookups below run with 0.
        Cursor cursor = baglan.queryCursor("SELECT * FROM KSLINES WHERE LOGICALREF=" + String.valueOf(kSlineRef));
        if (cursor.moveToFirst()) {
            sRef = cursor.getInt(cursor.getColumnIndex("TRANSREF"));
            docNo=baglan.queryString("CLFLINE", "LINEEXP", "LOGICALREF=?", new String[]{String.valueOf(sRef)});
            cDefinition = cursor.getString(cursor.getColumnIndex("CUSTTITLE"));
            kAmount = cursor.getDouble(cursor.getColumnIndex("AMOUNT"));
        }
        cursor.close();

        // The customer card is reached through the account line's CLIENTREF, and its email address
        // becomes the recipient.
        Integer cLogicalRef = baglan.queryInt("CLFLINE", "CLIENTREF", "LOGICALREF=?", new String[]{String.valueOf(sRef)});
        email = baglan.queryString("CLCARD", "EMAILADDR", "LOGICALREF=?", new String[]{String.valueOf(cLogicalRef)});

        kNo = docNo;

        /*
          Step #2 Fill HTML content
         */

        String html1 = " <?xml version=\"1.0\" encoding=\"ISO-8859-9\"?>";
        String html2 = "<html>";
        String html3 = "<body>";

        // Builds the HTML by plain concatenation; database text goes in without escaping.
        StringBuilder html4 = new StringBuilder(html1 + html2 + html3);

        StringBuilder cDefinitionfirm = new StringBuilder("");
        HashMap<String, Object> list = baglan.getFirmInfo();

        // The firm name is used only when firm info is present; otherwise the firm line stays
        // empty.
        if (list != null && list.size() != 0) {

            cDefinitionfirm.append(list.get("FIRM_NAME").toString());

        }

        html4.append(
                "<font face=\"Times New Roman\" size=\"3\" color=\"black\">" +
                        "Nakit Tahsilat Bilgisi" + "</font><br/>");
        html4.append("<br/>");
        html4.append(
                "<font face=\"Times New Roman\" size=\"3\" color=\"black\">" +
                        "Firma Bilgisi :" + cDefinitionfirm + "</font><br/>");
        html4.append("<br/>");
        html4.append(
                "<font face=\"Times New Roman\" size=\"3\" color=\"black\">" +
                        "Cari Bilgisi :" + cDefinition + "</font><br/>");
        html4.append("<br/>");

        // A one-row table holds the line text and the amount, formatted with two decimals in the
        // default locale.
        html4.append("<table style=\"width:100%\">").append("<tr>").append("<td>Satır Açıklaması</td>").append("<td>Tutar</td>");
        html4.append("</tr>");
        html4.append("<tr>");
        html4.append("<td>" + kNo + "</td>");
        html4.append("<td>" + String.format("%.2f", kAmount) + "</td>");
        html4.append("</tr>");
        html4.append("</table>");
        html4.append("</body>");
        html4.append("</html>");

        String fileName="Nakit Tahsilat.html";
        // Written in UTF-16 by writeReportFile; the cash and bank exports use the same file name,
        // so each run replaces the file the other wrote.
        writeReportFile(fileName,html4);

        // The path matches the folder writeReportFile uses, so the share picks up the file just
        // written.
        String type = "text/plain";
        String path = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/Reports",fileName).getPath();
        String content = "Nakit Tahsilat";
        String title = "Nakit Tahsilat";

        PrintHelper.shareFileByEmail(context,type,path,content,title,email);

    }

    public static void exportBankCollection(Context context, Integer ficheRef) {
        /*
          Step #1 Export Data
         */
        String docNo = "", kNo = "", cDefinition = "", email = "", bDefinition="";
        Double blAmount = 0.0;

        DbHelper dbFaturaIslem = DbHelper.getInstance(context);
        Integer clCardRef = 0;

        // The account fiche supplies the customer card reference, GENEXP1 as the line text and
        // CREDIT as the amount.
        Cursor cursor = dbFaturaIslem.queryCursor("SELECT * FROM CLFICHE WHERE LOGICALREF=" + String.valueOf(ficheRef));
        if (cursor.moveToFirst()) {
            clCardRef=cursor.getInt(cursor.getColumnIndex("CLCARDREF"));
            docNo=cursor.getString(cursor.getColumnIndex("GENEXP1"));
            blAmount = cursor.getDouble(cursor.getColumnIndex("CREDIT"));
        }
        cursor.close();

        // The bank account comes from the account line of this fiche that matches the fixed module
        // and transaction codes, then its name from the bank card.
        Integer bnBanckRef = dbFaturaIslem.queryInt("CLFLINE", "BANKACCREF", "SOURCEFREF=? AND MODULENR=5 AND TRCODE=70", new String[]{String.valueOf(ficheRef)});
        bDefinition = dbFaturaIslem.queryString("BNKCARD", "DEFINITION_", "LOGICALREF=?", new String[]{String.valueOf(bnBanckRef)});
        cDefinition = dbFaturaIslem.queryString("CLCARD", "DEFINITION_", "LOGICALREF=?", new String[]{String.valueOf(clCardRef)});
        email = dbFaturaIslem.queryString("CLCARD", "EMAILADDR", "LOGICALREF=?", new String[]{String.valueOf(clCardRef)});

        kNo = docNo;

        /*
          Step #2 Fill HTML content
         */

        String html1 = " <?xml version=\"1.0\" encoding=\"ISO-8859-9\"?>";
        String html2 = "<html>";
        String html3 = "<body>";

        StringBuilder html4 = new StringBuilder(html1 + html2 + html3);

        StringBuilder cDefinitionfirm = new StringBuilder("");
        HashMap<String, Object> list = dbFaturaIslem.getFirmInfo();

        if (list != null && list.size() != 0) {

            cDefinitionfirm.append(list.get("FIRM_NAME").toString());

        }

        html4.append(
                "<font face=\"Times New Roman\" size=\"3\" color=\"black\">" +
                        "Nakit Tahsilat Bilgisi" + "</font><br/>");
        html4.append("<br/>");
        html4.append(
                "<font face=\"Times New Roman\" size=\"3\" color=\"black\">" +
                        "Firma Bilgisi :" + cDefinitionfirm + "</font><br/>");
        html4.append("<br/>");
        html4.append(
                "<font face=\"Times New Roman\" size=\"3\" color=\"black\">" +
                        "Cari Bilgisi :" + cDefinition + "</font><br/>");
        html4.append("<br/>");

        // Same layout as the cash export with an extra bank column between the line text and the
        // amount.
        html4.append("<table style=\"width:100%\">").append("<tr>").append("<td>Satır Açıklaması</td>").append("<td>Banka</td>");
        html4.append("<td>Tutar</td>");
        html4.append("</tr>");
        html4.append("<tr>");
        html4.append("<td>" + kNo + "</td>");
        html4.append("<td>" + bDefinition + "</td>");
        html4.append("<td>" + String.format("%.2f", blAmount) + "</td>");
        html4.append("</tr>");
        html4.append("</table>");
        html4.append("</body>");
        html4.append("</html>");

        String fileName="Nakit Tahsilat.html";
        writeReportFile(fileName,html4);

        String type = "text/plain";
        String path = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/Reports",fileName).getPath();
        String content = "Nakit Tahsilat";
        String title = "Nakit Tahsilat";

        PrintHelper.shareFileByEmail(context,type,path,content,title,email);

    }

    public static void startActivityClearTop(Context context, Class<?> cls) {
        // The application context is used for the intent, and CLEAR_TOP brings an existing
        // instance forward by finishing the activities above it.
        Intent intent = new Intent(context.getApplicationContext(), cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static int beginObjectHeader(Parcel out, int fieldId) {
        // Writes a header with the high 16 bits all set, which means "size follows in the next
        // word", and a placeholder size; the returned position is where the payload starts.
        out.writeInt(fieldId | 0xffff0000);
        out.writeInt(0);  // Dummy value for size.
        return out.dataPosition();
    }

    public static void finishObjectHeader(Parcel out, int startPos) {
        int endPos = out.dataPosition();
        // Steps back over the 4-byte placeholder, writes the payload length endPos - startPos,
        // then returns to the end so writing can continue.
        out.setDataPosition(startPos - 4);
        out.writeInt(endPos - startPos);
        out.setDataPosition(endPos);
    }

    public static float readFloat(Parcel in, int header) {
        // A float field must declare a size of exactly 4 bytes, otherwise enforceSize throws
        // before anything is read.
        enforceSize(in, header, 4);
        return in.readFloat();
    }

    public static void writeOptionalFloat(Parcel out, int fieldId, Float val, boolean declaresNull) {
        // A null value writes a zero-size header only when declaresNull is set; otherwise the
        // field is left out entirely.
        if (val == null) {
            if (declaresNull) {
                writeHeader(out, fieldId, 0);
            }
        } else {
            writeHeader(out, fieldId, 4);
            out.writeFloat(val);
        }
    }

    public static Float readOptionalFloat(Parcel in, int header) {
        // A size of 0 is the null marker written by writeOptionalFloat; any size other than 0 or 4
        // throws.
        int size = readSize(in, header);
        if (size == 0) return null;

        if (size != 4)
        {
            String hexSize = Integer.toHexString(size);
            StringBuilder sb = new StringBuilder(46 + String.valueOf(hexSize).length());
            sb.append("Expected size ").append(4).append(" got ").append(size);
            sb.append(" (0x").append(hexSize).append(")");
            throw new SafeParcelReader.ParseException(sb.toString(), in);
        }
        return in.readFloat();
    }

    public static void enforceSize(Parcel in, int header, int expected) {
        // The message carries the size in decimal and in hex; the StringBuilder capacity only
        // presizes the buffer.
        int actual = readSize(in, header);
        if (actual != expected)
        {
            String hexSize = Integer.toHexString(actual);
            StringBuilder sb = new StringBuilder(46 + String.valueOf(hexSize).length());
            sb.append("Expected size ").append(expected).append(" got ").append(actual);
            sb.append(" (0x").append(hexSize).append(")");
            throw new SafeParcelReader.ParseException(sb.toString(), in);
        }
    }

    public static int readSize(Parcel in, int header) {
        // The size sits in the high 16 bits of the header: header 0x00040003 gives size 4 for
        // field 3; all-ones high bits mean the size is the next int in the parcel.
        if ((header & 0xffff0000) != 0xffff0000) {
            return (header >> 16) & 0xffff;
        } else {
            return in.readInt();
        }
    }

    public static void writeHeader(Parcel out, int fieldId, int size) {
        // Sizes of 0xffff or more do not fit in 16 bits, so they go in a separate word after a
        // header whose high bits are all set.
        if (size >= 0xffff) {
            // Write out an extra word with the actual size.
            out.writeInt(fieldId | 0xffff0000);
            out.writeInt(size);
        } else {
            out.writeInt(fieldId | (size << 16));
        }
    }

    public static void writeOptionalBinder(Parcel out, int fieldId, IBinder val, boolean declaresNull) {
        if (val == null) {
            if (declaresNull) {
                writeHeader(out, fieldId, 0);
            }
        } else {
            // Binders are written with the extended header so the reader can skip exactly the
            // bytes the binder took.
            int startPos = beginObjectHeader(out, fieldId);
            out.writeStrongBinder(val);
            finishObjectHeader(out, startPos);
        }
    }

    public static IBinder readStrongBinder(Parcel in, int header) {
        int size = readSize(in, header);
        int start = in.dataPosition();
        if (size == 0) {
            return null;
        }
        IBinder result = in.readStrongBinder();
        // Jumping to start + size leaves the parcel at the end of the field even when the payload
        // was shorter than the declared size.
        in.setDataPosition(start + size);
        return result;
    }

    public static void writeOptionalParcelable(Parcel out, int fieldId, Parcelable val, int flags, boolean declaresNull) {
        if (val == null) {
            if (declaresNull) {
                writeHeader(out, fieldId, 0);
            }
        } else {
            int startPos = beginObjectHeader(out, fieldId);
            // The parcelable writes its own contents; finishObjectHeader then records how many
            // bytes that took.
            val.writeToParcel(out, flags);
            finishObjectHeader(out, startPos);
        }
    }

    public static String readString(Parcel in, int header) {
        // A zero size means null; otherwise the string is read and the position moved to the
        // declared end of the field.
        int size = readSize(in, header);
        int start = in.dataPosition();
        if (size == 0) {
            return null;
        }
        String result = in.readString();
        in.setDataPosition(start + size);
        return result;
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, int header, Parcelable.Creator<T> parcelableCreator) {
        int size = readSize(in, header);
        int start = in.dataPosition();
        if (size == 0) {
            return null;
        } else {
            // The creator reads from the current position, and the jump afterwards skips any bytes
            // it left unread.
            T result = parcelableCreator.createFromParcel(in);
            in.setDataPosition(start + size);
            return result;
        }
    }

    public static void skipField(Parcel in, int header) {
        // Moves past a field without reading it, using the size from its header.
        int size = readSize(in, header);
        int start = in.dataPosition();
        in.setDataPosition(start + size);
    }

    public static boolean readBoolean(Parcel parcel, int tag) {
        enforceSize(parcel, tag, 4);
        // Booleans are stored as a 4-byte int, and any nonzero value reads as true.
        return parcel.readInt() != 0;
    }

    public static void writeOptionalString(Parcel out, int fieldId, String val, boolean declaresNull) {
        if (val == null) {
            if (declaresNull) {
                writeHeader(out, fieldId, 0);
            }
        } else {
            // Strings also use the extended header so their length in bytes is recorded after they
            // are written.
            int startPos = beginObjectHeader(out, fieldId);
            out.writeString(val);
            finishObjectHeader(out, startPos);
        }
    }

    public static int readInt(Parcel in, int header) {
        enforceSize(in, header, 4);
        return in.readInt();
    }

    public static String toSqlDate(String sqlDate) {
        try {
            // Parsing and formatting with the same dd/MM/yyyy pattern pads a single-digit day or
            // month to two digits inside the SQL Server CONVERT call; input that does not parse
            // gives "".
            return "CONVERT(datetime, '" +
                    new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(
                            new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(sqlDate)
                    )
                    + "', 103)";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static byte readByte(Parcel parcel, int tag) {
        // A byte occupies a full 4-byte int in the parcel, and only its low 8 bits are kept.
        enforceSize(parcel, tag, 4);
        return (byte) parcel.readInt();
    }

    public static byte booleanToByte(Boolean value) {
        byte byteNullable;
        // Maps the tri-state Boolean to a byte: true 1, false 0, null -1; byteToBoolean reverses
        // it.
        if (value != null) {
            byteNullable = (value ? (byte) 1 : (byte) 0);
        } else {
            byteNullable = -1;
        }
        return byteNullable;
    }

    public static <T> T requireNotNull(T obj, Object errorMessage) {
        // A null message becomes the text "null" through String.valueOf.
        if (obj == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return obj;
    }

    public static Boolean byteToBoolean(byte value) {
        Boolean booleanNullable;
        // Every byte other than 0 and 1, not just -1, reads back as null.
        switch (value) {
            case (byte) -1:
                booleanNullable = null;
                break;
            case (byte) 0:
                booleanNullable = Boolean.FALSE;
                break;
            case (byte) 1:
                booleanNullable = true;
                break;
            default:
                booleanNullable = null;
        }
        return booleanNullable;
    }

    public static void checkOverread(Parcel in, int expectedEnd) {
        // Checks that the reader finished exactly at the object's end, as returned by
        // readObjectEnd.
        if (in.dataPosition() != expectedEnd) {
            throw new SafeParcelReader.ParseException(new StringBuilder(37).append("Overread allowed size end=").append(expectedEnd).toString(), in);
        }
    }

    public static int readObjectEnd(Parcel in) {
        // The header's low 16 bits must equal 20293, or the parse fails with the header in hex.
        int header = in.readInt();
        int size = readSize(in, header);
        int start = in.dataPosition();
        if ((65535 & header) != 20293) {
            String hexHeader = String.valueOf(Integer.toHexString(header));
            throw new SafeParcelReader.ParseException(hexHeader.length() != 0 ? "Expected object header. Got 0x".concat(hexHeader) : new String("Expected object header. Got 0x"), in);
        }
        int end = size + start;
        // end < start catches a size so large the addition wrapped around, and end beyond dataSize
        // catches a size longer than the parcel.
        if (end < start || end > in.dataSize()) {
            throw new SafeParcelReader.ParseException(new StringBuilder(54).append("Size read is invalid start=").append(start).append(" end=").append(end).toString(), in);
        } else {
            return end;
        }
    }

    public static boolean objectsEqual(Object left, Object right) {
        // True for the same reference, including two nulls; otherwise left.equals decides, so a
        // null left with a non-null right gives false.
        return left == right || (left != null && left.equals(right));
    }

    public static void styleActionBar(ActionBar actionBar, String title){

        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.ic_action_view_as_grid);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The background comes from the shared app color string; parseColor throws on a string it
        // cannot read.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(HomeActivity.appColor)));

    }

    public static void disablePermanentMenuKey(Context context) {

        try {

            ViewConfiguration config = ViewConfiguration.get(context);
            // Reflection reaches a private field of ViewConfiguration; any failure, including a
            // missing field, is swallowed and the configuration stays as it was.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {

                menuKeyField.setAccessible(true);
                // Sets the field on this context's ViewConfiguration instance so
                // hasPermanentMenuKey reports false.
                menuKeyField.setBoolean(config, false);

            }

        } catch (Exception e) {

            // ignore

        }
    }

    public static AlertDialog createConfirmDialog(Activity context, CharSequence title, CharSequence message, CharSequence positive, CharSequence negative) {

        final Activity cl = context;

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( cl);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(positive, new DialogPositiveListener(cl));
        alertDialogBuilder.setNegativeButton(negative, new NoOpDialogListener2());

        // show() both creates and displays the dialog, so the caller gets a dialog that is already
        // on screen.
        AlertDialog dialog = alertDialogBuilder.show();

        return dialog;

    }

    public static Interpolator loadInterpolator( Context context, int id) {

        // From API 21 the platform loader handles every id; below that, the three ids checked next
        // are built directly and any other id is parsed from its XML resource.
        if (Build.VERSION.SDK_INT >= 21) {
            return AnimationUtils.loadInterpolator(context, id);
        }

        XmlResourceParser parser = null;

        try {

            if (id == android.R.interpolator.  fast_out_linear_in)
                return new FastOutLinearInInterpolator();
            if (id == android.R.interpolator.  fast_out_slow_in)
                return new FastOutSlowInInterpolator();
            if (id == android.R.interpolator.  linear_out_slow_in)
                return new LinearOutSlowInInterpolator();

            // getAnimation opens an XML parser on the resource, and the finally block closes it
            // whether parsing succeeds or fails.
            parser = context.getResources().getAnimation(id);
            return parseInterpolatorXml(context, parser);

        } catch (XmlPullParserException e) {

            // Parse and read errors are rethrown as NotFoundException carrying the resource id in
            // hex and the original error as cause.
            Resources.NotFoundException rnf =
                    new Resources.NotFoundException("Can't load animation resource ID #0x" +
                            Integer.toHexString(id));
            rnf.initCause(e);
            throw rnf;

        } catch (IOException e) {

            Resources.NotFoundException rnf =
                    new Resources.NotFoundException("Can't load animation resource ID #0x" +
                            Integer.toHexString(id));
            rnf.initCause(e);
            throw rnf;

        } finally {

            if (parser != null) parser.close();

        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void openPrintActivity(Context context, String callTableName, Integer callRef, Integer callId, Short callDocIden, String callDocNo_) {

        Short formModule = 0, docIden = 0;

        // TRCODE is read only for a table with a nonzero record reference; the branches below use
        // it to pick the form module.
        if (callTableName != null && callRef != 0)
            docIden = DbHelper.getInstance(context).queryShort(callTableName, "TRCODE", "LOGICALREF=?", new String[]{String.valueOf(callRef)});

        // Without a table name the caller's document id is used with a fixed module; an STFICHE
        // code not listed, or an unknown table, leaves the module at 0.
        if (callTableName == null) {

            formModule = 81;
            docIden = callDocIden;

        } else if (callTableName.equals("STFICHE")) {

            if (docIden == 6) {

                formModule = 2;

            } else if (docIden == 7 || docIden == 8) {

                formModule = 3;

            } else if (docIden == 25) {

                formModule = 4;

            } else if (docIden == 64) {

                formModule = 21;

            }

        } else if (callTableName.equals("INVOICE")) {

            formModule = 12;

        } else if (callTableName.equals("ORFICHE")) {

            formModule = 15;

        } else if (callTableName.equals("KSLINES")) {

            formModule = 18;

        } else if (callTableName.equals("CLFICHE")) {

            formModule = 19;

        } else if (callTableName.equals("CSROLL")) {

            formModule = 20;

        } else if (callTableName.equals("ITEMSCHANGE")) {

            formModule = 91;
            // Item changes always send a document id of 0, replacing any TRCODE read above.
            docIden = 0;

        }

        // The context must be an Activity, otherwise the cast throws.
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity.getApplicationContext(), BtPrint4.class);
        // The print activity receives the module, the document id, the record reference and id,
        // and the table name as extras.
        intent.putExtra("FormModule", new Integer(formModule));
        intent.putExtra("FormDociden", new Integer(docIden));
        intent.putExtra("callref", new Integer(callRef));
        intent.putExtra("callId", new Integer(callId));
        intent.putExtra("callTableName", callTableName);
        activity.startActivity(intent);

    }

    public static void ensureHandlerThread(Handler handler) {
        // Compares the calling thread's looper with the handler's, so the call fails on any other
        // thread.
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Must be called on the handler thread");
        }
    }

    public static void writeReportFile(String fileName, StringBuilder html4){

        File pdfPath = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/Reports");
        pdfPath.mkdirs();
        File outputFile = new File(pdfPath, fileName);

        try {
            // The "UTF16" charset writes a byte-order mark and two bytes per character; an
            // existing file is overwritten, and write failures are only printed.
            Writer ebody = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF16"));

            try {
                ebody.write(html4.toString());
            } finally {
                ebody.close();
            }

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }

    }

    public static void writeUtf16File(String filePath, String fileName, String text, boolean recreate){

        final File extStore = Environment.getExternalStorageDirectory();
        final File pdfPath = new File(extStore.getPath() + "/MobileSales/");
        final File file = new File(pdfPath, filePath);
        file.mkdirs();
        final File outputFile = new File(file, fileName);
        // recreate deletes any earlier file first; the directory under MobileSales is created if
        // missing.
        if (recreate) outputFile.delete();
        try {
            Writer ebody = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF16"));
            try {
                ebody.write(text.toString());
            } finally {
                ebody.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readUtf16File(String filePath, String fileName) {
        String result = null;
        try {
            // Reads MobileSales/<filePath>/<fileName> with the same UTF-16 charset writeUtf16File
            // uses.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/" + filePath + "/" + fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF16"));
            StringBuilder sampleFileJsonString = new StringBuilder();
            String line = null;
            while ((line = in.readLine()) != null) {
                // Each line gets a '\n' appended, so the result ends with a newline even when the
                // file does not.
                sampleFileJsonString.append(line).append('\n');
            }
            result = sampleFileJsonString.toString();
            in.close();
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing file or read error gives null.
        return result;
    }

    public static Interpolator parseInterpolatorXml(Context context, XmlPullParser parser) throws XmlPullParserException, IOException {
        Interpolator interpolator = null;

        int type;
        int depth = parser.getDepth();

        // Stops at the end tag that closes the starting depth or at the end of the document, so
        // only the current element's children are read.
        while (((type=parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            AttributeSet attrs = Xml.asAttributeSet(parser);

            String name = parser.getName();
            // Every start tag builds a new interpolator, and the last one replaces any earlier
            // one.
            if (name.equals("linearInterpolator")) {
                interpolator = new LinearInterpolator();
            } else if (name.equals("accelerateInterpolator")) {
                interpolator = new AccelerateInterpolator(context, attrs);
            } else if (name.equals("decelerateInterpolator")) {
                interpolator = new DecelerateInterpolator(context, attrs);
            } else if (name.equals("accelerateDecelerateInterpolator")) {
                interpolator = new AccelerateDecelerateInterpolator();
            } else if (name.equals("cycleInterpolator")) {
                interpolator = new CycleInterpolator(context, attrs);
            } else if (name.equals("anticipateInterpolator")) {
                interpolator = new AnticipateInterpolator(context, attrs);
            } else if (name.equals("overshootInterpolator")) {
                interpolator = new OvershootInterpolator(context, attrs);
            } else if (name.equals("anticipateOvershootInterpolator")) {
                interpolator = new AnticipateOvershootInterpolator(context, attrs);
            } else if (name.equals("bounceInterpolator")) {
                interpolator = new BounceInterpolator();
            } else if (name.equals("pathInterpolator")) {
                interpolator = new PathInterpolatorCompat(context, attrs, parser);

            } else {
                // An unknown element name stops parsing with a RuntimeException.
                throw new RuntimeException("Unknown interpolator name: " + parser.getName());
            }
        }
        // Null when no start tag was found.
        return interpolator;
    }

    public static String wrapInQuotes(String str){
        // Embedded single quotes are left as they are.
        return "'" + str + "'";
    }

    /**
     * advance loads the first character before parsing. Afterwards current must be -1; any
     * other value means trailing input and is reported as a RuntimeException.
     */
    public static double evaluateArithmetic(final String str) {
        ExpressionParser parser = new ExpressionParser(str);
        parser.advance();
        double result = parser.parseSum();
        if (parser.current != -1) {
            throw new RuntimeException("Unexpected: " + (char) parser.current);
        }
        return result;
    }

    /**
     * Null means not yet computed; isWatch and isSupportedDevice fill these on first use and reuse
     * the values for the life of the process.
     */
    public static Boolean watchCache, cnFeatureCache, deviceFeatureCache;
}
