package com.fenvivio.a54iocar.utils;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A Volley request whose reply is a JSONObject. The car cloud takes form-encoded bodies such as
 * "dev_uid=<mac>&ser_id=12", sent as application/x-www-form-urlencoded; a null form body sends
 * jsonRequest as JSON instead, or nothing for a GET. A reply that is not a JSON object reaches the
 * error listener as a ParseError.
 */
public class WusJsonObjectRequest extends JsonObjectRequest {

    private final String formBody;

    public WusJsonObjectRequest(int method, String url, String formBody, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.formBody = formBody;
    }

    @Override
    public String getBodyContentType() {
        if (formBody == null) {
            return super.getBodyContentType();
        }
        return "application/x-www-form-urlencoded; charset=" + PROTOCOL_CHARSET;
    }

    @Override
    public byte[] getBody() {
        if (formBody == null) {
            return super.getBody();
        }
        return formBody.getBytes(StandardCharsets.UTF_8);
    }
}
