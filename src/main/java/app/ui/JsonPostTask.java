/*
 * Background task that POSTs a JSON object to a URL and parses the reply as a JSON object. The
 * body is sent as UTF-8 with JSON content headers, and gzip is requested. A gzip-encoded reply is
 * unwrapped before reading. The result is null when the reply has no body or when sending, reading
 * or parsing throws.
 */
package app.ui;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class JsonPostTask extends AsyncTask<String, Integer, JSONObject> {
    public String url;
    public JSONObject jsonData;

    public JsonPostTask(String url, JSONObject jsonData, int msgDurationMillis){
        this.url = url;
        this.jsonData = jsonData;
    }

    @Override
    public JSONObject doInBackground(String... args){
        JSONObject json = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(this.url);
            StringEntity se = new StringEntity(jsonData.toString(), "utf-8"); 
            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            post.setHeader("Accept-Encoding", "gzip");
            HttpResponse httpResponse = httpClient.execute(post);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                // The stream is unwrapped only when the server declares gzip; a plain reply is
                // read as it is.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    instream = new GZIPInputStream(instream);
                }
                String result= readAll(instream);
                instream.close();
                // A reply that is not a JSON object makes this throw, and the catch then returns
                // null.
                json = new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs on both success and failure and shuts down the client's connection
            // manager.
            httpClient.getConnectionManager().shutdown();
        }
        return json;
    }

    /**
     * Reads the stream line by line with the default charset and appends a newline after each
     * line, so non-empty text ends with a newline. The stream is closed in every case. A read
     * error keeps the lines read so far.
     */
    public final String readAll(InputStream instream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
          while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
          }
        }
        catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
        	  instream.close();
          } catch (IOException e){
        	  e.printStackTrace();
          }          
        }
        return sb.toString();
    }
}
