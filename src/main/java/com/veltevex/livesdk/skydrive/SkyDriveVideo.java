/*
 * A listing item of type "video"; accept calls the visitor's video overload.
 */
package com.veltevex.livesdk.skydrive;

import org.json.JSONObject;

public class SkyDriveVideo extends SkyDriveObject {

    public static final String TYPE = "video";

    public SkyDriveVideo(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
