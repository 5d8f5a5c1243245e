/*
 * Prints one stored business document to a Bluetooth printer. onCreate reads the module, document
 * kind and record reference from the intent, fills the form and printer spinners and wires the
 * buttons; onStart, or an enable-Bluetooth result, creates printService bound to messageHandler,
 * and the connect button or the device list connects it. The print button runs printForm, which
 * loads a head row and detail rows for moduleId and sorts the form's field definitions.
 * printHeaderFields, printLineItems and printVatSummary then place text in the service's page
 * buffer, with page breaks and running totals, before sendPage. Shared fields such as callRef,
 * formRef, printPrefix, vatEntries and lineCounter carry state between these steps.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.common.PrintHelper;

import app.ui.BtPrintService;
import app.data.IdNamePair;
import app.data.AppSettings;
import app.data.ReportMenu;
import app.ui.QueryTask;
import app.ui.DbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity whose public fields hold both UI references and the working state of one print run;
 * they are set in onCreate, by the two spinners or by printForm. printForm expects formRef to be
 * chosen and printService to be created before it runs.
 */
public class BtPrint4 extends Activity {

    /**
     * Fallback returned by getDefaultPrinterId when no usable DefaultPrinterId setting can be
     * read; onCreate then turns 0 into printer id 1.
     */
    private static final int DEFAULT_PRINTER_ID = 0;
    // message types sent from the print service Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * MESSAGE_READ carries the number of valid bytes in arg1, and MESSAGE_STATE_CHANGE carries the
     * new service state in arg1, as messageHandler reads them.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_INFO = 6;
    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Used by onStart when the adapter is off; if the user refuses, onActivityResult closes the
     * screen.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    /**
     * A result for this code is only logged in onActivityResult.
     */
    public static final int REQUEST_SELECT_FILE = 3;
    private final static String TAG = "btprint";
    /**
     * Null until setupComm2 runs; printForm and its helpers use it directly, so setupComm2 must
     * have run before printing.
     */
    public BtPrintService printService = null;
    public TextView logView = null;
    /**
     * Holds the printer address typed by the user or chosen from the device list; its text is
     * saved under DeviceAddress and read back in onCreate.
     */
    public EditText deviceAddressInput;
    public Button closeButton = null;
    public Button connectButton;
    public Button printFileButton;
    public Button scanButton = null;
    /**
     * Set from MESSAGE_DEVICE_NAME and used as the prefix for received text and in the state log
     * lines.
     */
    public String connectedDeviceName = null;
    public ArrayAdapter<String> messageAdapter;
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * From the FormModule extra, 0 when absent; it chooses which tables, queries and field rules
     * printForm and the field printers use.
     */
    public Integer moduleId;
    public Integer docIden;
    /**
     * LOGICALREF of the selected BS_TERMINAL_FORMHEAD row, set from the form spinner; page size,
     * text size, compression and the field definitions are all keyed by it.
     */
    public Integer formRef;
    /**
     * LOGICALREF of the record to print, from the callref extra; for the listed modules printForm
     * replaces it with the LOGICALREF read back from the module's head table.
     */
    public Integer callRef;
    /**
     * Column alias prefix set by printForm (IRS, FAT, SIP, KSL, FIS or CS), so head values arrive
     * under keys such as FAT_NET; printHeaderFields reads <prefix>_NET for the amount in words.
     */
    public String printPrefix;
    /**
     * Record id from the callId extra that the close button uses to reopen a print screen; the
     * button clears it afterwards.
     */
    public Integer callId;
    public DbHelper dbHelper;
    /**
     * Per-rate VAT totals built by addVatEntry during printForm and printed by printVatSummary;
     * each map holds KDV_ORAN, KDV_MATRAH and KDV_TUTAR, and printForm clears the list before its
     * line loop.
     */
    public ArrayList<HashMap> vatEntries = new ArrayList<>();
    public String callTableName = "";
    /**
     * Alignment of the header definition being printed, 1 for right (ALIGN SAG) and 0 otherwise;
     * printHeaderFields resets it per definition and BalanceQuery reads it.
     */
    public byte alignment = 0;
    /**
     * Cleared in onCreate when no form exists for this module and document kind, which makes the
     * print button do nothing.
     */
    public boolean printEnabled = true;
    /**
     * Set per balance field in printHeaderFields from moduleId and docIden, then handed to
     * BalanceQuery.
     */
    public BalanceDirection balanceDirection;
    public Integer printerId = DEFAULT_PRINTER_ID;
    /**
     * Number of the current detail line: printForm resets it to 0 and increments it before
     * printing each line, so STOK_SATIRNO shows 1 on the first line.
     */
    public Short lineCounter = 0;
    /**
     * True while the device list is open so a second scan request is ignored; onActivityResult
     * clears it whatever the result.
     */
    public boolean scanning = false;


    /**
     * Reads DefaultPrinterId from the app settings; any exception while reading or parsing it, a
     * non-numeric value for one, leaves DEFAULT_PRINTER_ID (0).
     */
    public Integer getDefaultPrinterId() {
        Integer printId = DEFAULT_PRINTER_ID;
        try {
            printId = Integer.valueOf(AppSettings.Holder.instance.properties.getProperty("DefaultPrinterId").toString());
        } catch (Exception e) {

        }
        return printId;
    }

    /**
     * Writes a logo raster, but only for moduleId 12 with docIden 7 or 8. The image in
     * BS_TERMINAL_IMAGE row NR=1 is preferred; when that row is absent or cannot be read or
     * decoded, a bundled drawable resource is used instead.
     */
    public void printSewooLogo() {
        if (moduleId.equals(12)  && (docIden.equals(8) || docIden.equals(7))) {
            // A single byte 10 is written ahead of the logo data.
            printService.write(new byte[]{10});

            byte[] puchuLogo = null;
            Bitmap puchuLogo2 = null;
            Cursor cursor = null;
            SQLiteOpenHelper dbHelper = this.dbHelper;
            String logoId = String.valueOf(1);
            String[] selectionArgs = new String[] { logoId };
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String textField = "DATA";
            StringBuilder qry = new StringBuilder()
                    .append("SELECT ").append(textField).append(" FROM ")
                    .append("BS_TERMINAL_IMAGE").append(" WHERE NR=?");


            // Any exception or OutOfMemoryError while reading or decoding the blob is swallowed,
            // leaving puchuLogo2 null so the fallback image is used; the cursor is closed either
            // way.
            try {
                cursor = db.rawQuery(qry.toString(), selectionArgs);
                if (cursor.moveToFirst()) {
                    puchuLogo = cursor.getBlob(cursor.getColumnIndex(textField));
                    puchuLogo2 = BitmapFactory.decodeByteArray(puchuLogo, 0, puchuLogo.length);
                }
            }
            catch (Exception | OutOfMemoryError ex) {
            }
            finally {
                if (cursor != null) cursor.close();
            }
            // Both branches turn the bitmap into raster bytes and fit them to the printer width
            // through PrintHelper before writing.
            if (puchuLogo2 != null) {
                puchuLogo = PrintHelper.bitmapToRaster(puchuLogo2);
                puchuLogo = PrintHelper.adjustRasterWidth(getApplicationContext(), puchuLogo);
                printService.write(puchuLogo);
            } else {
                // The drawable is loaded at density 160, so its pixel size does not follow the
                // device's own screen density.
                BitmapDrawable someDrawable = (BitmapDrawable) getApplicationContext().getResources().getDrawableForDensity(R.drawable.sewoo, 160);
                Bitmap someBitmap = someDrawable.getBitmap();
                puchuLogo = PrintHelper.bitmapToRaster(someBitmap);
                puchuLogo = PrintHelper.adjustRasterWidth(getApplicationContext(), puchuLogo);
                printService.write(puchuLogo);
            }

        }
    }

    /**
     * Adds one detail row to vatEntries: a row whose STOK_KDV rate already has an entry adds its
     * STOK_VATMATRAH to that entry's base, any other row starts a new entry. The tax is recomputed
     * from the accumulated base, so rate 18 with bases 100 and 50 ends as KDV_MATRAH 150.0 and
     * KDV_TUTAR 27.0.
     */
    public void addVatEntry(HashMap item) {
        boolean kdvExist = false;
        Double stkKdv =  PrintHelper.toDoubleOrZero(item.get("STOK_KDV"));
        for (HashMap r : vatEntries) {
            // The rate is compared with the KDV_ORAN of each entry. The first entry holding an
            // equal rate is the one updated.
            kdvExist = stkKdv.equals(r.get("KDV_ORAN"));
            if (kdvExist) break;
        }
        // kdvExist only records that a matching entry exists; the second loop finds that entry
        // again by rate and updates it.
        if (kdvExist) {
                Double stkKdvVal = PrintHelper.toDoubleOrZero(item.get("STOK_KDV"));
                Double stkKdvTutarVal = PrintHelper.toDoubleOrZero(item.get("STOK_VATMATRAH"));


                for (HashMap r : vatEntries) {
                    if (stkKdvVal.equals(r.get("KDV_ORAN"))) {
                        Double kdvMatrah = PrintHelper.toDoubleOrZero(r.get("KDV_MATRAH"));
                        kdvMatrah = stkKdvTutarVal + kdvMatrah + 0;
                        // Tax is rate / 100 times the new base, e.g. 18 / 100 * 150 = 27.0, and it
                        // replaces the previous KDV_TUTAR rather than adding to it.
                        double kdvTutar = stkKdvVal / 100 * kdvMatrah;
                        r.put("KDV_MATRAH",kdvMatrah);
                        r.put("KDV_TUTAR",kdvTutar);
                        break;
                    }
                }

        } else {
            HashMap newEntry = new HashMap();
            newEntry.put("KDV_ORAN",PrintHelper.toDoubleOrZero(item.get("STOK_KDV")));
            newEntry.put("KDV_MATRAH",PrintHelper.toDoubleOrZero(item.get("STOK_VATMATRAH")));
            double kdvTutar = PrintHelper.toDoubleOrZero(item.get("STOK_KDV")) / 100 * PrintHelper.toDoubleOrZero(item.get("STOK_VATMATRAH"));
            newEntry.put("KDV_TUTAR",kdvTutar);
            vatEntries.add(newEntry);
        }
    }


    /**
     * Handles the three request codes: device chosen (connect to it), Bluetooth enable (create the
     * service or leave), and file selection (log only).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,  "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                appendLog("onActivityResult: requestCode==REQUEST_CONNECT_DEVICE");
                if (resultCode == Activity.RESULT_OK) {
                    appendLog("resultCode==OK");
                    // The device list returns the chosen address in the device_address extra; it
                    // is shown in the address field and saved as DeviceAddress so onCreate
                    // restores it next time.
                    String address = data.getExtras().getString("device_address");
                    appendLog("onActivityResult: got device=" + address);

                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    deviceAddressInput.setText(device.getAddress());
                    AppSettings.Holder.instance.put("DeviceAddress",deviceAddressInput.getText().toString());
                    appendLog("onActivityResult: connecting device...");
                    appendLog("connecting to " + device.getAddress());
                    // Connecting runs in printService; its progress comes back as messages to
                    // messageHandler.
                    printService.connect(device);
                }
                // Cleared even on cancel so the scan button and menu can open the list again.
                scanning = false;
                break;
            case REQUEST_ENABLE_BT:
                appendLog("requestCode==REQUEST_ENABLE_BT");
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "onActivityResult: resultCode==OK");
                    Log.i(TAG, "onActivityResult: starting setupComm()...");
                    // Bluetooth is on now, so the service can be created; onStart skipped this
                    // while the adapter was disabled.
                    setupComm2();
                } else {
                    Log.d(TAG, "onActivityResult: BT not enabled");
                    Toast.makeText(BtPrint4.this, R.string.bt_not_enabled_leaving
                            , Toast.LENGTH_SHORT).show();
                    // Without Bluetooth the screen cannot print, so it closes after the toast.
                    finish();
                }
                break;
            case REQUEST_SELECT_FILE:
                appendLog("onActivityResult: requestCode==REQUEST_SELECT_FILE");
                if (resultCode == Activity.RESULT_OK) {
                    appendLog("resultCode==OK");
                }
                break;
        }
    }

    /**
     * The Handler that gets information back from the
     * print service
     */
    public final Handler messageHandler = new Handler() {

        // Dispatches service messages by what; each case reads its payload from the message
        // Bundle, obj or arg1 as listed in the constants above.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_DEVICE_NAME:
                    connectedDeviceName = msg.getData().getString("device_name");
                    showToast(connectedDeviceName, "Connected");
                    Log.i(TAG, "handleMessage: CONNECTED TO: "
                            + msg.getData().getString("device_name"));

                    updateConnectButton(false);
                    break;
                case MESSAGE_WRITE:
                    // MESSAGE_WRITE echoes the sent bytes to messageAdapter, decoded with the
                    // platform default charset.
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    messageAdapter.add("Me:  " + writeMessage);
                    break;
                case MESSAGE_READ:
                    // arg1 gives how many bytes of readBuf are valid; the decoded text goes to
                    // both the adapter and the log view.
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    messageAdapter.add(connectedDeviceName + ":  " + readMessage);
                    appendLog("recv>>>" + readMessage);
                    break;
                case MESSAGE_STATE_CHANGE:
                    msg.getData().getInt("state");
                    Log.i(TAG, "handleMessage: MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // onStateChanged updates the connect button for the connected and disconnected
                    // states; the nested switch below only logs.
                    onStateChanged(msg.arg1);
                    switch (msg.arg1) {
                        case BtPrintService.STATE_NONE:
                            appendLog("STATE_NONE");
                            Log.i(TAG, "handleMessage: STATE_NONE: not connected");
                            break;
                        case BtPrintService.STATE_LISTEN:
                            appendLog("connection ready");
                            Log.i(TAG, "handleMessage: STATE_LISTEN");
                            break;
                        case BtPrintService.STATE_CONNECTING:
                            appendLog("connecting...");
                            Log.i(TAG, "handleMessage: STATE_CONNECTING: " + connectedDeviceName);
                            break;
                        case BtPrintService.STATE_CONNECTED:
                            appendLog("connected to: " + connectedDeviceName);
                            // The message list is emptied at each new connection.
                            messageAdapter.clear();
                            Log.i(TAG, "handleMessage: STATE_CONNECTED: " + connectedDeviceName);
                            break;
                        case BtPrintService.STATE_DISCONNECTED:
                            appendLog("disconnected");
                            Log.i(TAG, "handleMessage: STATE_DISCONNECTED");
                            break;
                    }
                    break;
                case MESSAGE_TOAST:
                    showToast(msg.getData().getString("toast"), "Information");
                    Log.i(TAG, "handleMessage: TOAST: " + msg.getData().getString("toast"));
                    appendLog(msg.getData().getString("toast"));
                    break;
                case MESSAGE_INFO:
                    String nfo = msg.getData().getString("info");
                    // When no string is stored under info, the same key is read as an int, which
                    // Bundle returns as 0 when absent or of another type; an int 5 is logged as
                    // "int: 5".
                    if (nfo == null || nfo.length() == 0) {
                        nfo = String.format("int: %d", msg.getData().getInt("info"));
                    }
                    appendLog(nfo);
                    Log.i(TAG, "handleMessage: INFO: " + nfo);
                    break;
            }
        }
    };

    /**
     * True only when the printer definition row for prnId has TURKISHFONT equal to 1; the flag is
     * passed to BtPrintService on creation and updated when the printer changes.
     */
    public final boolean isTurkishFont(Integer prnId) {
        return (dbHelper.queryShort("BS_TERMINAL_PRINTDEF","TURKISHFONT","LOGICALREF=?",new String[] {String.valueOf(prnId)}) == 1) ? true : false;
    }

    /**
     * Shows a centered custom toast with title and message; a title starting with Error selects
     * the exclamation icon, any other the information icon. A failure assigning the icon is logged
     * and the toast is still shown.
     */
    public void showToast(String msg, String title) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(
                R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        try {
            ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
            Resources resources = getResources();
            boolean isError = title.startsWith("Error");
            Drawable drawable;
            if (isError) {
                drawable = resources.getDrawable(R.drawable.exclamation);
            } else {
                drawable = resources.getDrawable(R.drawable.information);
            }
            image.setImageDrawable(drawable);
        } catch (Exception e) {
            Log.e(TAG, "can not assign toast image: " + e.getMessage());
        }

        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(msg);
        text = (TextView) layout.findViewById(R.id.toast_text);
        // Messages longer than 10 characters are given half the value getTextSize returns; shorter
        // ones keep the layout's size.
        if (msg.length() > 10) {
            float textSize = text.getTextSize();
            text.setTextSize(textSize / 2);
        }

        TextView textTitle = (TextView) layout.findViewById(R.id.toast_title);
        textTitle.setText(title);

        // The toast uses the inflated layout as its view and is shown for LENGTH_SHORT at the
        // screen center with no offset.
        Toast toast = new Toast(getBaseContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * DEFINITION_ text of the selected printer; printForm tests it for fixed substrings to choose
     * label commands, logo and feed type.
     */
    public String getPrinterDefinition() {
        return dbHelper.queryString("BS_TERMINAL_PRINTDEF","DEFINITION_","LOGICALREF=?",new String[] {String.valueOf(printerId)});
    }

    /**
     * Connected and disconnected states only switch the connect button and return without logging;
     * the other known states log a short text, and an unknown value logs the number itself.
     */
    public void onStateChanged(Integer state) {
        String msg;
        switch (state) {
            case BtPrintService.STATE_NONE:
                msg = "state none";
                break;
            case BtPrintService.STATE_CONNECTED:
                updateConnectButton(true);
                return;
            case BtPrintService.STATE_DISCONNECTED:
                updateConnectButton(false);
                return;
            case BtPrintService.STATE_LISTEN:
                msg = "listening...";
                break;
            case BtPrintService.STATE_CONNECTING:
                msg = "connecting...";
                break;
            default:
                msg = "unknown state var " + state.toString();
        }
        appendLog(msg);
    }

    /**
     * Creates the message adapter and a new BtPrintService reporting to messageHandler, with the
     * Turkish font flag of the current printerId; called from onStart when no service exists and
     * after Bluetooth has been enabled.
     */
    public final void setupComm2() {
        messageAdapter = new ArrayAdapter<String>(this, R.id.remote_device);

        Log.d(TAG, "setupComm()");
        printService = new BtPrintService(this, messageHandler, isTurkishFont(printerId));
        if (printService == null) {
            Log.e(TAG, "btPrintService init() failed");
        }
    }

    /**
     * Sends label commands for the page buffer: a SIZE line in mm derived from the character grid,
     * fixed speed, density and gap, CLS, a stored bitmap placed by file name, one TEXT command per
     * non-empty row, then PRINT. With width 40 and height 30 the SIZE values come to about 84.67
     * mm and 127 mm.
     */
    public void printTscLabel(int height, int width){
        String cmd = "SIZE ";

        cmd = cmd + 2.116666667 * width + " mm, ";
        cmd = cmd + 4.233333333333 * height + " mm";
        cmd = cmd + "\r\nSPEED 10\r\nDENSITY 1\r\nGAP 0 mm, 0 mm\r\n";
        this.printService.write(cmd.getBytes());
        this.printService.write("CLS\r\n".getBytes());

        // The bitmap file name follows the same moduleId 12 with docIden 7 or 8 test as
        // printSewooLogo.
        if (moduleId.equals(12)  && (docIden.equals(8) || docIden.equals(7))) {
            printService.write("PUTBMP 0,0,\"LOGO.BMP\"\n".getBytes());
        } else {
            try {
                this.printService.write("PUTBMP 0,0,\"LOGO2.BMP\"\n".getBytes());
            } catch (Exception e) {

            }
        }

        // Text size comes from the form head; a stored 0 is raised to 1.
        Short textSize = dbHelper.queryShort("BS_TERMINAL_FORMHEAD","TEXTSIZE_","LOGICALREF=?",new String[] {String.valueOf(formRef)});
        if (textSize == 0) textSize = 1;
        for (int row = 0; row < height; row++) {
            String col = printService.getLine(row);
            // Blank rows send no command, but later rows keep their place because y is derived
            // from the row index.
            if (col.length() != 0 ) {
                // Each row is placed at y = 100 + row * 30, e.g. row 2 at 160, with the line text
                // in quotes; bytes are encoded as ISO-8859-9, and an encoding or write failure
                // drops only that row.
                String xCmd = "TEXT 0," + (100 + row * 30) + ",\"1\",0," + textSize + ",2,\"" + printService.getLine(row) + "\"\n";
                try {
                    this.printService.write(xCmd.getBytes("ISO-8859-9"));
                } catch (Exception e) {

                }
            }
        }
        this.printService.write("PRINT 1, 1\r\n".getBytes());

    }

    /**
     * Shows the disconnect text and icon when connected and the connect ones otherwise; the icon
     * sits on the left of the button.
     */
    public void updateConnectButton(boolean connected) {
        if (connected) {
            connectButton.setText(R.string.button_disconnect_text);
            connectButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.disconnectme,  // left
                    0,      // top
                    0,      // right
                    0);
        } else {
            connectButton.setText(R.string.button_connect_text);
            connectButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.connectme,  // left
                    0,      // top
                    0,      // right
                    0);
        }
    }

    /**
     * Prints one row per vatEntries entry starting at rowNo, using the V definitions in vatItems
     * as columns. Each F definition's FIELDNAME is a key of the entry, such as KDV_ORAN or
     * KDV_MATRAH, and PARA values get two decimals; two rates starting at row 20 fill rows 20 and
     * 21. The definitions' own ROWNR values are not used here.
     */
    public final void printVatSummary(ArrayList<HashMap> vatItems, Short rowNo) {

        String printValue = "";
        for (HashMap vat : vatEntries) {
            for (HashMap rowData : vatItems) {
                // ALIGN SAG selects right alignment (1 for putText), anything else left (0).
                boolean rightAlign = (rowData.get("ALIGN").toString().trim().equals("SAG")) ? true : false;
                try {

                        // A missing key, empty FIELDCONTENT or non-numeric PARA value throws and
                        // skips only that column for this entry.
                        if (rowData.get("FIELDCONTENT").toString().trim().charAt(0) == 'F') {
                            printValue = vat.get(rowData.get("FIELDNAME").toString()).toString().trim();

                            if (rowData.get("CONTENT").toString().trim().equals("PARA")) {
                                if (printValue.length() != 0) {
                                    printValue = String.format("%.2f", PrintHelper.roundToPlaces(Double.valueOf(printValue), 2));
                                }
                            }

                            printService.putText(
                                    PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                    , rowNo
                                    , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                    , rightAlign ? 1 : 0
                                    , printValue);
                        }
                    }
                catch (Exception e) {
                }
            }
            // Advances once per VAT entry, after all its columns are placed.
            rowNo++;
        }
    }

    /**
     * Places one detail row's values at row rowNo using the L definitions. The first character of
     * FIELDCONTENT picks the kind: F reads the row or a lookup keyed by its LOGICALREF, T prints
     * FIELDNAME as fixed text at the definition's own ROWNR, and D computes unit price, line
     * number, scanned-barcode counts and VAT-inclusive amounts. Line lookups read ORFLINE for
     * module 15 and STLINE otherwise.
     */
    public final void printLineItems(ArrayList<HashMap> lineItems, HashMap itemDetail, Short rowNo)  {

        String keyField;
        String whereCon;
        String sqlQry;
        HashMap item;
        String printValue = "";


        for (HashMap rowData : lineItems) {

            boolean rightAlign = (rowData.get("ALIGN").toString().trim().equals("SAG")) ? true : false;

            char fieldType;
            try {
                // A definition without a usable FIELDCONTENT is skipped entirely.
                fieldType = rowData.get("FIELDCONTENT").toString().trim().charAt(0);
            } catch (Exception e) {
                continue;
            }

            if (fieldType == 'F') {
                try {
                    // STOK_BARKOD takes two queries: STOCKREF and UOMREF of this line, then the
                    // BARCODE in UNITBARCODE for that item and unit; any failure prints nothing.
                    if (rowData.get("FIELDNAME").toString().trim().equals("STOK_BARKOD")) {

                        keyField = itemDetail.get("LOGICALREF").toString().trim();
                        if (moduleId == 15) {
                            whereCon = "SELECT STOCKREF, UOMREF FROM ORFLINE  WHERE LOGICALREF = " + keyField;
                        } else {
                            whereCon = "SELECT STOCKREF, UOMREF FROM STLINE  WHERE LOGICALREF = " + keyField;
                        }

                        try {
                            item = dbHelper.queryRow(whereCon);

                            sqlQry =  "SELECT BARCODE FROM UNITBARCODE  WHERE (ITEMREF=" + PrintHelper.toIntOrZero(item.get("STOCKREF")) + ") AND (UNITLINEREF=" + PrintHelper.toIntOrZero(item.get("UOMREF")) + ")";
                            item = dbHelper.queryRow(sqlQry);

                            printService.putText(
                                    PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                    , rowNo
                                    , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                    , rightAlign ? 1 : 0
                                    , item.get("BARCODE").toString().trim());
                        } catch (Exception e) {
                        }
                    } else if (rowData.get("FIELDNAME").toString().trim().equals("ISK1") || rowData.get("FIELDNAME").toString().trim().equals("ISK2") || rowData.get("FIELDNAME").toString().trim().equals("ISK3") || rowData.get("FIELDNAME").toString().trim().equals("ISK4") || rowData.get("FIELDNAME").toString().trim().equals("ISK5")) {

                        // ISK1 to ISK5 pick a discount by position. For a LINETYPE 0 line the
                        // child discount lines (LINETYPE 2 with PARENTLNREF this line) are read in
                        // line-number order and ISK1 to ISK5 take index 0 to 4, so ISK3 is the
                        // third discount line; with fewer lines the index fails and nothing
                        // prints.
                        keyField = itemDetail.get("LOGICALREF").toString().trim();

                        if (moduleId == 15) {
                            whereCon = "SELECT DISCPER FROM ORFLINE  WHERE (LINETYPE=2) AND (PARENTLNREF = " + keyField + ") ORDER BY LINENO_ ";
                        } else {
                            whereCon = "SELECT DISCPER FROM STLINE  WHERE (LINETYPE=2) AND (PARENTLNREF = " + keyField + ") ORDER BY STFICHELNNO ";
                        }

                        try {
                            int discNo = 0;
                            if ((rowData.get("FIELDNAME").toString().trim().equals("ISK1"))) {
                                discNo = 0;
                            }
                            if ((rowData.get("FIELDNAME").toString().trim().equals("ISK2"))) {
                                discNo = 1;
                            }
                            if ((rowData.get("FIELDNAME").toString().trim().equals("ISK3"))) {
                                discNo = 2;
                            }
                            if ((rowData.get("FIELDNAME").toString().trim().equals("ISK4"))) {
                                discNo = 3;
                            }
                            if ((rowData.get("FIELDNAME").toString().trim().equals("ISK5"))) {
                                discNo = 4;
                            }

                            if (PrintHelper.toIntOrZero(itemDetail.get("LINETYPE")).equals(0)) {

                                item = dbHelper.queryRows(whereCon).get(discNo);
                                printValue = String.valueOf(item.get("DISCPER"));

                                printService.putText(
                                        PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                        , rowNo
                                        , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                        , rightAlign ? 1 : 0
                                        , printValue.trim());

                            } else {
                                // A LINETYPE 1 line prints its own DISCPER instead of a child
                                // line's; other line types print nothing for these fields.
                                if (PrintHelper.toIntOrZero(itemDetail.get("LINETYPE")).equals(1)) {

                                    String itemTableName = "";
                                    if (moduleId == 15) {
                                        itemTableName = "ORFLINE";
                                    } else {
                                        itemTableName = "STLINE";
                                    }

                                    String logicalRef = String.valueOf(PrintHelper.toIntOrZero(itemDetail.get("LOGICALREF")));
                                    printValue = String.valueOf(dbHelper.queryDoubleValue(itemTableName, "DISCPER", "LOGICALREF=?", new String[]{logicalRef}));

                                    try {
                                        printService.putText(
                                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                                , rowNo
                                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                                , rightAlign ? 1 : 0
                                                , printValue.trim());
                                    } catch (Exception e) {
                                    }
                                }
                            }

                        } catch (Exception e) {
                        }
                    }

                    // This check stands apart from the barcode and discount chain, so those field
                    // names also reach the final else, where a FIELDNAME missing from the row
                    // throws and the catch below moves on to the next definition.
                    if (rowData.get("FIELDNAME").toString().trim().equals("STOK_ACIKLAMA")) {

                        String lineTable = "";
                        lineTable = "STLINE";
                        if (moduleId == 15) {
                            lineTable = "ORFLINE";
                        }

                        // STOK_ACIKLAMA prints the LINEEXP text of this line.
                        String logicalRef = itemDetail.get("LOGICALREF").toString().trim();
                        String lineExpField = "LINEEXP";

                        printValue = dbHelper.queryString(lineTable,lineExpField,"LOGICALREF=?",new String[] {logicalRef});

                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , rowNo
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , rightAlign ? 1 : 0
                                , printValue.trim());

                    } else if(rowData.get("FIELDNAME").toString().trim().equals("STOK_URETICIKODU")) {

                        // STOK_URETICIKODU looks up PRODUCERCODE in ITEMS by the row's STOK_KODU.
                        String itemCode = itemDetail.get("STOK_KODU").toString().trim();
                        String ProducerCode = dbHelper.queryString("ITEMS","PRODUCERCODE","CODE=?",new String[] {itemCode});
                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , rowNo
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , rightAlign ? 1 : 0
                                , ProducerCode.trim());

                    }
                    else
                        {
                        // Any other F field is read from the detail row by its FIELDNAME; TARIH
                        // values are reformatted by DbHelper.formatDate and non-empty PARA values
                        // are rounded and formatted.
                        printValue = itemDetail.get(rowData.get("FIELDNAME").toString()).toString().trim();

                        if (rowData.get("CONTENT").toString().trim().equals("TARIH")) {
                            printValue = DbHelper.formatDate(printValue, ReportMenu.Language.def, ReportMenu.Language.tr);
                        }
                        if (rowData.get("CONTENT").toString().trim().equals("PARA")) {
                            if (printValue.length() != 0) {
                                if (rowData.get("FIELDNAME").toString().trim().equals("STOK_FIYAT")) {
                                    // STOK_FIYAT uses the current user's decimal count instead of
                                    // 2; with 3 decimals, 12.34567 prints as 12.346.
                                    printValue = String.format("%." + (int) HomeActivity.currentUser.decimals + "f", PrintHelper.roundToPlaces(Double.valueOf(printValue), HomeActivity.currentUser.decimals));
                                } else {
                                    printValue = String.format("%.2f", PrintHelper.roundToPlaces(Double.valueOf(printValue), 2));
                                }
                            }
                        }

                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , rowNo
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , rightAlign ? 1 : 0
                                , printValue);
                    }

                } catch (Exception e) {
                    // A failure here also skips the T and D checks, which cannot match a
                    // definition whose kind is F.
                    continue;
                }

            } //fieldContent

            try {
                // T definitions print FIELDNAME as literal text at their own ROWNR, so the same
                // text is written again for every detail row.
                if (rowData.get("FIELDCONTENT").toString().trim().charAt(0) == 'T') {
                    printValue = rowData.get("FIELDNAME").toString().trim();
                    printService.putText(
                            PrintHelper.toIntOrZero(rowData.get("COLNR"))
                            , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                            , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                            , rightAlign ? 1 : 0
                            , printValue);
                } //fieldcontent
            }
            catch (Exception E) {
                continue;
            }


            // D definitions: each check below tests FIELDNAME on its own and has its own catch, so
            // one failing value does not stop the others.
            if (rowData.get("FIELDCONTENT").toString().trim().charAt(0) == 'D') {
                // STOK_ANABIRIM multiplies AMOUNT by the ratio of the line's UINFO1 and UINFO2 and
                // then by the ratio of the unit conversion item's two factors, shown with two
                // decimals; if both ratios come back as 2, AMOUNT 10 prints 40.00.
                if (rowData.get("FIELDNAME").toString().trim().equals("STOK_ANABIRIM")) {
                    try {
                        String tableName = moduleId == 15 ? "ORFLINE" : "STLINE";
                        String sql = String.format("SELECT AMOUNT, UOMREF, STOCKREF, UINFO1 AS CONVFACT1, UINFO2 AS CONVFACT2 FROM " + tableName + " WHERE LOGICALREF=%d", PrintHelper.toIntOrZero(itemDetail.get("LOGICALREF")));
                        item = dbHelper.queryRow(sql);
                        HashMap unit1 = dbHelper.getUnitConversionItem(PrintHelper.toIntOrZero(item.get("STOCKREF")), PrintHelper.toIntOrZero(item.get("UOMREF")));
                        Double unitConv1 = PrintHelper.ratio(PrintHelper.toDoubleOrZero(item.get("CONVFACT1")),
                                PrintHelper.toDoubleOrZero(item.get("CONVFACT2")));

                        Double unitPrice = PrintHelper.toDoubleOrZero(item.get("AMOUNT")) * unitConv1;
                        Double unitConv2 = PrintHelper.ratio((Double) unit1.get("CONVFACT1"),
                                (Double) unit1.get("CONVFACT2"));
                        unitPrice *= unitConv2;
                        String unitText = String.format("%.2f", PrintHelper.roundToPlaces(unitPrice, 2));
                        try {
                            printService.putText(
                                    PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                    , rowNo
                                    , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                    , rightAlign ? 1 : 0
                                    , unitText);
                        }
                        catch(Exception e){
                        }
                    }
                    catch(Exception e){
                    }
                }
                    try {
                        // Prints lineCounter, which printForm has already incremented for this
                        // row.
                        if (rowData.get("FIELDNAME").toString().trim().equals("STOK_SATIRNO")) {

                            printService.putText(
                                    PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                    , rowNo
                                    , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                    , rightAlign ? 1 : 0
                                    , String.valueOf(lineCounter));

                        }
                    }
                    catch (Exception e) {
                    }
                try {
                    // Prints the line's NUMBEROFREADINGBARCODE as stored.
                    if (rowData.get("FIELDNAME").toString().trim().equals("STOK_OKUTULANBARKODSAYISI")) {

                        String lineTable = "";
                        lineTable = "STLINE";
                        if (moduleId == 15) {
                            lineTable = "ORFLINE";
                        }

                        String logicalRef = itemDetail.get("LOGICALREF").toString().trim();
                        String lineExpField = "NUMBEROFREADINGBARCODE";

                        printValue = dbHelper.queryString(lineTable,lineExpField,"LOGICALREF=?",new String[] {logicalRef});

                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , rowNo
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , rightAlign ? 1 : 0
                                , printValue);

                    }
                }
                catch (Exception e) {
                }

                try {
                    // Prints the scanned count with a suffix from the LINENR=1 barcode of the
                    // line's item and unit: prefixes 29 or 24 add KL, 28 adds AD, others add
                    // nothing, so a count of 3 with a barcode starting 29 prints 3KL. A count of
                    // "0" prints nothing.
                    if (rowData.get("FIELDNAME").toString().trim().equals("STOK_OKUTULANBARKODSAYISIVEBIRIM")) {
                        String lineTable = "";
                        lineTable = "STLINE";
                        if (moduleId == 15) {
                            lineTable = "ORFLINE";
                        }

                        String sql = String.format("SELECT USREF, UOMREF, STOCKREF, NUMBEROFREADINGBARCODE FROM " + lineTable + " WHERE LOGICALREF=%d", PrintHelper.toIntOrZero(itemDetail.get("LOGICALREF")));
                        item = dbHelper.queryRow(sql);
                        String itemBarcode = dbHelper.queryString("UNITBARCODE", "BARCODE", "LINENR=1 AND ITEMREF=? AND UNITLINEREF=?", new String[]{String.valueOf(PrintHelper.toIntOrZero(item.get("STOCKREF"))), String.valueOf(PrintHelper.toIntOrZero(item.get("UOMREF")))});
                        printValue = item.get("NUMBEROFREADINGBARCODE").toString().trim();

                        if (!(printValue.equals("0"))) {

                            if (itemBarcode.startsWith("29") || itemBarcode.startsWith("24")) {
                                printValue = printValue + "KL";
                            } else if (itemBarcode.startsWith("28")) {
                                printValue = printValue + "AD";
                            }

                            printService.putText(
                                    PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                    , rowNo
                                    , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                    , rightAlign ? 1 : 0
                                    , printValue);
                        }
                    }
                }
                catch (Exception e) {
                }

                try {
                    // Only for moduleId 12 with docIden 8: KDVDAHILBIRIMFIYAT is STOK_FIYAT and
                    // KDVDAHILTUTAR is STOK_VATMATRAH, each times (STOK_KDV + 100) / 100; rate 18
                    // and price 10 give 11.80.
                    if (moduleId.equals(12)  && (docIden.equals(8) && (rowData.get("FIELDNAME").toString().trim().equals("KDVDAHILBIRIMFIYAT") || rowData.get("FIELDNAME").toString().trim().equals("KDVDAHILTUTAR")))) {
                        Double sonuc = 0.0;
                        Double vatRate = (PrintHelper.toDoubleOrZero(itemDetail.get("STOK_KDV")) + 100) / 100;
                        if (rowData.get("FIELDNAME").toString().trim().equals("KDVDAHILBIRIMFIYAT")) {
                            sonuc = PrintHelper.toDoubleOrZero(itemDetail.get("STOK_FIYAT")) * vatRate;
                        }

                        if (rowData.get("FIELDNAME").toString().trim().equals("KDVDAHILTUTAR")) {
                            sonuc = PrintHelper.toDoubleOrZero(itemDetail.get("STOK_VATMATRAH")) * vatRate;
                        }

                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , rowNo
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , rightAlign ? 1 : 0
                                , String.format("%.2f", PrintHelper.roundToPlaces(sonuc, 2)));
                    }
                }

                catch(Exception e){
                        }
            }
        }
    }

    /**
     * Places header and footer values (H and E definitions) at each definition's own ROWNR and
     * COLNR, from the head row itemDetail or from lookups keyed by callRef. F reads values, T
     * prints literal text, and D covers the amount in words, current date and time, account
     * balances, document number, e-document kind, shipping and warehouse names. printValue carries
     * over between definitions, and an exception is logged with the field name and ends only that
     * definition.
     */
    public final void printHeaderFields(ArrayList<HashMap> heaFields, HashMap itemDetail) {

        String printValue = "";

        for (HashMap rowData : heaFields) {

            // alignment is a field so BalanceQuery can read it, which is why it is reset here for
            // each definition.
            alignment = 0;

            if (rowData.get("ALIGN").toString().trim().equals("SAG")) {
                alignment = 1;
            }
            try {
                if (rowData.get("FIELDCONTENT").toString().trim().charAt(0) == 'F') {

                    String salesManRef = rowData.get("FIELDNAME").toString().trim();

                    if (salesManRef.equals("SATICI_KODU") || salesManRef.equals("SATICI_UNVAN")) {

                        int saleMan = 0;

                        // The salesman comes from INVOICE for modules 11 and 12 and from KSLINES
                        // for 18; other modules leave saleMan at 0.
                        if (moduleId.equals(11) || moduleId.equals(12)) {
                            saleMan = dbHelper.queryInt("INVOICE","SALESMANREF","LOGICALREF=?",new String[] {String.valueOf(callRef)});
                        } else if (moduleId.equals(18)) {
                            saleMan = dbHelper.queryInt("KSLINES","SALESMANREF","LOGICALREF=?",new String[] { String.valueOf(callRef)});
                        }

                        // without a salesman the previous value is kept
                        if (saleMan != 0) {
                            if (salesManRef.equals("SATICI_KODU")) {
                                printValue = dbHelper.queryString("LG_SLSMAN","CODE","LOGICALREF=?",new String[] {String.valueOf(saleMan)});
                            }
                            if (salesManRef.equals("SATICI_UNVAN")) {
                                printValue = dbHelper.queryString("LG_SLSMAN","DEFINITION_","LOGICALREF=?",new String[] {String.valueOf(saleMan)});
                            }
                        }
                    } else {
                        // Other F fields come straight from the head row; a missing key or a null
                        // row throws and is logged by the outer catch.
                        printValue = itemDetail.get(salesManRef).toString().trim();
                    }

                    if (rowData.get("CONTENT").toString().trim().equals("TARIH")) {
                        printValue = DbHelper.formatDate(printValue, ReportMenu.Language.def, ReportMenu.Language.tr);
                    }

                    if (rowData.get("CONTENT").toString().trim().equals("PARA")) {
                        if (printValue.length() != 0) {
                            printValue = String.format("%.2f", PrintHelper.roundToPlaces(Double.valueOf(printValue), 2));
                        }
                    }

                    // SAAT values are parsed as an int and formatted by
                    // PrintHelper.formatCompositeId; an unparsable value prints 00:00.
                    if (rowData.get("CONTENT").toString().trim().equals("SAAT")) {
                        try {
                            printValue = PrintHelper.formatCompositeId(Integer.parseInt(printValue));
                        } catch (Exception e) {
                            printValue = "00:00";
                        }
                    }

                    printService.putText(
                            PrintHelper.toIntOrZero(rowData.get("COLNR"))
                            , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                            , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                            , alignment
                            , printValue);

                } //fieldcontent

                if (rowData.get("FIELDCONTENT").toString().trim().charAt(0) == 'T') {
                    printValue = rowData.get("FIELDNAME").toString().trim();
                    printService.putText(
                            PrintHelper.toIntOrZero(rowData.get("COLNR"))
                            , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                            , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                            , alignment
                            , printValue);
                } //fieldcontent

                if (rowData.get("FIELDCONTENT").toString().trim().charAt(0) == 'D') {
                    String fieldName = rowData.get("FIELDNAME").toString().trim();

                    // YAZI prints PrintHelper.amountToWords of the <prefix>_NET value,
                    // FAT_NET for invoices for example.
                    if (rowData.get("CONTENT").toString().trim().equals("YAZI")) {
                        String amountText = PrintHelper.amountToWords(this, PrintHelper.toDoubleOrZero(
                                itemDetail.get(printPrefix + "_NET")));

                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , alignment
                                , amountText);
                    }
                    // D TARIH and SAAT print the current date and time in dd/MM/yyyy and HH:mm:ss
                    // form, not values from the record.
                    if (rowData.get("CONTENT").toString().trim().equals("TARIH")) {
                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , alignment
                                , (new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())).format(new Date()));
                    }
                    if (rowData.get("CONTENT").toString().trim().equals("SAAT")) {
                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , alignment
                                , (new SimpleDateFormat("HH:mm:ss", Locale.getDefault())).format(new Date()));
                    }

                    // Balance fields: the customer code CAR_KOD becomes a LIKE filter on the
                    // account totals, with single quotes doubled. Only the three module and
                    // docIden pairs below set a direction; for any other document these fields
                    // print nothing.
                    if ((rowData.get("FIELDNAME").toString().trim().equals("CAR_BAKIYE")) ||
                            (rowData.get("FIELDNAME").toString().trim().equals("CAR_BAKIYE_ESKI")) ||
                            (rowData.get("FIELDNAME").toString().trim().equals("CARI_BAKIYE_ONLINE")) ||
                            (rowData.get("FIELDNAME").toString().trim().equals("CARI_BAKIYE_ESKI_ONLINE"))
                            )
                    {

                        printValue = itemDetail.get("CAR_KOD").toString().trim();

                        Boolean isBalanceField = false;
                        balanceDirection = BalanceDirection.Undefined;

                        if (moduleId.equals(12) && (docIden.equals(7) || docIden.equals(8))) {
                            isBalanceField = true;
                            balanceDirection = BalanceDirection.Eksilt;
                        } else if (moduleId.equals(18) && (docIden.equals(11))) {
                            isBalanceField = true;
                            balanceDirection = BalanceDirection.Artir;
                        } else if (moduleId.equals(19) && (docIden.equals(70))) {
                            isBalanceField = true;
                            balanceDirection = BalanceDirection.Artir;
                        }

                        if (isBalanceField) {
                            Short branch = null;

                            // Only module 12 limits totals to the invoice's branch; branch 3
                            // appends AND (BRANCH=3) to the join condition.
                            if (moduleId.equals(12)) {
                                branch = dbHelper.queryShort("INVOICE","BRANCH","LOGICALREF=?",new String[] { String.valueOf(callRef)});
                            }

                            // The two %s slots take the totals and card table names, local or
                            // remote, filled in below.
                            String sqlQuery = "SELECT GNTOTCL.DEBIT, GNTOTCL.CREDIT, GNTOTCL.TOTTYP FROM %s GNTOTCL  INNER JOIN %s CLCARD  ON (CLCARD.LOGICALREF = GNTOTCL.CARDREF) AND (GNTOTCL.TOTTYP = 1) ";

                            String branchFilter = branch != null ? "AND (BRANCH=" + branch + ") " : " ";

                            String qryString = sqlQuery + branchFilter + "WHERE (CLCARD.CODE LIKE '" + printValue.replace("'", "''") + "') ";

                            // Local helper that runs a totals query and prints the balance at
                            // fieldDef's position. balance is DEBIT minus CREDIT of the first row;
                            // for the ESKI fields the document net (FAT_NET, KSL_NET or FIS_NET by
                            // module, else 0) is removed under Eksilt and added otherwise.
                            // Positive results print with (B), negative ones as the absolute value
                            // with (A), zero as an empty string; DEBIT 500, CREDIT 200, ESKI under
                            // Eksilt with FAT_NET 100 prints 200.00 (B).
                            class BalanceQuery {
                                public BalanceQuery(BalanceDirection direction) {
                                    this.direction = direction;
                                }
                                public BalanceDirection direction;
                                public void appendBalance(HashMap fieldDef, String qrys) {
                                    Cursor cursor;
                                    try {
                                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                                        cursor = null;
                                        try {
                                            cursor = db.rawQuery(qrys, null);
                                        } catch (SQLException ex) {
                                        }
                                        // Only the first row is read; an empty result prints
                                        // nothing.
                                        if (cursor.moveToFirst()) {
                                            String result = "";
                                            try {
                                                double balance = cursor.getDouble(cursor.getColumnIndex("DEBIT")) - cursor.getDouble(cursor.getColumnIndex("CREDIT"));

                                                Double formTotal;
                                                if (moduleId.equals(12)) {
                                                    if (!itemDetail.containsKey("FAT_NET")) {
                                                        formTotal = 0.0;
                                                    } else {
                                                        formTotal = PrintHelper.toDoubleOrZero(itemDetail.get("FAT_NET"));
                                                    }
                                                }
                                                else {
                                                    if (moduleId.equals(18)) {
                                                        if (!itemDetail.containsKey("KSL_NET")) {
                                                            formTotal = 0.0;
                                                        } else {
                                                            formTotal = PrintHelper.toDoubleOrZero(itemDetail.get("KSL_NET"));
                                                        }
                                                    }
                                                    else {
                                                        if (moduleId.equals(19)) {
                                                            if (!itemDetail.containsKey("FIS_NET")) {
                                                                formTotal = 0.0;
                                                            } else {
                                                                formTotal = PrintHelper.toDoubleOrZero(itemDetail.get("FIS_NET"));
                                                            }
                                                        } else {
                                                            formTotal = 0.0;
                                                        }
                                                    }
                                                }

                                                // the previous balance is derived by removing/adding this document's total
                                                if (fieldDef.get("FIELDNAME").toString().trim().equals("CAR_BAKIYE_ESKI") || (fieldDef.get("FIELDNAME").toString().trim().equals("CARI_BAKIYE_ESKI_ONLINE"))) {
                                                    if (direction == BalanceDirection.Eksilt) balance -= formTotal; else
                                                    balance += formTotal;
                                                } else
                                                if (!fieldDef.get("FIELDNAME").toString().trim().equals("CAR_BAKIYE") && !(fieldDef.get("FIELDNAME").toString().trim().equals("CARI_BAKIYE_ONLINE"))) {
                                                    balance = 0;
                                                }

                                                if (balance != 0) {
                                                    if (balance > 0 ) {
                                                        result = (String.format("%.2f",balance) + " (B)");
                                                    } else {
                                                        result = (String.format("%.2f",balance * -1) + " (A)");
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }

                                            printService.putText(
                                                    PrintHelper.toIntOrZero(fieldDef.get("COLNR"))
                                                    , PrintHelper.toIntOrZero(fieldDef.get("ROWNR"))
                                                    , PrintHelper.toIntOrZero(fieldDef.get("LENGHT"))
                                                    , alignment
                                                    , result);
                                        }
                                    } catch (Exception e) {
                                        return;
                                    }
                                    try {
                                        cursor.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            // CAR_BAKIYE and CAR_BAKIYE_ESKI read the local GNTOTCL and CLCARD
                            // tables; the ONLINE variants, when settings are enabled, send the
                            // query for the firm database's remote tables through QueryTask and
                            // then read the stored rows from TEMP_GNTOTCL, the table name given to
                            // the task.
                            if ((rowData.get("FIELDNAME").toString().trim().equals("CAR_BAKIYE")) || (rowData.get("FIELDNAME").toString().trim().equals("CAR_BAKIYE_ESKI"))) {
                                qryString = String.format(qryString,"GNTOTCL","CLCARD");
                                new BalanceQuery(balanceDirection).appendBalance(rowData,qryString);
                            } else {
                                if (MyApplication.settings.isEnabled()) {
                                    qryString = String.format(qryString, dbHelper.getFirmDbName() + ".dbo.LV_FFF_DD_GNTOTCL", dbHelper.getFirmDbName() + ".dbo.LG_FFF_CLCARD");
                                    // A null result from get() skips printing this field.
                                    JSONObject qryResultSoe = (JSONObject) new QueryTask(this, qryString, "TEMP_GNTOTCL", false).execute(new String[0]).get();
                                    if (qryResultSoe != null) {
                                        new  BalanceQuery(balanceDirection).appendBalance(rowData,"SELECT * FROM TEMP_GNTOTCL");
                                    }
                                }
                            }
                        }
                    }

                    // E_FICHENO prints FICHENO from STFICHE for module 3 and INVOICE otherwise;
                    // when it is empty and getTransferStatus reports -1, *TASLAK* is printed
                    // instead.
                    if (rowData.get("FIELDNAME").toString().trim().equals("E_FICHENO")) {

                        String printTable = "";

                        if (moduleId.intValue() == 3)
                        {
                            printTable = "STFICHE";
                        } else
                        {
                            printTable = "INVOICE";
                        }

                        String logicalRef = String.valueOf(callRef);
                        printValue = dbHelper.queryString(printTable,"FICHENO","LOGICALREF=?",new String[] {logicalRef});

                        if (printValue.isEmpty() || printValue.length() == 0) {
                            Integer ficheStatus = dbHelper.getTransferStatus(printTable, callRef);
                            if (ficheStatus != null && ficheStatus == -1) {
                                printValue = "*TASLAK*";
                            }
                        }

                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , alignment
                                , printValue);
                    }

                    if (rowData.get("FIELDNAME").toString().trim().equals("E_TURU")) {

                        // EINVOICE 1 prints E-FATURA, 2 prints E-ARŞİV, and any other value an
                        // empty string.
                        short eTuru = dbHelper.queryShort("INVOICE","EINVOICE","LOGICALREF=?",new String[] {String.valueOf(callRef)});

                        switch (eTuru)
                        {
                            case 1:
                                printValue = "E-FATURA";
                                break;
                            case 2:
                                printValue = "E-ARŞİV";
                                break;
                            default:
                                printValue = "";
                                break;
                        }

                        printService.putText(
                                PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                                , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                , alignment
                                , printValue);
                    }

                    // Ship fields: the head table is INVOICE for modules 11 and 12, STFICHE for 3
                    // and ORFICHE otherwise. RECVREF names a CLCARD definition and SHIPINFOREF a
                    // SHIPINFO name; a null or zero reference skips its lookup, and when both
                    // exist both are written at the same position, the ship info name last.
                    if ((fieldName.contains("SEVKHESABI")) || (fieldName.contains("SEVKADRESI"))) {
                        String shipPlaceData = null;
                        String shipAddrData = null;
                        String fTable = "INVOICE";
                        if (!moduleId.equals(11) && !moduleId.equals(12)) {
                            if (moduleId.equals(3)) {
                                fTable = "STFICHE";
                            } else {
                                fTable = "ORFICHE";
                            }
                        }

                        Integer shipAddr = dbHelper.queryInt(fTable ,"RECVREF","LOGICALREF=?",new String[] {String.valueOf(callRef)});
                        Integer shipAddr2 = dbHelper.queryInt(fTable ,"SHIPINFOREF","LOGICALREF=?",new String[] {String.valueOf(callRef)});

                        if (shipAddr != null && shipAddr != 0) {
                            shipPlaceData = dbHelper.queryString("CLCARD","DEFINITION_","LOGICALREF=?",new String[] {String.valueOf(shipAddr)});
                        }

                        if (shipAddr2 != null &&shipAddr2 != 0) {
                            shipAddrData = dbHelper.queryString("SHIPINFO","NAME","LOGICALREF=?",new String[] {String.valueOf(shipAddr2)});
                        }

                        if (shipPlaceData != null) {
                            printService.putText(
                                    PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                    , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                                    , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                    , alignment
                                    , shipPlaceData);
                        }

                        if (shipAddrData != null) {
                            printService.putText(
                                    PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                    , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                                    , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                    , alignment
                                    , shipAddrData);
                        }
                    } else {
                        // Module 4 only: GIRIS_AMBARI reads SOURCEINDEX and CIKIS_AMBARI reads
                        // DESTINDEX of the STFICHE record, then prints the L_CAPIWHOUSE NAME whose
                        // NR matches.
                        if (moduleId.equals(4)
                                && ((fieldName.equals("GIRIS_AMBARI"))
                                || (fieldName.equals("CIKIS_AMBARI")))
                                ) {
                            Integer warehouseRef;
                            if (fieldName.equals("GIRIS_AMBARI")) {
                                warehouseRef = dbHelper.queryInt("STFICHE","SOURCEINDEX","LOGICALREF=?",new String[] {String.valueOf(callRef)});
                                printValue = dbHelper.queryString("L_CAPIWHOUSE","NAME","NR=?",new String[] { String.valueOf(warehouseRef)});
                            } else {
                                warehouseRef = dbHelper.queryInt("STFICHE","DESTINDEX","LOGICALREF=?",new String[] {String.valueOf(callRef)});
                                printValue = dbHelper.queryString("L_CAPIWHOUSE","NAME","NR=?",new String[] { String.valueOf(warehouseRef)});
                            }
                            if (printValue != null && printValue != "") {
                                printService.putText(
                                        PrintHelper.toIntOrZero(rowData.get("COLNR"))
                                        , PrintHelper.toIntOrZero(rowData.get("ROWNR"))
                                        , PrintHelper.toIntOrZero(rowData.get("LENGHT"))
                                        , alignment
                                        , printValue);
                            }

                        }
                    }
                }

            }
            catch (Exception e) {
                // The error is logged with the field name and the loop goes on with the next
                // definition.
                Log.e("head Hata", rowData.get("FIELDNAME") + " " + e.getMessage());
            }

        }



    }

    /**
     * Builds and sends the whole page. It sizes the buffer from the form head, loads the head row
     * and detail rows for moduleId, sorts the form's printing definitions into header, line, VAT
     * and total lists, then prints the header, each detail line with running totals and page
     * breaks, and the VAT summary. It can then compress blank rows, logs each line, adds
     * printer-specific output chosen from the printer definition, feeds and sends the page.
     */
    public void printForm() {

        // Default feed after the page; one printer definition substring checked at the end gets a
        // line feed instead.
        BtPrintService.FeedType print = BtPrintService.FeedType.formFeed;
        String sqlQry = "";
        printPrefix = "";
        String firstTable = "";
        String lineTable = "STLINE";
        String secondField = "";

        Short pageHeight = 0;
        // Page width and height in character cells come from the form head; initPage sizes the
        // service's buffer before anything is placed.
        Short pageWidth = dbHelper.queryShort("BS_TERMINAL_FORMHEAD","PAGEWIDTH","LOGICALREF=?", new String[] {String.valueOf(formRef)});
        pageHeight = dbHelper.queryShort("BS_TERMINAL_FORMHEAD","PAGEHEIGHT","LOGICALREF=?", new String[] {String.valueOf(formRef)});

        this.printService.initPage(pageWidth, pageHeight);

        HashMap itemHeadDetail = null;

        ArrayList<HashMap> itemDetail = null;

        // Only these modules have head queries; the switch sets printPrefix for column aliases,
        // firstTable for the head record, and lineTable with its foreign key secondField. Modules
        // 18 and 19 have no detail rows, and module 20 gets its rows from a separate query below.
        if (moduleId == 3 || moduleId == 2 || moduleId == 4 || moduleId == 11 || moduleId == 12 || moduleId == 15 || moduleId == 18 || moduleId == 19 || moduleId ==20 || moduleId==21) {
            switch (moduleId) {
                case 4:
                    printPrefix = "IRS";
                    firstTable = "STFICHE";
                    secondField = "STFICHEREF";
                    break;
                case 2:
                    printPrefix = "IRS";
                    firstTable = "STFICHE";
                    secondField = "STFICHEREF";
                    break;
                case 3:
                    printPrefix = "IRS";
                    firstTable = "STFICHE";
                    secondField = "STFICHEREF";
                    break;
                case 11:
                    printPrefix = "FAT";
                    firstTable = "INVOICE";
                    secondField = "INVOICEREF";
                    break;
                case 12:
                    printPrefix = "FAT";
                    firstTable = "INVOICE";
                    secondField = "INVOICEREF";
                    break;
                case 15:
                    printPrefix = "SIP";
                    firstTable = "ORFICHE";
                    lineTable = "ORFLINE";
                    secondField = "ORDFICHEREF";
                    break;
                case 18:
                    printPrefix = "KSL";
                    firstTable = "KSLINES";
                    lineTable = "";
                    break;
                case 19:
                    printPrefix = "FIS";
                    firstTable = "CLFICHE";
                    lineTable = "";
                    break;
                case 21:
                    printPrefix = "IRS";
                    firstTable = "STFICHE";
                    secondField = "STFICHEREF";
                    break;
                case 20:
                    printPrefix = "CS";
                    firstTable = "CSROLL";
                    lineTable = "";
                    secondField = "";
                    break;
            }

            // This first query only reads LOGICALREF of the head record back into callRef for the
            // queries that follow.
            sqlQry = "SELECT * " + "FROM " + firstTable + " WHERE LOGICALREF =" + callRef;
            HashMap item = dbHelper.queryRow(sqlQry);
            callRef = PrintHelper.toIntOrZero(item.get("LOGICALREF"));

            // Stock, invoice and order documents share one head query with columns aliased as
            // <prefix>_NAME, such as FAT_NET, plus customer and payment plan columns from left
            // joins; the time column is TIME_ for modules 11, 12 and 15 and FTIME for the STFICHE
            // modules.
            if (moduleId == 2 || moduleId == 3 || moduleId == 4 || moduleId == 11 || moduleId == 12 || moduleId == 15 || moduleId == 21) {

                String FieldNO1 = "";
                String FieldNO2 = "";

                if (moduleId.equals(11) || moduleId.equals(12) || moduleId.equals(15)) {
                    FieldNO1 = ".TIME_ AS ";
                }
                if (moduleId.equals(2) || moduleId.equals(3) || moduleId.equals(4) || moduleId.equals(21)) {
                    FieldNO2 = ".FTIME AS ";
                }

                String bordTime = "";

                if (moduleId.equals(11) || moduleId.equals(12) || moduleId.equals(15)) {
                    bordTime = firstTable + FieldNO1 + printPrefix + "_SAAT";
                }
                if (moduleId.equals(2) || moduleId.equals(3) || moduleId.equals(4) || moduleId.equals(21)) {
                    bordTime = firstTable + FieldNO2 + printPrefix + "_SAAT";
                }

                String sourceIndex = "";

                // Module 4 adds its source and destination warehouse indexes to the head columns.
                if (moduleId.equals(4)) {
                    sourceIndex = firstTable + ".SOURCEINDEX AS " + printPrefix + "_GIRIS, " + firstTable + ".DESTINDEX AS " + printPrefix + "_CIKIS, ";
                }

                sqlQry = "SELECT " + firstTable + ".DOCODE AS " + printPrefix + "_BELGENO, " + firstTable + ".DATE_ AS " + printPrefix + "_TARIH, "
                        + bordTime + ", "
                        + firstTable + ".ADDDISCOUNTS AS " + printPrefix + "_ALTIINDTOPLAM ,"
                        + firstTable + ".TOTALDISCOUNTED AS " + printPrefix + "_INDSIZTOPLAM,"
                        + firstTable + ".TOTALDISCOUNTS AS " + printPrefix + "_TOPLAMINDIRIM,"
                        + firstTable + ".NETTOTAL-TOTALVAT AS " + printPrefix + "_TOPLAM,"
                        + firstTable + ".TOTALVAT AS " + printPrefix + "_TOPLAMKDV,"
                        + firstTable + ".NETTOTAL AS " + printPrefix + "_NET,"
                        + firstTable + ".GENEXP1 AS " + printPrefix + "_ACIKLAMA1,"
                        + firstTable + ".GENEXP2 AS " + printPrefix + "_ACIKLAMA2,"
                        + firstTable + ".GROSSTOTAL AS " + printPrefix + "_BRUTTOPLAM,"
                        + sourceIndex
                        + "CLCARD.CODE AS CAR_KOD, CLCARD.DEFINITION_ AS CAR_UNVAN, CLCARD.ADDR1 AS CAR_ADRES1, CLCARD.ADDR2 AS CAR_ADRES2, CLCARD.CITY AS CAR_SEHIR, CLCARD.TAXOFFICE AS CAR_VERGIDAIRE,"
                        + "CASE CLCARD.ISPERSCOMP WHEN 0 THEN CLCARD.TAXNR ELSE CLCARD.TCKNO END AS CAR_VERGINO,"
                        + "CLCARD.SPECODE AS CAR_OZELKOD, CLCARD.DEFINITION2 AS CAR_UNVAN2, PAYPLANS.CODE AS ODEME_KODU, PAYPLANS.DEFINITION_ AS ODEME_ACIKLAMASI "
                        + "FROM " + firstTable + "  "
                        + "LEFT OUTER JOIN CLCARD  ON " + firstTable + ".CLIENTREF = CLCARD.LOGICALREF "
                        + "LEFT OUTER JOIN PAYPLANS  ON " + firstTable + ".PAYDEFREF = PAYPLANS.LOGICALREF "
                        + "WHERE " + firstTable + ".LOGICALREF =" + callRef;
            } else {
                sqlQry = "";
            }

            // Module 18 reads a cash line joined to its cash card, the linked customer line and
            // card, and the firm record; the operation label depends on TRCODE 11 or 12 and the
            // time is built as HOUR_:MINUTE_.
            if (moduleId == 18) {

                sqlQry = "SELECT L_CAPIFIRM.NAME as FIRM_NAME , L_CAPIFIRM.TITLE as FIRM_TITLE," +
                        "KSCARD.CODE AS KAS_KODU, " +
                        "KSLINES.DATE_ AS KSL_TARIH, " +
                        "CASE KSLINES.TRCODE WHEN 11 THEN 'KASA TAHSİLAT' WHEN 12 THEN 'KASA ÖDEME' ELSE 'NULL' END AS KSL_ISLEMTURU," +
                        "KSLINES.HOUR_||':'|| " +
                        "KSLINES.MINUTE_ AS KSL_SAAT ," +
                        "CLFLINE.DOCODE AS KSL_BELGENO, " +
                        "KSLINES.AMOUNT AS KSL_NET, " +
                        "KSLINES.LINEEXP AS KSL_ACIKLAMA, " +
                        "CLCARD.CODE AS CAR_KOD, " +
                        "CLCARD.DEFINITION_ AS CAR_UNVAN, " +
                        "CLCARD.ADDR1 AS CAR_ADRES1, " +
                        "CLCARD.ADDR2 AS CAR_ADRES2, " +
                        "CLCARD.CITY AS CAR_SEHIR " +
                        "FROM " + PrintHelper.repeatIf("KSLINES", true)
                        + " LEFT OUTER JOIN " + PrintHelper.repeatIf("KSCARD", true) + "  ON KSLINES.CARDREF = KSCARD.LOGICALREF " +
                        "LEFT OUTER JOIN " + PrintHelper.repeatIf("CLFLINE", true) + " "
                        + " ON CLFLINE.LOGICALREF = KSLINES.TRANSREF "
                        + "LEFT OUTER JOIN " + PrintHelper.repeatIf("CLCARD", true) + " "
                        + " ON CLCARD.LOGICALREF = CLFLINE.CLIENTREF "
                        + "LEFT OUTER JOIN L_CAPIFIRM  ON NR=" + this.dbHelper.getFirmNr() + " " +
                        "WHERE KSLINES.LOGICALREF =" + callRef;

            }

            // Module 19 reads a customer slip with its customer card, bank account and the firm
            // record.
            if (moduleId == 19) {

                sqlQry = "SELECT L_CAPIFIRM.NAME as FIRM_NAME , L_CAPIFIRM.TITLE as FIRM_TITLE," +
                        "CASE CLFICHE.TRCODE WHEN 70 THEN 'Kredi Kartı Fişi' ELSE 'NULL' END AS FIS_ISLEMTURU," +
                        "CLFICHE.DOCODE AS FIS_BELGENO, " +
                        "CLFICHE.DATE_ AS FIS_TARIH, " +
                        "CLFICHE.TIME AS FIS_SAAT, " +
                        "CLFICHE.CREDIT AS FIS_NET, " +
                        "CLFICHE.GENEXP1 AS FIS_ACIKLAMA1," +
                        "CLCARD.CODE AS CAR_KOD, " +
                        "CLCARD.DEFINITION_ AS CAR_UNVAN," +
                        "BANKACC.CODE AS BNK_KOD " +
                        "FROM " + PrintHelper.repeatIf("CLFICHE", true) + " LEFT OUTER JOIN " + PrintHelper.repeatIf("CLCARD", true) + "  ON CLFICHE.CLCARDREF = CLCARD.LOGICALREF "
                        + "LEFT OUTER JOIN " + PrintHelper.repeatIf("BANKACC", true) + "  ON CLFICHE.BANKACCREF = BANKACC.LOGICALREF "
                        + "LEFT OUTER JOIN L_CAPIFIRM  ON NR=" + this.dbHelper.getFirmNr() + " "
                        + "WHERE CLFICHE.LOGICALREF = " + callRef;
            }

            // Module 20 reads a roll with its customer card and the firm record; the operation
            // label depends on whether TRCODE is 1.
            if (moduleId == 20) {

                sqlQry = "SELECT L_CAPIFIRM.NAME as FIRM_NAME , L_CAPIFIRM.TITLE as FIRM_TITLE," +
                        "CASE CSROLL.TRCODE WHEN 1 THEN 'Çek Girişi' ELSE 'Senet Girişi' END AS CS_ISLEMTURU," +
                        "CSROLL.ROLLNO AS CS_ISLEMNO," +
                        "CSROLL.DATE_ AS CS_TARIH, " +
                        "CSROLL.TOTAL AS CS_NET," +
                        "CLCARD.CODE AS CAR_KOD, " +
                        "CLCARD.DEFINITION_ AS CAR_UNVAN " +
                        "FROM " + PrintHelper.repeatIf("CSROLL", true) + " "
                        + "LEFT OUTER JOIN " + PrintHelper.repeatIf("CLCARD", true) + "  ON CLCARD.LOGICALREF = CSROLL.CARDREF "
                        + "LEFT OUTER JOIN L_CAPIFIRM  ON NR=" + this.dbHelper.getFirmNr() + " " +
                        "WHERE CSROLL.LOGICALREF = " + callRef;
            }

            itemHeadDetail = null;

            if (moduleId == 2 || moduleId == 3 || moduleId == 4 || moduleId == 11 || moduleId == 12 || moduleId == 15 || moduleId == 18 || moduleId == 19 || moduleId == 20 || moduleId == 21) {
                itemHeadDetail = dbHelper.queryRow(sqlQry);
            }


            sqlQry = "";


            // Detail rows for stock, invoice and order documents: line types 0, 1, 4 and 5, with
            // code and name from ITEMS or, for type 4, SRVCARD, plus the unit code and UINFO
            // factors. Module 4 keeps only IOCODE 3 lines; module 15 orders by LINENO_, module 12
            // by INVOICELNNO, the others by STFICHELNNO.
            if (moduleId == 2 || moduleId == 3 || moduleId == 4 || moduleId == 11 || moduleId == 12 || moduleId == 15 || moduleId == 21) {
                sqlQry = "SELECT "
                        + lineTable + ".LOGICALREF,"
                        + lineTable + ".LINETYPE,"
                        + "CASE " + lineTable + ".LINETYPE WHEN 0 THEN ITEMS.CODE WHEN 1 THEN ITEMS.CODE WHEN 4 THEN SRVCARD.CODE  END AS STOK_KODU, "
                        + "CASE " + lineTable + ".LINETYPE WHEN 0 THEN ITEMS.NAME WHEN 1 THEN ITEMS.NAME WHEN 4 THEN SRVCARD.DEFINITION_ END AS STOK_ADI, "
                        + lineTable + ".VAT AS STOK_KDV," + lineTable + ".AMOUNT AS STOK_MIKTAR, "
                        + lineTable + ".PRICE AS STOK_FIYAT, " + lineTable + ".TOTAL AS STOK_TUTAR, "
                        + lineTable + ".VATMATRAH AS STOK_VATMATRAH,UNITL.CODE AS STOK_BIRIM, " + lineTable + ".UINFO1," + lineTable + ".UINFO2 "
                        + "FROM " + lineTable + " " + lineTable + "  "
                        + "LEFT OUTER JOIN ITEMS ITEMS  ON ITEMS.LOGICALREF = " + lineTable + ".STOCKREF "
                        + "LEFT OUTER JOIN SRVCARD SRVCARD ON SRVCARD.LOGICALREF = " + lineTable + ".STOCKREF AND " + lineTable + ".LINETYPE=4 "
                        + "LEFT OUTER JOIN UNITSETL UNITL ON UNITL.LOGICALREF = " + lineTable + ".UOMREF "
                        + "WHERE " + lineTable + "." + secondField + "=" + callRef
                        + " AND " + lineTable + ".LINETYPE IN (0,1,4,5) "
                        + (moduleId == 4 ? "AND (" + lineTable + ".IOCODE=3) " : " ");
                if(moduleId.equals(15)) {
                    sqlQry += "ORDER BY LINENO_ ";
                } else {
                    if (moduleId.equals(12)) {
                        sqlQry += "ORDER BY INVOICELNNO ";
                    } else {
                        sqlQry += "ORDER BY STFICHELNNO ";
                    }
                }
            }

            // Module 20 detail rows are the roll's cards, reached through CSTRANS.
            if (moduleId == 20) {
                sqlQry = "SELECT CSCARD.OWING AS CS_BORCLU, "
                        + "CSCARD.NEWSERINO AS CS_SERINO, "
                        + "CSCARD.DUEDATE AS CS_VADE, "
                        + "CSCARD.BANKNAME AS CS_BANKA, "
                        + "CSCARD.CITY AS CS_SEHIR, "
                        + "CSCARD.BNBRANCHNO AS CS_SUBE, "
                        + "CSCARD.BNACCOUNTNO AS CS_HESAPNO, "
                        + "CSCARD.TRNET AS CS_NET "
                        + "FROM " + PrintHelper.repeatIf("CSROLL", true) + " "
                        + "INNER JOIN " + PrintHelper.repeatIf("CSTRANS", true) + "  ON CSTRANS.ROLLREF = CSROLL.LOGICALREF "
                        + "INNER JOIN " + PrintHelper.repeatIf("CSCARD", true) + "  ON CSCARD.LOGICALREF = CSTRANS.CSREF "
                        + "WHERE CSROLL.LOGICALREF=" + callRef;
            }

            itemDetail = null;

            // Modules 18 and 19 print header fields only, so itemDetail stays null for them.
            if (moduleId == 2 || moduleId == 3 || moduleId == 4 || moduleId == 11  || moduleId == 12 || moduleId == 15 ||moduleId == 20 || moduleId == 21) {
                itemDetail = dbHelper.queryRows(sqlQry);
            }
        }

        // Modules 81 and 91 take their rows from report views; they are outside the module list
        // above, so they have no head row from it.
        if (moduleId.equals(81))
        {
            itemDetail = dbHelper.queryReportView();
        }

        if (moduleId.equals(91))
        {
            itemDetail = dbHelper.queryReportView("ITEMSCHANGELINE");
        }


        ArrayList<HashMap> headerFields = new ArrayList<>();
        ArrayList<HashMap> lineFields = new ArrayList<>();
        ArrayList<HashMap> vatSummary = new ArrayList<>();
        ArrayList<HashMap> carryOver = new ArrayList<>();
        ArrayList<HashMap> pageCalc = new ArrayList<>();
        ArrayList<HashMap> rowCalc = new ArrayList<>();
        ArrayList<HashMap> qtyCalc = new ArrayList<>();
        ArrayList<HashMap> kdvCalc = new ArrayList<>();

        // Only definitions whose PRINTING starts with EVET are loaded. Each one goes into every
        // list it matches: LINETYPE H or E for the header, L for lines, V for the VAT summary, and
        // the FIELDNAME checks for totals, so an L definition named SATIR_TOPLAM lands in both
        // lineFields and rowCalc.
        String qry = "SELECT * FROM BS_TERMINAL_FORMLINE WHERE PRINTING LIKE 'EVET%' AND FORMREF=" + formRef;
        Cursor cursor = dbHelper.queryCursor(qry);

        if (cursor.moveToFirst()) {
            do {
                HashMap fieldDef = new HashMap();
                fieldDef.put("FIELDCONTENT",cursor.getString(cursor.getColumnIndex("FIELDCONTENT")).trim());
                fieldDef.put("ROWNR", cursor.getShort(cursor.getColumnIndex("ROWNR")));
                fieldDef.put("COLNR", cursor.getShort(cursor.getColumnIndex("COLNR")));
                fieldDef.put("LENGHT", cursor.getShort(cursor.getColumnIndex("LENGHT")));
                fieldDef.put("LENGHT", cursor.getShort(cursor.getColumnIndex("LENGHT")));
                fieldDef.put("ALIGN", cursor.getString(cursor.getColumnIndex("ALIGN")).trim());
                fieldDef.put("CONTENT", cursor.getString(cursor.getColumnIndex("CONTENT")).trim());
                fieldDef.put("FIELDNAME", cursor.getString(cursor.getColumnIndex("FIELDNAME")).trim());
                if (cursor.getString(cursor.getColumnIndex("LINETYPE")).trim().equals("H") ||
                        (cursor.getString(cursor.getColumnIndex("LINETYPE")).trim().equals("E"))) {

                    headerFields.add(fieldDef);
                }

                if (cursor.getString(cursor.getColumnIndex("LINETYPE")).trim().equals("L")) {
                    lineFields.add(fieldDef);
                }

                if (cursor.getString(cursor.getColumnIndex("FIELDNAME")).trim().equals("NAKLI_YEKUN")) {
                    carryOver.add(fieldDef);
                }

                if (cursor.getString(cursor.getColumnIndex("FIELDNAME")).trim().equals("SAYFA_TOPLAM")) {
                    pageCalc.add(fieldDef);
                }

                if (cursor.getString(cursor.getColumnIndex("LINETYPE")).trim().equals("V")) {
                    vatSummary.add(fieldDef);
                }

                if (cursor.getString(cursor.getColumnIndex("FIELDNAME")).trim().equals("SATIR_TOPLAM")) {
                    rowCalc.add(fieldDef);
                }

                if (cursor.getString(cursor.getColumnIndex("FIELDNAME")).trim().equals("STOK_MIKTAR_TOPLAM")) {
                    qtyCalc.add(fieldDef);
                }

                if (cursor.getString(cursor.getColumnIndex("FIELDNAME")).trim().equals("KDVDAHILSATIRLARTOPLAMI")) {
                    kdvCalc.add(fieldDef);
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        Short pageTotalRowLn = 0;
        Short vatSummaryRowLn = 0;
        Short rowTotalRowLn = 0;
        Short qtyTotalRowLn = 0;
        Short kdvRowLn = 0;
        short rowNo = 0;

        try {
            // The first L definition's ROWNR is where detail rows start; with no L definitions it
            // stays 0.
            rowNo = PrintHelper.toShortOrZero(lineFields.get(0).get("ROWNR"));
        } catch (Exception e) {
            ;
        }

        // first line row, used again after every page break
        short firstRowNo = rowNo;

        // Each total position is the ROWNR of the first definition in its list; an empty list
        // leaves 0, which switches off the row, quantity and VAT-inclusive totals below.
        try {
            pageTotalRowLn = PrintHelper.toShortOrZero(pageCalc.get(0).get("ROWNR"));
        } catch (Exception e) {
            ;
        }

        try {
            vatSummaryRowLn = PrintHelper.toShortOrZero(vatSummary.get(0).get("ROWNR"));
        } catch (Exception e) {
        }

        try {
            rowTotalRowLn = PrintHelper.toShortOrZero(rowCalc.get(0).get("ROWNR"));

        } catch (Exception e) {
        }

        try {
            qtyTotalRowLn = PrintHelper.toShortOrZero(qtyCalc.get(0).get("ROWNR"));

        } catch (Exception e) {
        }

        try {
            kdvRowLn = PrintHelper.toShortOrZero(kdvCalc.get(0).get("ROWNR"));

        } catch (Exception e) {
        }

        // Modules 81 and 91 first get header values from the firm record or the report head; the
        // general call after this runs for every module with itemHeadDetail.
        if (moduleId.equals(81)) {
            sqlQry = "SELECT NR AS FIRM_NR, NAME AS FIRM_NAME, TITLE AS FIRM_TITLE FROM L_CAPIFIRM  WHERE NR=" + this.dbHelper.getFirmNr();

            printHeaderFields(headerFields, dbHelper.queryRow(sqlQry));
        }

        if (moduleId.equals(91)) {
            printHeaderFields(headerFields, dbHelper.queryReportView("ITEMSCHANGEHEAD").get(0));
        }

        printHeaderFields(headerFields,itemHeadDetail);

        // Per-run totals start empty so a second print does not add to the first.
        vatEntries.clear();
        lineCounter = 0;

        if (moduleId.equals(2) || moduleId.equals(3)|| moduleId.equals(4) || moduleId.equals(11) || moduleId.equals(12)  || moduleId.equals(15) || moduleId.equals(20) || moduleId.equals(21)) {

            double pageTotal = 0;

            double rowTotal = 0;
            double qtyTotal = 0;
            double kdvTotal = 0;

            for (HashMap itemDetailRow : itemDetail) {
                    // Page break when the next row would be the page-total row: the running total
                    // is printed there, rows below are blanked, the page is fed and sent, the
                    // header redrawn, the same total written as the carry-over, and rows restart
                    // at firstRowNo. pageTotal is not reset, so each page shows the total so far;
                    // with lines from row 10 and the total at row 30, twenty lines fit per page.
                    if (rowNo == pageTotalRowLn) {//sayfa toplamı
                        printService.putText(
                                PrintHelper.toIntOrZero(pageCalc.get(0).get("COLNR"))
                                , PrintHelper.toIntOrZero(pageCalc.get(0).get("ROWNR"))
                                , PrintHelper.toIntOrZero(pageCalc.get(0).get("LENGHT"))
                                , 1
                                , String.valueOf(pageTotal));



                    // Each remaining row gets pageWidth spaces from column 1; %-40s applied to one
                    // space gives 40.
                    for (int r = pageTotalRowLn + 1; r < pageHeight; r++) {
                        printService.putText(
                                1
                                , r
                                , pageWidth
                                , 0
                                , String.format("%-" + pageWidth + "s", " "));
                    }

                    printService.feed(BtPrintService.FeedType.formFeed);
                    printService.sendPage();
                    printHeaderFields(headerFields, itemHeadDetail);


                    printService.putText(
                            PrintHelper.toIntOrZero(carryOver.get(0).get("COLNR"))
                            , PrintHelper.toIntOrZero(carryOver.get(0).get("ROWNR"))
                            , PrintHelper.toIntOrZero(carryOver.get(0).get("LENGHT"))
                            , 1
                            , String.valueOf(pageTotal));

                    rowNo = firstRowNo;
                }



                // lineCounter is raised before printing so STOK_SATIRNO starts at 1; addVatEntry
                // runs before printLineItems, and the page total adds STOK_TUTAR after the row is
                // placed.
                if (moduleId.equals(2) || moduleId.equals(3)|| moduleId.equals(4)  || moduleId.equals(11)  || moduleId.equals(12)  || moduleId.equals(15)  || moduleId.equals(21)
                       ) {
                    lineCounter++;
                    addVatEntry(itemDetailRow);

                    printLineItems(lineFields, itemDetailRow, rowNo);

                    rowNo++;

                    //toplamlar
                    pageTotal += PrintHelper.toDoubleOrZero(itemDetailRow.get("STOK_TUTAR"));

                    // The row total is rewritten at its fixed position after every line, so the
                    // last write holds the sum over all lines.
                    if (rowTotalRowLn != 0) {
                        rowTotal += PrintHelper.toDoubleOrZero(itemDetailRow.get("STOK_TUTAR"));
                        printService.putText(
                                PrintHelper.toIntOrZero(rowCalc.get(0).get("COLNR"))
                                , PrintHelper.toIntOrZero(rowCalc.get(0).get("ROWNR"))
                                , PrintHelper.toIntOrZero(rowCalc.get(0).get("LENGHT"))
                                , 1
                                , String.format("%.2f", PrintHelper.roundToPlaces(rowTotal, 2)));
                    }

                    // Quantities are converted by the ratio of UINFO1 and UINFO2 before summing,
                    // rounded to 2 places, then formatted with the user's decimal count.
                    if (qtyTotalRowLn != 0) {
                        Double qtyTtl = PrintHelper.toDoubleOrZero(itemDetailRow.get("STOK_MIKTAR"));
                        Double unitConv1 = PrintHelper.ratio(PrintHelper.toDoubleOrZero(itemDetailRow.get("UINFO1")),
                                PrintHelper.toDoubleOrZero(itemDetailRow.get("UINFO2")));
                        qtyTtl = qtyTtl * unitConv1;
                        qtyTotal += qtyTtl;
                        printService.putText(
                                PrintHelper.toIntOrZero(qtyCalc.get(0).get("COLNR"))
                                , PrintHelper.toIntOrZero(qtyCalc.get(0).get("ROWNR"))
                                , PrintHelper.toIntOrZero(qtyCalc.get(0).get("LENGHT"))
                                , 1
                                , String.format("%." + HomeActivity.currentUser.decimals + "f", PrintHelper.roundToPlaces(qtyTotal, 2)));
                    }

                    // VAT-inclusive total adds STOK_TUTAR times (STOK_KDV + 100) / 100, e.g. 100
                    // at rate 18 adds 118.00.
                    if (kdvRowLn != 0) {
                        Double cdvSat = (PrintHelper.toDoubleOrZero(itemDetailRow.get("STOK_KDV"))+100)/100;

                        Double statusTtl = PrintHelper.toDoubleOrZero(itemDetailRow.get("STOK_TUTAR"));
                        kdvTotal += cdvSat * statusTtl;

                        printService.putText(
                                PrintHelper.toIntOrZero(kdvCalc.get(0).get("COLNR"))
                                , PrintHelper.toIntOrZero(kdvCalc.get(0).get("ROWNR"))
                                , PrintHelper.toIntOrZero(kdvCalc.get(0).get("LENGHT"))
                                , 1
                                , String.format("%.2f", PrintHelper.roundToPlaces(kdvTotal, 2)));
                    }


                }

                    // Module 20 rows are placed without totals or VAT entries.
                    if (moduleId.equals(20)) {
                        printLineItems(lineFields, itemDetailRow, rowNo);
                        rowNo++;
                }
            }



            // VAT rows start at the first V definition's ROWNR.
            if (moduleId.equals(2) || moduleId.equals(3)|| moduleId.equals(4) || moduleId.equals(11) || moduleId.equals(12)  || moduleId.equals(15) || moduleId.equals(21) ) {
                printVatSummary(vatSummary, vatSummaryRowLn);
            }

        }

        // Report modules 81 and 91 break when rows reach the page height: the page is sent, a
        // toast asks for new paper, and rows restart at 2 without redrawing the header.
        if (moduleId.equals(81)  || moduleId.equals(91))
        {
            for (HashMap itemDetailRow : itemDetail) {

                if (rowNo == pageHeight)
                {
                    printService.feed(BtPrintService.FeedType.formFeed);
                    printService.sendPage();
                    PrintHelper.showToast(this, "Yazıcıya yeni belge yerleştirip [OK] tuşa basınız ... ");
                    rowNo = 2;
                }

                printLineItems(lineFields,itemDetailRow,rowNo);
                rowNo++;
            }
        }


        // COMPRESSPAGE 1 applies to the listed modules only. With page height 60, rows 0 to 14
        // used and a footer on rows 50 to 55, the new buffer holds rows 0 to 14 and 50 to 59 (25
        // rows), trailing blank rows are cut, and the page height becomes 21.
        String compressPage = dbHelper.queryShort("BS_TERMINAL_FORMHEAD","COMPRESSPAGE","LOGICALREF=?",new String[] {String.valueOf(formRef)}).toString();
        if (compressPage.equals("1") && (moduleId == 2 || moduleId == 3 || moduleId == 4 || moduleId == 11  || moduleId == 12 || moduleId == 15 || moduleId == 21 || moduleId == 18)) {
            // keep the printed rows, skip the empty rows up to the footer block, then cut trailing empty rows
            char[][] yeniBuff = new char[0][0];
            for (int r = 0; r < rowNo; r++) {
                yeniBuff = Arrays.copyOf(yeniBuff, yeniBuff.length + 1);
                yeniBuff[yeniBuff.length - 1] = new char[pageWidth];
                for (int c = 0; c != pageWidth; c++) {
                    yeniBuff[yeniBuff.length - 1][c] = printService.getBuffer()[r][c];
                }
            }

            // When no non-blank row follows the detail rows, footStart stays at rowNo and all
            // remaining rows are copied.
            int footStart = rowNo;

            for (int r = rowNo; r < pageHeight; r++) {
                String footRow = printService.getLine(r);
                if (!footRow.trim().isEmpty()) {
                    footStart = r;
                    break;
                }
            }

            for (int r = footStart; r < pageHeight; r++) {
                yeniBuff = Arrays.copyOf(yeniBuff, yeniBuff.length + 1);
                yeniBuff[yeniBuff.length - 1] = new char[pageWidth];
                for (int c = 0; c != pageWidth; c++) {
                    yeniBuff[yeniBuff.length - 1][c] = printService.getBuffer()[r][c];
                }
            }

            int lastRow = footStart;
            // Scans back from the last copied row for the first non-blank one, treating NUL cells
            // as spaces; rows 0 and 1 are not checked, and lastRow keeps footStart when none is
            // found.
            for (int r = yeniBuff.length - 1; r > 1; r--) {
                String sRow = "";
                for (int c = 0; c != pageWidth; c++) {
                    if (yeniBuff[r][c] == '\0') {
                        sRow += " ";
                    } else {
                        sRow += String.valueOf(yeniBuff[r][c]);
                    }
                }
                if (!sRow.trim().isEmpty())
                {
                    lastRow = r;
                    break;
                }
            }

            // The new height also bounds the logging loop, the label size and the page sent below.
            pageHeight = (short) (lastRow + 1);

            // initPage is called with the new size before setBuffer installs the copied rows.
            printService.initPage(pageWidth, pageHeight);
            printService.setBuffer(yeniBuff);
        }

        // Each buffer line is written to the log under the tags line1, line2 and so on.
        for (int r = 0; r < pageHeight; r++) {
            Log.e("line" + (r + 1), printService.getLine(r));
        }

        // Printer-specific output is chosen by substrings of the selected printer's definition,
        // compared in upper case; label commands and the logo are written before the page itself
        // is sent.
        if (getPrinterDefinition().toUpperCase().contains("TSC")) {
            printTscLabel(pageHeight, pageWidth);
        }

        if (getPrinterDefinition().toUpperCase().contains("SEWOO")) {
            printSewooLogo();
        }

        if (getPrinterDefinition().toUpperCase().contains("UNITECH")) {
            printService.feed(BtPrintService.FeedType.lineFeed);
        } else {
            printService.feed(print);
        }

        // Hands the finished buffer to the service for output.
        printService.sendPage();



    }

    /**
     * Inflates option_menu, which holds the scan and discoverable items handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    /**
     * Scan opens DeviceListActivity unless it is already open, and its result arrives as
     * REQUEST_CONNECT_DEVICE. Discoverable asks the system for 300 seconds of visibility when the
     * adapter is not already connectable and discoverable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnuScan:
                if (!scanning) {
                    scanning = true;
                    Intent intent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
                }
                return true;

            case R.id.mnuDiscoverable:
                Log.d(TAG, "ensure discoverable");
                if (bluetoothAdapter.getScanMode() !=
                        BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    startActivity(discoverableIntent);
                }
                return true;
        }
        return false;
    }

    /**
     * Appends a line to the log view and scrolls so the last line shows: the scroll is the top of
     * the line after the last minus the view height, e.g. 800 - 500 = 300. Before layout
     * getLayout() is null, the exception is caught and the view scrolls to the top.
     */
    public void appendLog(String text) {
        Log.d(TAG, text);
        logView.append(text + "\r\n");

        int scrollamount = 0;
        try {
            scrollamount = logView.getLayout().getLineTop(
                    logView.getLineCount()) - logView.getHeight();

        } catch (NullPointerException npe) {
        }
        if (scrollamount > 0) {
            logView.scrollTo(0, scrollamount);
        } else {
            logView.scrollTo(0, 0);
        }
    }

    /**
     * Only logs; the connection is kept while paused.
     */
    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e(TAG, "- ON PAUSE -");
    }

    /**
     * Without an adapter nothing happens here; a disabled adapter triggers the enable request,
     * handled in onActivityResult, and an enabled one gets a service if none exists yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");

        if (bluetoothAdapter != null) {
            // If BT is not on, request that it be enabled.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else {
                if (printService == null) {
                    setupComm2();
                }
                appendLog("starting print service...");
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        appendLog("onResume");
        // performClick runs the connect listener on resume unless the service is connecting
        // (state 2) or connected (state 3), so it connects to the address in the field.
        if (bluetoothAdapter != null && printService != null && printService.state != BtPrintService.STATE_CONNECTING && printService.state != BtPrintService.STATE_CONNECTED) {
            connectButton.performClick();
        }
    }

    /**
     * Stops the print service when one was created and releases vatEntries.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (printService != null) {
            printService.stop();
        }
        Log.e(TAG, "--- ON DESTROY ---");
        if (vatEntries != null) {
            vatEntries = null;
        }
    }

    /**
     * Reads the record to print from the intent, restores the saved printer address, wires the
     * buttons, and fills the form and printer spinners from BS_TERMINAL_FORMHEAD and
     * BS_TERMINAL_PRINTDEF. Missing integer extras become 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_print4);

        this.dbHelper = DbHelper.getInstance(this);
        Intent intent = getIntent();
        moduleId = intent.getIntExtra("FormModule",0);
        docIden = intent.getIntExtra("FormDociden",0);
        callRef = intent.getIntExtra("callref",0);
        callId = intent.getIntExtra("callId",0);
        callTableName = intent.getStringExtra("callTableName");

        logView = (TextView) findViewById(R.id.log);
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());

        deviceAddressInput = (EditText) findViewById(R.id.remote_device);
        // The default address resource is shown first and replaced by the saved DeviceAddress when
        // one can be read.
        deviceAddressInput.setText(R.string.bt_default_address);
        try
        {
            deviceAddressInput.setText(AppSettings.Holder.instance.properties.getProperty("DeviceAddress").toString());
        }
        catch (Exception ex)
        {

        }

        connectButton = (Button) findViewById(R.id.buttonConnect);
        // Connect toggles: when connected it stops the service and marks the state disconnected,
        // otherwise it connects to the address in the field; an empty field does nothing.
        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String deviceAddress = deviceAddressInput.getText().toString();
                // we have an address string
                if (deviceAddress.length() != 0) {
                    int state;
                    // check if currently connected
                    synchronized (printService) {
                        // state is read inside a block synchronized on printService.
                        state = printService.state;
                    }
                    if (state == BtPrintService.STATE_CONNECTED) {
                        //currently connected -> disconnect
                        printService.stop();
                        onStateChanged(BtPrintService.STATE_DISCONNECTED);
                    } else {
                        // 12-digit MAC address without delimiters
                        // --> insert a colon after every second character
                        if (!deviceAddress.contains(":")) {
                            // A 12-character address without colons gets a colon after every two
                            // characters, so 001122AABBCC becomes 00:11:22:AA:BB:CC; no colon
                            // follows the last pair because outPosition has reached 17.
                            if (deviceAddress.length() == 12) {
                                char[] buf = new char[17];
                                int outPosition = 0;
                                for (int i = 0; i < 12; ) {
                                    deviceAddress.getChars(i, i += 2, buf, outPosition);
                                    outPosition += 2;
                                    if (outPosition < 17) {
                                        buf[outPosition++] = ':'; //colon delimiter
                                    }
                                }
                                deviceAddress = new String(buf);
                            }
                        }
                        BluetoothDevice device = null;
                        try
                        {
                            // getRemoteDevice rejects a malformed address with an exception, which
                            // shows a toast and leaves device null.
                            device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                        }
                        catch(Exception ex) {
                            showToast("Invalid BT MAC address", "Information");
                        }
                        if (device != null) {
                            appendLog("connecting to " + deviceAddress);
                            printService.connect(device);
                        } else {
                            appendLog("unknown remote device!");
                        }
                    }
                }
            }
        });

        appendLog("btprint2 started");
        // Without a Bluetooth adapter the screen closes before the other buttons and spinners are
        // set up.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        closeButton = (Button) findViewById(R.id.button1);
        // Close ends this screen and, when a callId was passed, opens the print activity again for
        // that record with type STFICHE if callTableName contains STFICHE and INVOICE otherwise;
        // both fields are then cleared.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                if (callId != null && callId != 0) {
                    String tableName = callTableName;
                    String callType = "INVOICE";
                    if (tableName != null && tableName.contains("STFICHE")) {
                        callType = "STFICHE";
                    }
                    PrintHelper.openPrintActivity(BtPrint4.this, callType, callId, 0, (short)0 , callTableName);
                    callId = null;
                    callTableName = null;
                }
            }
        });


        scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!scanning) {
                    scanning = true;
                    Intent intent = new Intent(BtPrint4.this, DeviceListActivity.class);
                    startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
                }
            }
        });

        printFileButton = (Button) findViewById(R.id.btnPrintFile);
        printFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // printEnabled is false when no form could be selected in onCreate.
                if (printEnabled) printForm();
            }
        });

        final Button eButton = (Button) findViewById(R.id.eButton);
        // Online only: for a record with TRCODE 7 or 8 and EINVOICE 1 or 2, the GUID is read from
        // INVOICE (STFICHE for module 3) and a remote query looks for the FICHENO whose GENEXP4
        // matches it. On an online result a non-empty number is shown on the button in green and
        // written to the local record, an empty one asks the user to retry, and offline devices
        // get a toast.
        eButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApplication.settings.enabled) {
                    String logicalRef = "";
                    String tablePath = "INVOICE";
                    if (moduleId == 3) {
                        tablePath = "STFICHE";
                    }
                    String whereCon = "TRCODE IN (7,8) AND EINVOICE IN (1,2) AND LOGICALREF=?";
                    logicalRef = String.valueOf(callRef);
                    String FicheUUID = dbHelper.queryString(tablePath, "GUID", whereCon, new String[]{logicalRef});
                    if (FicheUUID != null && FicheUUID.length() != 0) {
                        String edevletSql = "SELECT FICHENO FROM %s WITH (NOLOCK) WHERE GENEXP4 LIKE " + PrintHelper.wrapInQuotes(FicheUUID);
                        String linkyInvoice = dbHelper.getFirmDbName() + ".dbo.LG_FFF_DD_" + tablePath;
                        edevletSql = String.format(edevletSql, linkyInvoice);
                        QueryTask edevletFicheNo = new QueryTask(BtPrint4.this, edevletSql, "TEMP_EDEVLET", true);
                        edevletFicheNo.execute(new String[0]);
                        final String ficheTableName = tablePath;
                        edevletFicheNo.callback = new QueryTask.Callback() {
                            @Override
                            public void onResult(boolean standbyOnline) {
                                if (standbyOnline) {
                                    String eFicheNo = dbHelper.queryString("TEMP_EDEVLET", "FICHENO", "", null);
                                    if (eFicheNo != "" && eFicheNo.length() != 0) {
                                        eButton.setText(eFicheNo);
                                        eButton.setBackgroundColor(Color.GREEN);
                                        dbHelper.execSql("UPDATE " + ficheTableName + " SET FICHENO='" + eFicheNo.replace("'", "''") + "' WHERE LOGICALREF=" + String.valueOf(callRef));
                                    } else {
                                        PrintHelper.showToast(BtPrint4.this, "Tekrar Deneyiniz ...");
                                    }
                                }
                            }
                        };
                    }
                } else {
                    PrintHelper.showToast(BtPrint4.this, "Cihaz çevrimdışı !.. ");
                }
            }
        });

        // The e-document button is shown only for modules 12 and 3 with docIden 7 or 8; INVISIBLE
        // keeps its space in the layout.
        if ((moduleId.equals(12) || moduleId.equals(3)) && (docIden.equals(8) || docIden.equals(7))) {
            eButton.setVisibility(Button.VISIBLE);
        } else {
            eButton.setVisibility(Button.INVISIBLE);
        }

        IdNamePair[] prntForms = null;

        // Forms for this module and document kind fill the form spinner; an exception leaves
        // prntForms null.
        try {
            Cursor cursor = dbHelper.queryCursor("SELECT * FROM BS_TERMINAL_FORMHEAD WHERE (APPMODULE =" + moduleId + ") and (DOCIDEN=" + docIden + ")");
            prntForms = new IdNamePair[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    prntForms[i] = new IdNamePair(cursor.getInt(cursor.getColumnIndex("LOGICALREF"))
                            , cursor.getString(cursor.getColumnIndex("FORMNAME")));
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {

        }

        Spinner spinnerPrForms = (Spinner) findViewById(R.id.spListForm);
        ArrayAdapter adapter = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_spinner_item, prntForms);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrForms.setAdapter(adapter);
        spinnerPrForms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Choosing a form sets formRef and shows its name in the action bar.
                formRef = ((IdNamePair)parentView.getAdapter().getItem(position)).id;
                PrintHelper.styleActionBar(getActionBar(), ((IdNamePair)parentView.getAdapter().getItem(position)).name);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        try
        {
            // The first form is used until another is chosen; with no form, printing is disabled.
            formRef = prntForms[0].id;
        }
        catch (Exception ex)
        {
            printEnabled = false;
        }

        IdNamePair[] prntList = null;
        // Every printer definition row fills the printer spinner.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM BS_TERMINAL_PRINTDEF", null);
            } catch (SQLException ex) {
            }
            prntList = new IdNamePair[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    prntList[i] = new IdNamePair(cursor.getInt(cursor.getColumnIndex("LOGICALREF"))
                            , cursor.getString(cursor.getColumnIndex("DEFINITION_")));
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {

        }

        Spinner spinnerPrintList = (Spinner) findViewById(R.id.spPrintList);
        ArrayAdapter adapterPrintList = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_spinner_item, prntList);
        adapterPrintList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrintList.setAdapter(adapterPrintList);
        spinnerPrintList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Choosing a printer sets printerId, saves it as DefaultPrinterId when the check
                // finds it different from getDefaultPrinterId(), and updates the running service's
                // Turkish font flag.
                printerId = ((IdNamePair)parentView.getAdapter().getItem(position)).id;

                if (printerId != (getDefaultPrinterId())) {
                    AppSettings.Holder.instance.put("DefaultPrinterId",String.valueOf(printerId));
                }

                if (printService != null) {
                    printService.turkishFont = isTurkishFont(printerId);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The saved default printer is preselected, or id 1 when none is saved; the loop selects
        // the spinner entry carrying that id.
        printerId = (getDefaultPrinterId() != 0 ? getDefaultPrinterId() : 1);

        for (int i = 0; i< adapterPrintList.getCount(); i++){
            if (((IdNamePair)adapterPrintList.getItem(i)).id == printerId ) {
                spinnerPrintList.setSelection(i);
                break;
            }
        }
    }

    /**
     * Direction for the previous-balance fields: Eksilt subtracts the document net from the
     * current balance, any other value adds it; the constructor ignores its number.
     */
    public enum BalanceDirection {
        Undefined(0),
        Eksilt(1),
        Artir(2);

        BalanceDirection(int value) {}
    }
}
