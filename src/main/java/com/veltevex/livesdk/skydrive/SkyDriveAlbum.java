/*
 * A listing item of type "album"; accept calls the visitor's album overload.
 */
package com.veltevex.livesdk.skydrive;

import org.json.JSONObject;

public class SkyDriveAlbum extends SkyDriveObject {

    public static final String TYPE = "album";

    public SkyDriveAlbum(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
