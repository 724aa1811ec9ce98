/*
 * A ParamsRequest that hands the reply text to the listener unchanged, after ParamsRequest has
 * decoded it with the response charset, or UTF-8 when none is given.
 */
package com.ixmetec.http;

import com.android.volley.Response;

import java.util.Map;

public class StringRequest extends ParamsRequest<String> {

    public StringRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, params, headers, listener, errorListener);
    }

    @Override
    protected String parse(String text) throws Exception {
        return text;
    }
}
