/*
 * Screen for defining a new customer card. It validates the typed fields and posts them as JSON to
 * the server's CreateCustomer endpoint. Once the server returns a LOGICALREF and CODE, it stores
 * the same object in the local CLCARD table and closes. An optional button queries the postbox
 * service by tax number. The e-invoice flag and two alias labels it finds are copied into the card
 * only if the saved tax number still matches. Both calls run in AsyncTasks that show a cancellable
 * progress dialog and pass the parsed JSON, or null, to a ResultCallback.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.common.PrintHelper;

import app.ui.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewClientActivity extends Activity {

	public DbHelper dataAccess;
	/**
	 * E-invoice state from the last postbox query; reset before each query and read when the card
	 * is built.
	 */
	public Integer gibUser = 0;
	public String pkAlias = "";
	public String gbAlias = "";
	/**
	 * Tax number the last postbox query was sent for, compared with the tax field at save time.
	 */
	private String gibTaxNr = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_client);
		dataAccess = DbHelper.getInstance(this);
		getActionBar().setTitle("Yeni Müşteri Tanımlama");
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(HomeActivity.appColor)));
		Button btnGib = (Button) findViewById(R.id.btnGib);
		// gibye baglikmi?
		if (dataAccess.getWorkInfoValue(71).contains("EVET")) {
			btnGib.setVisibility(View.VISIBLE);
		}
		btnGib.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first so a failed or empty reply cannot leave an earlier customer's
				// e-invoice data in place.
				gibUser = 0;
				pkAlias = "";
				gbAlias = "";				
				EditText txt = (EditText) findViewById(R.id.etNewTaxNr);
				String tckn = txt.getText().toString().trim();
				if ( tckn.isEmpty() || tckn.length() == 0 ) {
					PrintHelper.showToast(NewClientActivity.this, "Vergi No Girilmemiş !");				
					return;
				}
				
				gibTaxNr = tckn;
				// The tax number goes into a pipe-separated KEY=VALUE string sent as the
				// extraQuery parameter.
				String query = "VKN=" + tckn + "|DOCUMENTTYPE=0";
				PostboxQueryTask ttask = new PostboxQueryTask(query);				
				ttask.execute();				
				// Assigning the callback after execute() still works: onPostExecute is delivered
				// on the main thread, which cannot run it until this click handler returns.
				ttask.callback = new ResultCallback() {		            
		        	@Override
					public void onResult (JSONObject json) {
		        		if (json != null) {						        	
		    	    		try {
		    	    			JSONArray  jArr = json.getJSONArray("Data");
		    	    			JSONObject  jObj = jArr.getJSONObject(0);
		    	    			String record = jObj.getString("RECORD");
		    	    			// Only the first Data entry is read. Its RECORD is
		    	    			// semicolon-separated KEY=VALUE pairs matched by prefix. For
		    	    			// example, ISGIBUSER=1;EINVOICEPKALIAS=a;EINVOICEGBALIAS=b sets
		    	    			// gibUser to 1 and both aliases.
		    	    			String[] fieldArry = record.split(";");
				        		for (String field:fieldArry) {
				        			// The -1 limit keeps trailing empty strings, so a pair like
				        			// EINVOICEPKALIAS= yields an empty alias instead of dropping
				        			// the value slot.
				        			if ( field.startsWith("ISGIBUSER") ) gibUser = Integer.parseInt(field.split("=", -1)[1]);
				        			if ( field.startsWith("EINVOICEPKALIAS") ) pkAlias = field.split("=", -1)[1];
				        			if ( field.startsWith("EINVOICEGBALIAS") ) gbAlias = field.split("=", -1)[1];
				        		}
		    	    		}
		    	    		catch (NumberFormatException e) {e.printStackTrace();}
		    	    		catch (JSONException e) {e.printStackTrace();}	
		   	    			
				        	// A missing or unparsable ISGIBUSER leaves gibUser at 0, which is
				        	// reported as no record found.
				        	if (gibUser.equals(1)) {
				        		PrintHelper.showToast(NewClientActivity.this, "E-Fatura Müşterisi");	
				        	} else {
				        		PrintHelper.showToast(NewClientActivity.this, "Kayıt Bulunamadı !..");	
				        	}						        	
		        		}
		        	}
		        };				
			}
		});
		
		Button btnNew = (Button) findViewById(R.id.btnNewClientNew);
		btnNew.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tmp = "";
				EditText txt = (EditText) findViewById(R.id.etNewDefinition);
				String csname = txt.getText().toString().trim();
				// A name is required, plus at least one of tax number and TC number; all other
				// fields may be empty.
				if ( csname.isEmpty() ) {
					PrintHelper.showToast(NewClientActivity.this, "Cari Ünvan girilmeli !..");				
					return;
				}
				txt = (EditText) findViewById(R.id.etNewTaxNr);
				String taxnr = txt.getText().toString().trim();
				txt = (EditText) findViewById(R.id.etNewTcNo);
				String tcno = txt.getText().toString().trim();
				if ( taxnr.isEmpty() && tcno.isEmpty() ) {
					PrintHelper.showToast(NewClientActivity.this, "Tc No veya Vergi No dan biri girilmeli !..");				
					return;
				}
				String adres1 = "";
				String adres2 = "";
				txt = (EditText) findViewById(R.id.etNewAddr1);
				adres1 = txt.getText().toString().trim();
				txt = (EditText) findViewById(R.id.etNewAddr2);
				adres2 = txt.getText().toString().trim();
				txt = (EditText) findViewById(R.id.etNewTel1);
				String phno = txt.getText().toString().trim();
				txt = (EditText) findViewById(R.id.etNewMeal);
				String meal = txt.getText().toString().trim();
				String vdairesi = "";
				txt = (EditText) findViewById(R.id.etNewTaxOffice);
				vdairesi = txt.getText().toString().trim();
				String cursehir = "";
				txt = (EditText) findViewById(R.id.etNewCity);
				cursehir = txt.getText().toString().trim();
				// One-element array so the anonymous callback below can null out the object after
				// saving, which a plain final local would not allow.
				final JSONObject[] obj = new JSONObject[]{ new JSONObject() };
				try {
					obj[0].put("MACHINE_ID", MyApplication.deviceId);
					obj[0].put("ACTIVE", 0);
					obj[0].put("CARDTYPE", 3);	
					// Each value is cut to a fixed maximum length before sending; for example, a
					// 230-character name keeps its first 200 characters.
					obj[0].put("DEFINITION_", csname.length()>200 ? csname.substring(0,200) : csname);
					obj[0].put("ADDR1", adres1.length()>200 ? adres1.substring(0,200) : adres1);
					obj[0].put("ADDR2", adres2.length()>200 ? adres2.substring(0,200) : adres2);
					obj[0].put("TELNRS1", phno.length()>50 ? phno.substring(0,50) : phno );
					obj[0].put("EMAILADDR", meal.length()>250 ? meal.substring(0,250) : meal );
					obj[0].put("TAXOFFICE", vdairesi.length()>30 ? vdairesi.substring(0,30) : vdairesi );
					obj[0].put("TAXNR", taxnr.length()>50 ? taxnr.substring(0,50) : taxnr );
					obj[0].put("CITY", cursehir.length()>20 ? cursehir.substring(0,20) : cursehir );
					obj[0].put("TCKNO", tcno.length()>20 ? tcno.substring(0,20) : tcno );
					// ISPERSCOMP is 1 whenever a TC number was entered, even if a tax number was
					// entered too.
					obj[0].put("ISPERSCOMP", tcno.isEmpty() ? 0 : 1);
					tmp = dataAccess.getAccessKeys(26, HomeActivity.currentUser.userId);
					// Single quotes are stripped from the access key string before it is stored as
					// CYPHCODE.
					obj[0].put("CYPHCODE", tmp.replace("'", ""));
					// Gib User
					if (gibUser.equals(1) && taxnr.equals(gibTaxNr)) {
						obj[0].put("PROFILEID", 1);	
						obj[0].put("ACCEPTEINV", 1);	
						obj[0].put("POSTLABELCODE", pkAlias);
						obj[0].put("SENDERLABELCODE", gbAlias);				
					}
				}
				catch (JSONException e) { e.printStackTrace();}				
				// A JSONException above leaves the object partly filled, but it is still sent.
				CreateCustomerTask task = new CreateCustomerTask(obj[0]);
				task.execute();
				task.callback = new ResultCallback() {		            
		        	@Override
					public void onResult (JSONObject json) {
		        		if (json != null) {
		        			String cardCode = null;
		        			Integer cardLogicalRef = null;
		        			try {
		        				cardLogicalRef = json.getInt("LOGICALREF");
								cardCode = json.getString("CODE");					
							} catch (JSONException e1) {e1.printStackTrace();}
		        			
		        			// A missing LOGICALREF leaves cardLogicalRef null; null, zero or
		        			// negative all count as a failed server write.
		        			if (cardLogicalRef==null || cardLogicalRef<=0) {		        			
								PrintHelper.showToast(NewClientActivity.this, "Cari Kart Logo'ya yazılamadı!");	
		        			}
		        			else {
			        			try {
			        				// MACHINE_ID is dropped and the server-assigned reference and
			        				// code are added, so the local row carries the server's keys.
			        				obj[0].remove("MACHINE_ID");
			        				obj[0].put("LOGICALREF", cardLogicalRef);
			        				obj[0].put("CODE", cardCode);
			        				Integer updCount = dataAccess.insertObject("CLCARD", obj[0], false);		        				
									obj[0] = null; // "Objeyi Serbest bırak !"
									// The activity closes only when the local insert reports at
									// least one row.
									if ( updCount > 0 ) {
										PrintHelper.showToast(NewClientActivity.this, "Kayıt tamam");
										finish();
									} else {
										PrintHelper.showToast(NewClientActivity.this, "Cari Kart yerel veritabanına yazılamadı!");
									}
		        				} catch (JSONException e1) {e1.printStackTrace();}
		        			} 
		        			obj[0] = null; // "Objeyi Serbest bırak !"
		        		} else {
		        			// A null reply means the request failed, the body was missing or
		        			// unparsable, or the payload was null.
		        			PrintHelper.showToast(NewClientActivity.this, "Cari Kart oluşturulamadı!");
		        		}
		        	}
		        };
			}
		});	
	}

    /**
     * Receives the parsed JSON reply, or null on failure, from either task's onPostExecute on the
     * UI thread.
     */
    public interface ResultCallback {		 
        public void onResult(JSONObject result);
    }
	
    /**
     * GET request to the getjsonresult endpoint, carrying the constructor's query string as
     * extraQuery; the parsed reply or null goes to callback.
     */
    public class PostboxQueryTask extends AsyncTask<String, Void, JSONObject> {
		
		public ProgressDialog progressDialog;
		public ResultCallback callback;
				
		public String url = null;
		public JSONObject result = null;
		public String query;
		
		/**
		 * Appends the URL-encoded parameters to url, which the constructor set to the bare
		 * endpoint. Protocol, I/O and JSON errors are swallowed and leave result null.
		 */
		public JSONObject doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("mykey", "API_KEY_PLACEHOLDER"));
			params.add(new BasicNameValuePair("progrestype", "POSTBOXSERVICE"));
			params.add(new BasicNameValuePair("machine_id", MyApplication.deviceId));
			params.add(new BasicNameValuePair("Date", "11/16/1968 00:00:00"));
			params.add(new BasicNameValuePair("extraQuery", query));			
			String paramString = URLEncodedUtils.format( params, "utf-8" );
		    url += "?" + paramString;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();

				if (httpEntity != null) {
					InputStream inputStream = httpEntity.getContent();
					String reply = readStream(inputStream);
					inputStream.close();
					result = new JSONObject(reply);
				}
			} catch (ClientProtocolException e1) {
			} catch (IOException e2) {
			} catch (JSONException e3) {
			} finally {
				// Shutting the connection manager down releases the client's connections on every
				// path, including errors.
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}
		
		public  PostboxQueryTask(String query) {
			this.query = query;
			this.url = MyApplication.serverUrl + "getjsonresult";
			this.progressDialog = new ProgressDialog(NewClientActivity.this);
	    }		
		
		@Override
		public void onPreExecute() {
			progressDialog.setMessage("Lütfen Bekleyiniz ...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// After cancelling, AsyncTask calls onCancelled instead of onPostExecute, so
					// no toast is shown and the callback never fires.
					PostboxQueryTask.this.cancel(true); // cancel AsyncTask
				}
			});
			progressDialog.show();
		}

		@Override
		public void onCancelled() {
		}
 
		@Override
		public void onPostExecute(JSONObject result) {
			// A null result is announced here, and the callback is still invoked with it.
			if (result == null) PrintHelper.showToast(NewClientActivity.this, "Sorgu yapılamadı !..");
			if (progressDialog.isShowing()) progressDialog.dismiss();		
			if (callback != null) callback.onResult(result); //notify activity
		}
		
		/**
		 * Reads the body line by line, adding a newline after each line, and closes the stream in
		 * every case. A read error returns whatever was read so far.
		 */
		public final String readStream(InputStream inputStream) {
			StringBuilder sb = new StringBuilder();
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			try {
				while ((line = bufReader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		}
	}
    
    /**
     * POSTs the JSON payload to the CreateCustomer API and returns the parsed reply. It returns
     * null when the payload is null, the entity is missing or any exception occurs.
     */
    public class CreateCustomerTask extends AsyncTask<String, Void, JSONObject> {
		
		public ProgressDialog progressDialog = new ProgressDialog(NewClientActivity.this);
		public ResultCallback callback;
		
		public JSONObject payload;
		public String url = "";
		
		public JSONObject doInBackground(String... arg0) {			
			if (payload != null) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpPost httpPost = new HttpPost(url);
					StringEntity se = new StringEntity( payload.toString(), "utf-8");
					httpPost.setEntity(se);
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Content-type", "application/json");
					// Gzip is requested, so the reply is unwrapped below whenever the server marks
					// it gzip-encoded; otherwise the body is read as is.
					httpPost.setHeader("Accept-Encoding", "gzip");
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream inputStream = entity.getContent();
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
					      if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					    	  inputStream = new GZIPInputStream(inputStream);
					      }
						StringBuilder sb = new StringBuilder();
						BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
						String line = null;
						try {
							while ((line = bufReader.readLine()) != null) {
								sb.append(line + "\n");
							}
						} catch (IOException e2) {
							e2.printStackTrace();
						} finally {
							try {
								inputStream.close();
							} catch (IOException e3) {
								e3.printStackTrace();
							}
						}
						String reply = sb.toString();
						inputStream.close();						
						return new JSONObject(reply);
					}
				} catch (Exception e) {
					e.printStackTrace();					
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
		
		
		/**
		 * The URL is fixed at construction from serverHost and the /api/CreateCustomer/Create
		 * path.
		 */
		public CreateCustomerTask(JSONObject payload) {
			this.payload = payload;
			StringBuilder sb = new StringBuilder().append("HTTP://").append(MyApplication.serverHost);
			sb.append("" + "/api/CreateCustomer/Create");
			this.url = sb.toString();
		}

		@Override
		public void onPreExecute() {
			progressDialog.setMessage("Lütfen Bekleyiniz ...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CreateCustomerTask.this.cancel(true); // cancel AsyncTask
				}
			});
			progressDialog.show();
		}

		/**
		 * Unlike the postbox task, no toast is shown for a null result here; the callback reports
		 * that failure instead.
		 */
		public void onPostExecute(JSONObject result ) {	

			if ( progressDialog.isShowing()) progressDialog.dismiss();		
			if (callback != null) callback.onResult(result); //notify activity
		}
		
	}
    
}
