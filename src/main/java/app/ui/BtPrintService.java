package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.printer.command.queue.JobQueue;
import app.printer.command.queue.PrintData;
import app.printer.connection.PrinterConnection;
import app.printer.service.worker.PrintWorker;

import com.lanterex.commerce.BtPrint4;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Bluetooth SPP connection to a printer plus a page buffer of characters (rows × columns).
 * The page is filled with putText, then sent by sendPage as ISO-8859-9 text lines followed by the
 * feed chosen with feed(). Bytes go out through the app.printer job queue and its PrintWorker,
 * which writes them to the socket's stream (PrinterConnection). State and connection events go to the handler as BtPrint4's MESSAGE_*
 * messages; state values: 0 none, 1 listen, 2 connecting, 3 connected, 4 disconnected.
 */
public class BtPrintService {
    private static final String TAG = "BtPrintService";
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTED = 4;

    public enum FeedType {formFeed, lineFeed}

    public final Context context;
    public final Handler handler;
    public final BluetoothAdapter adapter;
    public boolean turkishFont;
    public int state = STATE_NONE;

    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    public Thread worker;

    public char[][] buffer = new char[0][0];
    public FeedType pendingFeed;

    public BtPrintService(Context context, Handler handler, boolean turkishFont) {
        this.context = context;
        this.handler = handler;
        this.turkishFont = turkishFont;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(BtPrint4.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    /** Drops any connection and starts connecting to device in the background. */
    public synchronized void connect(BluetoothDevice device) {
        if (state == STATE_CONNECTING && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        connectThread = null;
        if (connectedThread != null) {
            connectedThread.cancel();
        }
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        if (PrinterConnection.instance == null) {
            PrinterConnection.instance = new PrinterConnection();
        }
        PrinterConnection.instance.stream = connectedThread.output;
        worker = new Thread(new PrintWorker());
        worker.setDaemon(true);
        worker.start();

        Message msg = handler.obtainMessage(BtPrint4.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName() != null ? device.getName() : device.getAddress());
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        setState(STATE_NONE);
    }

    /** Queues raw bytes for the printer; without a connection the screen is told and nothing is sent. */
    public synchronized void write(byte[] out) {
        if (state != STATE_CONNECTED) {
            toast("Yazıcıya bağlı değil");
            return;
        }
        JobQueue.getInstance().put(new PrintData(out, false));
    }

    /** Starts an empty page of height rows and width columns. */
    public void initPage(int width, int height) {
        buffer = new char[height][width];
        pendingFeed = null;
    }

    public char[][] getBuffer() {
        return buffer;
    }

    public void setBuffer(char[][] buffer) {
        this.buffer = buffer;
    }

    /**
     * Writes text into a field of len characters at row (0-based) and column col (1-based),
     * left aligned (align 0) or right aligned (align 1); the rest of the field is blanked and
     * longer text is cut at len. A len of 0 takes the text's own length. Cells outside the page are
     * not written.
     */
    public void putText(int col, int row, int len, int align, String text) {
        if (text == null) text = "";
        if (len <= 0) len = text.length();
        if (text.length() > len) text = text.substring(0, len);
        StringBuilder field = new StringBuilder(len);
        if (align == 1) {
            for (int i = text.length(); i < len; i++) field.append(' ');
            field.append(text);
        } else {
            field.append(text);
            for (int i = text.length(); i < len; i++) field.append(' ');
        }
        if (row < 0 || row >= buffer.length) return;
        char[] line = buffer[row];
        int start = Math.max(col, 1) - 1;
        for (int i = 0; i < len && start + i < line.length; i++) {
            line[start + i] = field.charAt(i);
        }
    }

    /** The row as text: unwritten cells read as spaces, trailing spaces dropped. */
    public String getLine(int row) {
        String line = new String(buffer[row]).replace('\0', ' ');
        int end = line.length();
        while (end > 0 && line.charAt(end - 1) == ' ') end--;
        return line.substring(0, end);
    }

    /** The feed sent after the page by the next sendPage. */
    public void feed(FeedType feedType) {
        pendingFeed = feedType;
    }

    /** Sends every row of the page as a text line, then the feed, and starts a blank page of the same size. */
    public void sendPage() {
        StringBuilder page = new StringBuilder();
        for (int r = 0; r < buffer.length; r++) {
            page.append(getLine(r)).append("\r\n");
        }
        if (pendingFeed == FeedType.formFeed) {
            page.append('\f');
        } else if (pendingFeed == FeedType.lineFeed) {
            page.append('\n');
        }
        String text = turkishFont ? page.toString() : toAscii(page.toString());
        try {
            write(text.getBytes("ISO-8859-9"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        int width = buffer.length > 0 ? buffer[0].length : 0;
        initPage(width, buffer.length);
    }

    /** For printers without the Turkish font: the Turkish letters as their plain Latin forms. */
    public static String toAscii(String text) {
        char[] from = "ğĞşŞıİçÇöÖüÜ".toCharArray();
        char[] to = "gGsSiIcCoOuU".toCharArray();
        for (int i = 0; i < from.length; i++) {
            text = text.replace(from[i], to[i]);
        }
        return text;
    }

    public void toast(String text) {
        Message msg = handler.obtainMessage(BtPrint4.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public void connectionFailed() {
        setState(STATE_NONE);
        toast("Yazıcıya bağlanılamadı");
    }

    public void connectionLost() {
        setState(STATE_DISCONNECTED);
        toast("Yazıcı bağlantısı koptu");
    }

    /** Opens the SPP socket to the device. */
    public class ConnectThread extends Thread {
        public final BluetoothSocket socket;
        public final BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            socket = tmp;
            setDaemon(true);
        }

        @Override
        public void run() {
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            try {
                socket.connect();
            } catch (Exception e) {
                Log.e(TAG, "connect() failed", e);
                try {
                    if (socket != null) socket.close();
                } catch (IOException ignored) {
                }
                connectionFailed();
                return;
            }
            synchronized (BtPrintService.this) {
                connectThread = null;
            }
            connected(socket, device);
        }

        public void cancel() {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() failed", e);
            }
        }
    }

    /** Holds the open socket and reads what the printer answers. */
    public class ConnectedThread extends Thread {
        public final BluetoothSocket socket;
        public final InputStream input;
        public final OutputStream output;
        public volatile boolean cancelled;

        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "streams not created", e);
            }
            input = in;
            output = out;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] readBuf = new byte[1024];
            while (!cancelled) {
                try {
                    int bytes = input.read(readBuf);
                    if (bytes < 0) throw new IOException("end of stream");
                    handler.obtainMessage(BtPrint4.MESSAGE_READ, bytes, -1, readBuf.clone()).sendToTarget();
                } catch (IOException e) {
                    if (!cancelled) connectionLost();
                    break;
                }
            }
        }

        public void cancel() {
            cancelled = true;
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() failed", e);
            }
        }
    }
}
