/*
 * Connects to a Bluetooth printer and turns the item lines of one stock slip into label jobs.
 * onCreate fills the address field from the saved DeviceAddress setting and wires two buttons to
 * confirmation dialogs, whose positive actions are handled by listener classes that receive this
 * activity. The static connect and disconnect methods own the socket and worker fields.
 * onDialogConfirmed refuses to build labels while socket is null, so connect must succeed before
 * anything is printed. onDestroy calls disconnect, which interrupts the worker and closes the
 * socket.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.data.AppSettings;
import app.printer.command.charset.CharsetCommandBuilder;
import app.printer.command.queue.PrintData;
import app.printer.connection.PrinterConnection;
import app.printer.service.worker.PrintWorker;
import app.ui.BluetoothConnectListener;
import app.ui.DbHelper;
import app.ui.LabelDialogListener;
import app.ui.NoOpLabelListener;

import java.io.IOException;
import java.util.UUID;

/**
 * Prints the labels of one stock slip (extra "ficheId") on a Bluetooth label printer: one label per
 * item line (name, code, barcode), as many copies as the line's amount.
 */
public class LabelActivity extends Activity {
    /**
     * Service record UUID that connect passes to createRfcommSocketToServiceRecord.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothAdapter bluetoothAdapter;
    public EditText addressField;
    public Context context;
    public TextView statusView;
    /**
     * Set only by a successful connect and cleared by disconnect; onDialogConfirmed treats null as
     * not connected.
     */
    public BluetoothSocket socket;
    /**
     * Thread running the PrintWorker started by connect; disconnect interrupts it and drops the
     * reference.
     */
    public Thread worker;
    /**
     * The slip whose lines are printed; it is 0 when the intent carries no ficheId extra.
     */
    public int ficheId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label);
        context = this;
        ficheId = getIntent().getIntExtra("ficheId", 0);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        addressField = (EditText) findViewById(R.id.label_address);
        statusView = (TextView) findViewById(R.id.label_status);
        String address = AppSettings.Holder.instance.getProperty("DeviceAddress");
        addressField.setText(address == null ? "" : address);

        ((Button) findViewById(R.id.label_connect)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setTitle("Yazıcı")
                        .setMessage(addressField.getText().toString() + " adresine bağlanılsın mı?")
                        .setPositiveButton("Bağlan", new BluetoothConnectListener(LabelActivity.this))
                        .setNegativeButton("Vazgeç", new NoOpLabelListener(LabelActivity.this)).show();
            }
        });
        ((Button) findViewById(R.id.label_print)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setTitle("Etiket Bas")
                        .setMessage("Belgenin etiketleri yazdırılsın mı?")
                        .setPositiveButton("Evet", new LabelDialogListener(LabelActivity.this))
                        .setNegativeButton("Hayır", new NoOpLabelListener(LabelActivity.this)).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the worker and closes the socket when the screen goes away, so neither is left
        // open by this activity.
        disconnect(this);
        super.onDestroy();
    }

    /** Opens the SPP socket to the printer and starts the worker that sends the queued jobs to it. */
    public static void connect(LabelActivity activity, BluetoothDevice device) throws IOException {
        // Discovery is cancelled first because a running discovery slows down an RFCOMM connect.
        activity.bluetoothAdapter.cancelDiscovery();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        activity.socket = socket;
        // The shared PrinterConnection is created once and then reused; each connect points its
        // stream at the new socket's output.
        if (PrinterConnection.instance == null) {
            PrinterConnection.instance = new PrinterConnection();
        }
        PrinterConnection.instance.stream = socket.getOutputStream();
        activity.worker = new Thread(new PrintWorker());
        activity.worker.start();
        // The address is saved only after the socket is open, so the field is prefilled with the
        // last printer that actually connected.
        AppSettings.Holder.instance.put("DeviceAddress", device.getAddress());
        activity.statusView.setText("Bağlandı: " + device.getAddress());
    }

    /**
     * Works whether or not a connection exists: each part is skipped when its field is null, close
     * errors are ignored, and the status text is reset either way.
     */
    public static void disconnect(LabelActivity activity) {
        if (activity.worker != null) {
            activity.worker.interrupt();
            activity.worker = null;
        }
        if (activity.socket != null) {
            try {
                activity.socket.close();
            } catch (IOException ignored) {
            }
            activity.socket = null;
        }
        activity.statusView.setText("Bağlı değil");
    }

    /** Queues one label job per item line of the slip. */
    public static void onDialogConfirmed(LabelActivity activity) {
        // Without an open socket nothing is queried or queued; only the status text asks the user
        // to connect first.
        if (activity.socket == null) {
            activity.statusView.setText("Önce yazıcıya bağlanın");
            return;
        }
        DbHelper db = DbHelper.getInstance(activity.context);
        // The LEFT OUTER JOIN keeps slip lines whose item row is missing, and for those lines code
        // and name come back null; only LINETYPE 0 lines are taken, in slip line order.
        Cursor c = db.queryWritableCursor("SELECT ITEMS.CODE, ITEMS.NAME, STLINE.AMOUNT, STLINE.STOCKREF, STLINE.UOMREF "
                + "FROM STLINE LEFT OUTER JOIN ITEMS ON (STLINE.STOCKREF = ITEMS.LOGICALREF) "
                + "WHERE STLINE.STFICHEREF=? AND STLINE.LINETYPE=0 ORDER BY STLINE.STFICHELNNO",
                new String[]{String.valueOf(activity.ficheId)});
        int labels = 0;
        while (c.moveToNext()) {
            String code = c.getString(0);
            String barcode = db.queryString("UNITBARCODE", "BARCODE", "ITEMREF=? AND UNITLINEREF=?",
                    new String[]{c.getString(3), c.getString(4)});
            CharsetCommandBuilder builder = new CharsetCommandBuilder();
            // The header's last number is the copy count, which is the amount rounded up: an
            // amount of 2.3 gives "! 0 200 200 240 3", so three labels.
            builder.buffer.append("! 0 200 200 240 ").append((int) Math.ceil(c.getDouble(2))).append("\r\n");
            builder.addText(0, 10, 10, 4, 0, c.getString(1), 1);
            builder.addText(0, 10, 60, 7, 0, code, 1);
            // An empty barcode falls back to the item code, so a line without a unit barcode still
            // prints a code 128 of its item code.
            builder.addBarcode(0, "128", 10, 100, 80, 1, 1, barcode.length() > 0 ? barcode : code, 1);
            builder.buffer.append("PRINT\r\n");
            try {
                // Bytes use the builder's charset; if that charset is unsupported, the line is
                // skipped and not counted.
                builder.queue.put(new PrintData(builder.buffer.toString().getBytes(builder.charset), false));
                labels++;
            } catch (java.io.UnsupportedEncodingException ignored) {
            }
        }
        c.close();
        // labels counts queued lines, not copies: two lines with amounts 3 and 1 report 2.
        activity.statusView.setText(labels + " etiket gönderildi");
    }
}
