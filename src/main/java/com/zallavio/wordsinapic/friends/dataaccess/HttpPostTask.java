/*
 * Sends one form-encoded POST built from a PostURL and hands the response body, with the target
 * URL, to an optional listener on the UI thread. Only the first PostURL given to execute is used.
 * Errors are not signalled separately: the exception's message takes the place of the body.
 */
package com.zallavio.wordsinapic.friends.dataaccess;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpPostTask extends AsyncTask<PostURL, Integer, String> {
    /**
     * Set in doInBackground so that onPostExecute can report which URL the result belongs to.
     */
    private String url;
    private AsyncTaskCompleteListener<String> callback;

    public HttpPostTask() {

    }

    public HttpPostTask(AsyncTaskCompleteListener<String> cb) {
        this.callback = cb;
    }

    @Override
    protected String doInBackground(PostURL... params) {

        DefaultHttpClient client = null;

        try {
            url = params[0].Url;
            client = new DefaultHttpClient();

            ResponseHandler<String> res = new BasicResponseHandler();

            HttpPost postMethod = new HttpPost(params[0].Url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (NameValuePair param: params[0].Params) {
                nameValuePairs.add(new BasicNameValuePair(param.getName(), param.getValue()));
            }

            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // BasicResponseHandler returns the body as a string and throws for a status of 300 or
            // more. That exception lands in the ClientProtocolException branch below, so the
            // listener gets its message.
            return client.execute(postMethod, res);
        } catch (ClientProtocolException e) {
            return e.getMessage();
        } catch (IOException e) {
            return e.getMessage();
        } finally {
            // Runs whether the post succeeded or threw, so the client's connections are released
            // either way.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (this.callback != null) {
            this.callback.onTaskComplete(result, url);
        }
    }
}
