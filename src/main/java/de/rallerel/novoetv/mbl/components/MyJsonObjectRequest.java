/*
 * Passes every argument to JsonObjectRequest unchanged and only adds the tag. Apart from that tag
 * it behaves exactly like a plain Volley JSON request.
 */
package de.rallerel.novoetv.mbl.components;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A Volley JSON request tagged Moovi.VOLLEY_TAG, so that Moovi.clearVolleyQueue cancels it.
 */
public class MyJsonObjectRequest extends JsonObjectRequest {

    public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        setTag(Moovi.VOLLEY_TAG);
    }
}
