/*
 * Keeps a single Volley queue for the process, created by the first getInstance call and shared by
 * every caller after it; synchronized keeps two threads from each creating one.
 */
package com.ixmetec.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one request queue of the app.
 */
public class RequestProcess {

    private static RequestProcess instance;
    private final RequestQueue requestQueue;

    private RequestProcess(Context context) {
        // The application context keeps the queue from holding on to the Activity passed in.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestProcess getInstance(Context context) {
        if (instance == null) {
            instance = new RequestProcess(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
