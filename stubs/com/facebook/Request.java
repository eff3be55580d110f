// Stand-in for the Facebook SDK 3.x class com.facebook.Request: no network. The Graph answer for a path
// is that path's entry in the JSON settings file stubs/com/facebook/graph.json (or the file named by the
// system property "facebook.graph"), read afresh at every request.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** Answers and runs the callback on the calling thread. */
    public static Response executeAndWait(Request request) {
        Response response = request.answer();
        if (request.callback != null) {
            request.callback.onCompleted(response);
        }
        return response;
    }

    /** Answers on a worker thread; the callbacks run on the UI thread. */
    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    Response answer() {
        if (session == null || !session.isOpened()) {
            return new Response(null, "no open session");
        }
        try {
            String file = System.getProperty("facebook.graph", "stubs/com/facebook/graph.json");
            JSONObject answers = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            JSONObject answer = answers.optJSONObject(graphPath);
            return new Response(answer, answer == null ? "unknown path " + graphPath : null);
        } catch (Exception e) {
            return new Response(null, e.toString());
        }
    }
}
