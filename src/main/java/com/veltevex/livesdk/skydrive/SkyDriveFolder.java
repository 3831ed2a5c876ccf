/*
 * A listing item of type "folder"; accept calls the visitor's folder overload.
 */
package com.veltevex.livesdk.skydrive;

import org.json.JSONObject;

public class SkyDriveFolder extends SkyDriveObject {

    public static final String TYPE = "folder";

    public SkyDriveFolder(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
