/*
 * A ParamsRequest whose reply text is parsed as a JSON object. Other text makes JSONObject throw,
 * and ParamsRequest turns that into a ParseError for the error listener.
 */
package com.ixmetec.http;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

public class JsonObjectRequest extends ParamsRequest<JSONObject> {

    public JsonObjectRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, headers, listener, errorListener);
    }

    @Override
    protected JSONObject parse(String text) throws Exception {
        return new JSONObject(text);
    }
}
