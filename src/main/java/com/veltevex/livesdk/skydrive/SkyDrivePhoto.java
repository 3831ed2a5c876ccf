/*
 * A listing item of type "photo"; accept calls the visitor's photo overload.
 */
package com.veltevex.livesdk.skydrive;

import org.json.JSONObject;

public class SkyDrivePhoto extends SkyDriveObject {

    public static final String TYPE = "photo";

    public SkyDrivePhoto(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
