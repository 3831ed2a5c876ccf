/*
 * A listing item of type "audio"; accept calls the visitor's audio overload.
 */
package com.veltevex.livesdk.skydrive;

import org.json.JSONObject;

public class SkyDriveAudio extends SkyDriveObject {

    public static final String TYPE = "audio";

    public SkyDriveAudio(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
