/*
 * Performs one HTTP GET for the URL passed to execute and hands the text, together with that URL,
 * to an optional listener on the UI thread. The result string carries one of three outcomes: the
 * body for status 200, the status code as text for any other status, or whatever body was read
 * before a protocol or I/O error. In the error case the string is empty when nothing was read.
 * LevelDownloader parses the string as JSON, so the status-code and empty cases surface there as
 * parse failures.
 */
package com.zallavio.wordsinapic.friends.dataaccess;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class JsonDownloadTask extends AsyncTask<String, Object, String> {
    private String url;
    private AsyncTaskCompleteListener<String> callback;

    public JsonDownloadTask() {

    }

    public JsonDownloadTask(AsyncTaskCompleteListener<String> cb) {
        this.callback = cb;
    }

    @Override
    protected String doInBackground(String... uri) {
        url = uri[0];

        StringBuilder builder = new StringBuilder();

        HttpParams my_httpParams = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(my_httpParams, "utf-8");
        HttpClient client = new DefaultHttpClient();
        // The user agent names the device's Android release and SDK level, in the form "Android
        // <release> (SDK <level>)".
        HttpProtocolParams.setUserAgent(client.getParams(), "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");

        HttpGet httpGet = new HttpGet(uri[0]);
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // Lines are joined with their line breaks dropped, which keeps JSON intact because
                // breaks between tokens are only whitespace.
                while((line = reader.readLine()) != null)  {
                    builder.append(line);
                }
            } else {
                // Any other status is handed back as its numeric code
                return "" + statusCode;
            }
        } catch (ClientProtocolException e) {
            // Return whatever was read so far
        } catch (IOException e) {
            // Return whatever was read so far
        } finally {
            // Releases the client's connections on every path, including the early return above.
            client.getConnectionManager().shutdown();
        }

        return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        if (this.callback != null) {
            this.callback.onTaskComplete(result, url);
        }
    }
}
