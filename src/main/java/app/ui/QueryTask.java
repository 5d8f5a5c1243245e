/*
 * Background task that sends one SQL text to the server's getjsonresult endpoint as a GET
 * parameter. On an HTTP 200 reply it parses the JSON body, creates the target local table from its
 * "Shema" object and writes the "Data" rows into it. onPostExecute dismisses the optional progress
 * dialog and tells the callback whether a parsed reply was kept.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanterex.commerce.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTask extends AsyncTask {
    public Context context;
    /**
     * Optional. When it is null, the result of the task is not reported to anyone.
     */
    public Callback callback;
    public ProgressDialog progressDialog;
    /**
     * Stays null unless a 200 reply parses as JSON, and is reset to null if the schema or data
     * keys are missing.
     */
    public JSONObject jreturn = null;
    public String url = null;
    public String query;
    public String tableName;

    public QueryTask(final Context context, final String query, final String tableName, final boolean showProgress) {
        this.query = query;
        this.tableName = tableName;
        this.context = context;
        // The endpoint name is appended to the server URL with no separator added; doInBackground
        // later appends the encoded parameters.
        this.url = MyApplication.serverUrl + "getjsonresult";
        if (showProgress) {
            (this.progressDialog = new ProgressDialog(context)).setMessage("Lütfen Bekleyiniz ...");
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    // cancel(true) interrupts the background work. A cancelled AsyncTask gets
                    // onCancelled instead of onPostExecute, so the callback is not called.
                    QueryTask.this.cancel(true);
                }
            });
            this.progressDialog.show();
        }
    }

    @Override
    public void onPreExecute() {
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
    }

    @Override
    public void onPostExecute(final Object o) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (this.callback != null) {
            // True means only that a JSON reply was parsed and kept. For example, a 500 status
            // leaves jreturn null and reports false.
            this.callback.onResult(o != null);
        }
    }

    @Override
    public Object doInBackground(final Object[] array) {
        final ArrayList nameValuePairs = new ArrayList(1);
        nameValuePairs.add(new BasicNameValuePair("mykey", "MYKEY_PLACEHOLDER"));
        nameValuePairs.add(new BasicNameValuePair("progrestype", "QUERY"));
        nameValuePairs.add(new BasicNameValuePair("machine_id", MyApplication.deviceId));
        nameValuePairs.add(new BasicNameValuePair("Date", "11/16/1968 00:00:00"));
        nameValuePairs.add(new BasicNameValuePair("extraQuery", this.query));
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        // Every parameter, including the SQL, is URL-encoded as UTF-8 into the query string.
        final String format = URLEncodedUtils.format(nameValuePairs, "utf-8");
        this.url = this.url + "?" + format;
        final HttpGet httpGet = new HttpGet(this.url);
        try {
            final HttpResponse execute = httpClient.execute(httpGet);
            if (execute.getStatusLine().getStatusCode() == 200) {
                final HttpEntity entity = execute.getEntity();
                if (entity != null) {
                    this.jreturn = new JSONObject(this.readStream(entity.getContent()));
                    final DbHelper dbHelper = DbHelper.getInstance(this.context);
                    try {
                        // Rows are written only when table creation returns true. A false result
                        // leaves jreturn set, so the callback still reports success.
                        if (dbHelper.createTableFromJsonObject(this.tableName, this.jreturn.getJSONObject("Shema"))) {
                            dbHelper.replaceTableRows(this.tableName, this.jreturn.getJSONArray("Data"));
                        }
                    } catch (JSONException ex) {
                        // A missing "Shema" or "Data" key discards the parsed reply, so the
                        // callback sees failure.
                        this.jreturn = null;
                    }
                }
            }
        } catch (ClientProtocolException ex2) {
            ex2.getMessage();
        } catch (IOException ex3) {
            ex3.getMessage();
        } catch (JSONException ex4) {
            ex4.getMessage();
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.getMessage();
        } finally {
            // Runs on every path, including exceptions, to release the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return this.jreturn;
    }

    /**
     * Reads the stream as UTF-8 line by line, adds a newline after each line, and closes the
     * stream at the end. After a read error it returns what was read so far, and an empty string
     * if the reader cannot be created.
     */
    public final String readStream(final InputStream inputStream) {
        final StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            bufferedReader = null;
        }
        if (bufferedReader != null) {
            try {
                String line;
                while (true) {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line + "\n");
                }
            } catch (IOException ex2) {
                ex2.printStackTrace();
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ex3) {
                    ex3.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Receives whether the task kept a parsed JSON reply; it is called from onPostExecute on the
     * main thread.
     */
    public interface Callback {
        void onResult(final boolean success);
    }
}
