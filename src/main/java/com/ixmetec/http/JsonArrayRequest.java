/*
 * A ParamsRequest whose reply text is parsed as a JSON array. Text that is not an array makes
 * JSONArray throw, and ParamsRequest turns that into a ParseError for the error listener.
 */
package com.ixmetec.http;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONArray;

public class JsonArrayRequest extends ParamsRequest<JSONArray> {

    public JsonArrayRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, params, headers, listener, errorListener);
    }

    @Override
    protected JSONArray parse(String text) throws Exception {
        return new JSONArray(text);
    }
}
