/*
 * Background task that sends one HTTP request built from a URL, a method string and form
 * parameters, and parses a 200 response body as a JSON object. doInBackground chooses POST with a
 * URL-encoded form body or GET with the parameters appended as a query string, executes it on a
 * fresh client, and hands the entity stream to readStream, which collects the text line by line.
 * The parsed object is stored in the public result field and also returned; it stays null when the
 * status isn't 200, the body is missing, or any request, I/O or JSON step throws.
 */
package app.ui;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<String, Void, JSONObject> {
	
	public List<NameValuePair> parameters = new ArrayList<>();
	
	public String url = null;
	public String method = null;
	public JSONObject result = null;
	
	public HttpRequestTask(String url, String method, List<NameValuePair> parameters) {
		this.url = url;
		this.parameters = parameters;
		this.method = method;
	}
	
	@Override
	public JSONObject doInBackground(String... param) {
		HttpParams httpParameters = new BasicHttpParams();
		
		// Connection attempts give up after 3000 ms, and waits for data give up after 5000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		
		HttpClient client = new DefaultHttpClient(httpParameters);
		
		HttpGet httpGet = null;
		HttpPost httpPost = null;
		
		// Requires a non-null method; a value other than POST or GET builds no request.
		if (method.equals("POST")) {
			httpPost = new HttpPost(url);
			
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(parameters));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if ("GET".equals(method)) {
			String query = URLEncodedUtils.format(parameters, "utf-8");
			// Example: a url u with parameters a=1 and b=2 becomes u?a=1&b=2.
			url += "?" + query;
			httpGet = new HttpGet(url);
		}
		
		try {
			HttpResponse response = client.execute(method.equals("POST") ? httpPost : httpGet);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					result = new JSONObject(readStream(httpEntity.getContent()));
				}
			}
		} catch (ClientProtocolException e) {
			e.getMessage();
		} catch (IOException e) {
			e.getMessage();
		} catch (JSONException e) {
			e.getMessage();
		} catch (OutOfMemoryError e) {
			e.getMessage();
		} finally {
			// The connection manager is shut down on success and failure alike, so each task uses
			// its client once.
			client.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	public final String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuilder data = new StringBuilder();
		
		try {
			reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String line = "";
		
		if (reader != null) {
			try {
				// Each line is re-terminated with a newline, so a non-empty body always comes back
				// ending in one.
				while ((line = reader.readLine()) != null) {
					data.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data.toString();
	}
}
