/*
 * Sends a query string to the getjsonresult endpoint in the background and copies the JSON reply
 * into a local database table. The table named tmpTable is built from the reply's "Shema" object,
 * and only if that succeeds are its rows replaced with the "Data" array. The caller registers an
 * OnTaskComplete listener before execution. onPostExecute reports true to it when a reply object
 * was kept, and false otherwise. When viewMsg is set, a cancelable progress dialog is shown from
 * construction until the task finishes.
 */
package com.lanterex.commerce;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTask extends AsyncTask<String, String, JSONObject> {

	private OnTaskComplete onTaskComplete;
	private ProgressDialog dialog;
	private String tmpTable;
	private String TempQuery;
	private boolean tmpViewMsg;
	private JSONObject jsonObject = null;
	/**
	 * Built per instance. doInBackground appends the encoded parameters to it.
	 */
	String URL = null;

	public void setMyTaskCompleteListener(OnTaskComplete onTaskComplete) {
		this.onTaskComplete = onTaskComplete;
	}

	public interface OnTaskComplete {
			void setMyTaskComplete(boolean result);
	}

	public MyTask(Context cnx, String TempQuery, String tmpTable, boolean viewMsg) {

			this.TempQuery = TempQuery;
			this.tmpTable =tmpTable;
			this.tmpViewMsg =viewMsg;
			this.URL = TransferService.MAP_API_URL + "getjsonresult";
	
			// The dialog is created and shown here, so it appears as soon as the task is
			// constructed, before execute is called.
			if (viewMsg)
			{
		
				dialog = new ProgressDialog(cnx);
				dialog.setMessage("Lütfen Bekleyiniz ...");
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {

						// Cancelling stops the task, and AsyncTask then calls onCancelled instead
						// of onPostExecute, so the listener is not notified.
						cancel(true);
					}
				});
				dialog.show();
			}
		
	}

	protected void onPreExecute() {

		if (dialog != null)
			{dialog.show();}
	}

	@Override
	protected JSONObject doInBackground(String... params) {
	
		List<NameValuePair> appParams = new ArrayList<NameValuePair>(1);
		
		appParams.add(new BasicNameValuePair("mykey", "YOUR_API_KEY"));
		appParams.add(new BasicNameValuePair("progrestype","QUERY"));
		appParams.add(new BasicNameValuePair("machine_id",TransferService.m_androidId));
		appParams.add(new BasicNameValuePair("Date","11/16/1968 00:00:00"));
		appParams.add(new BasicNameValuePair("extraQuery",TempQuery));

	    DefaultHttpClient httpClient = new DefaultHttpClient();		
		String paramString = URLEncodedUtils.format(appParams, "utf-8");
		// The query text, device id and other values are URL-encoded as UTF-8 and sent as a GET
		// query string.
		URL += "?" + paramString;
		HttpGet httpGet = new HttpGet(URL);

	      try {
	            HttpResponse response = httpClient.execute(httpGet);
				   
	           int statusCode = response.getStatusLine().getStatusCode();
	           if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					 InputStream inputStream = entity.getContent();
					 // Set before the table work, so a JSONException while creating or filling the
					 // table resets it to null and the caller is told false. If
					 // createTableFromJsonObject returns false, the object is kept and the caller
					 // still gets true.
					 jsonObject = new JSONObject(convertStreamToString(inputStream));
				      try  {
							if (TransferService.databaseadapter.createTableFromJsonObject(tmpTable , jsonObject.getJSONObject("Shema") ))
							{TransferService.databaseadapter.replaceTableRows(tmpTable , jsonObject.getJSONArray("Data") );}
						} catch (JSONException e)
						{jsonObject = null;}
				 	}
		          }
			
	         } 
				catch(ClientProtocolException e){e.getMessage();}
				catch(IOException e){e.getMessage();}
				catch(JSONException e){e.getMessage();}
				catch(OutOfMemoryError e) {e.getMessage();}
				finally {httpClient.getConnectionManager().shutdown();}
		return jsonObject;

	}
	
	/**
	 * Same line-by-line UTF-8 reader as in LongTask: each line gets a trailing "\n" and the stream
	 * is closed afterwards. An OutOfMemoryError is only printed, and the text read so far is
	 * returned.
	 */
	private String convertStreamToString(InputStream is) {

		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
				reader = new BufferedReader(new InputStreamReader(is,"utf-8"), 8);
			} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}

		if (reader != null) {
			String line = null;
			try {
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
						}
				} catch (IOException e) {e.printStackTrace();} 
					catch (OutOfMemoryError e) {e.printStackTrace();} 
					finally {try {is.close();} catch (IOException e) {e.printStackTrace();}}
			}
		return sb.toString();
	}
	
	public void setData() {

		
	}

	protected void onPostExecute(JSONObject message) {

		
		if (dialog != null)
			{dialog.dismiss();}
		boolean retval = false;
		
		// The only success test is whether a reply object came back; the contents of the table are
		// not checked.
		if (message != null) {retval = true;}

		if (onTaskComplete != null){onTaskComplete.setMyTaskComplete(retval);}

	}

}
