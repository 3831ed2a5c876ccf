// Part of the Live SDK stand-in (see LiveConnectClient).
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {

    JSONObject result;

    public JSONObject getResult() {
        return result;
    }
}
