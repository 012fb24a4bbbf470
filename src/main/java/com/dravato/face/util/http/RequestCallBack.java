package com.dravato.face.util.http;

import org.json.JSONObject;

/**
 * Result of an MHttp request, delivered on the main thread.
 */
public interface RequestCallBack {

    /** The server answered code 0; response is the whole envelope (callers read "data"). */
    void requestSuccess(String name, JSONObject response);

    /**
     * The server answered another code (10004 = token no longer valid), or the request failed
     * (code -1). message is meant for the user.
     */
    void requestFailed(String name, String message, int code);
}
