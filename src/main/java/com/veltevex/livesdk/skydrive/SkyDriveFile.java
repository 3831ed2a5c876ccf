/*
 * A listing item of type "file", or of any type create doesn't know; accept calls the file
 * overload.
 */
package com.veltevex.livesdk.skydrive;

import org.json.JSONObject;

public class SkyDriveFile extends SkyDriveObject {

    public static final String TYPE = "file";

    public SkyDriveFile(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
