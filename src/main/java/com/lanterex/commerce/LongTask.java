/*
 * Downloads one item's picture in the background, saves it as a JPEG under the external-storage
 * folder MobileSales/Picture and shows it in an ImageView. onPreExecute shows a cancelable
 * spinner, and cancelling it cancels the task. doInBackground sends a query for the item's
 * document data as GET parameters to the getjsonresult endpoint and decodes the base64 field LDATA
 * of the first "Data" element into a Bitmap. It then writes that Bitmap to Item_<id>.jpg.
 * onPostExecute hides the spinner and shows the bitmap only on a TRUE result. It shows a "too
 * large" toast when an OutOfMemoryError was recorded in errOut.
 */
package com.lanterex.commerce;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LongTask extends AsyncTask<Void, Void, Boolean> {

	private String url;
	private Bitmap bitmap;
	private ProgressDialog p;
	private ImageView i;
	private Context ctx;
	private String filename;
	private Integer itemId;
	private String TAG = "LongTask.java";
	/**
	 * Set on the worker thread when memory runs out while decoding or reading, and read later in
	 * onPostExecute.
	 */
	private boolean errOut = false;
	private volatile boolean running = true;

	public LongTask(String fileurl, String filename, ImageView i, Context ctx, Integer ItemId) {

		this.url = fileurl;
		this.ctx = ctx;
		// The saved file name comes from the item id, so ItemId 42 gives Item_42.jpg.
		this.filename = "Item_" + ItemId;
		this.p = new ProgressDialog(ctx);
		this.i = i;
		this.bitmap = null;
		this.itemId = ItemId;

	}

	protected void onPreExecute() {
		super.onPreExecute();
		this.p.setMessage("Saving image to SD Card");
		this.p.setIndeterminate(false);
		this.p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		p.setCancelable(true);
		p.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

				// Cancelling the spinner asks the task to stop and allows the worker thread to be
				// interrupted.
				cancel(true);
			}
		});
		this.p.show();
	}

	@Override
	protected void onCancelled() {

		running = false;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {

		File location = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/", "Picture");
		if (!location.exists()) {
			// Create the folder if not exists.
			if (!location.mkdirs()) {
				// Returns null when the folder cannot be created; onPostExecute treats that like
				// false, because Boolean.TRUE.equals(null) is false.
				return null;
			}
		}

		// The query text is not run locally. It goes to the server as the extraQuery parameter and
		// selects the item's record by INFOREF.
		String modalmQuery = "SELECT LDATA FROM LG_FFF_FIRMDOC ITMSM WITH (NOLOCK) WHERE "
				+ "INFOTYP=20 AND DOCTYP=0 AND DOCNR=11 AND INFOREF=" + itemId;

		String url = TransferService.MAP_API_URL + "getjsonresult";
		List<NameValuePair> msgParams = new ArrayList<NameValuePair>(1);
		msgParams.add(new BasicNameValuePair("mykey", "YOUR_API_KEY"));
		msgParams.add(new BasicNameValuePair("progrestype", "QUERY"));
		msgParams.add(new BasicNameValuePair("machine_id", TransferService.m_androidId));
		msgParams.add(new BasicNameValuePair("Date", "01/01/2012 12:20:00"));
		msgParams.add(new BasicNameValuePair("extraQuery", modalmQuery));

		// The parameters are URL-encoded as UTF-8 and appended to the endpoint as a GET query
		// string.
		String paramString = URLEncodedUtils.format(msgParams, "utf-8");
		url += "?" + paramString;

		final HttpGet getRequest = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 ends the task with false; the outer finally still shuts
			// the client down.
			if (statusCode != HttpStatus.SC_OK)
			{return false;}

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				
				InputStream inputStream = null;
				try {
					final JSONObject jsonObject = new JSONObject(
							convertStreamToString(entity.getContent()));
					// Expects a response like {"Data":[{"LDATA":"<base64>"}]}. A missing array or
					// key throws, and the outer catch logs it, aborts the request and ends with
					// false.
					bitmap = getBitmapFromString(jsonObject.optJSONArray(
							"Data").getJSONObject(0).getString("LDATA"));
					File thumburl = new File(location, filename + ".jpg");
					try {
							File file = new File(thumburl.getPath());
							FileOutputStream fOut = new FileOutputStream(file);
							try {
								// Writes the picture as JPEG at quality 60. If decoding produced
								// no bitmap, the failure is caught below and the method falls
								// through to return false.
								bitmap.compress(CompressFormat.JPEG, 60,fOut);
								fOut.flush();
							} finally {
								fOut.close();
							}
							return true;
					
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (OutOfMemoryError e) {
					errOut = true;
					
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Reads whatever is left of the response body so the connection is released.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Image download failed", e);
			getRequest.abort();
		} finally {
			// Runs on every path, including the early returns, so each task instance frees its own
			// connection manager.
			client.getConnectionManager().shutdown();
		}

		return false;
	}

	private byte[] decodeUTF8(String string) {
		try {
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return string.getBytes();
		}
	}

	private Bitmap getBitmapFromString(String jsonString) {
		byte[] decodedString = Base64.decode(jsonString, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		return decodedByte;
	}

	private String convertStreamToString(InputStream is) {

		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			// Reads the stream as UTF-8 line by line and adds "\n" after each line, so the text
			// always ends with a newline when anything was read. After an OutOfMemoryError it sets
			// errOut and returns the text read so far.
			reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (reader != null) {
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				errOut = true;
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		this.p.dismiss();
		
		if (Boolean.TRUE.equals(result))
			{this.i.setImageBitmap(bitmap);}
		if (errOut)
			{Toast.makeText(ctx, "Resim Çok büyük", Toast.LENGTH_SHORT).show();}
		
		// The bitmap reference is dropped once it has been handed to the ImageView.
		bitmap=null;

	}

}
