package com.veltevex.livesdk.skydrive;

import org.json.JSONObject;

/**
 * An item of a SkyDrive folder listing, made from its JSON (id, name, type). Each type has its own
 * subclass, which a Visitor tells apart.
 */
public abstract class SkyDriveObject {

    public interface Visitor {
        void visit(SkyDriveAlbum album);

        void visit(SkyDriveAudio audio);

        void visit(SkyDrivePhoto photo);

        void visit(SkyDriveFolder folder);

        void visit(SkyDriveVideo video);

        void visit(SkyDriveFile file);
    }

    private final JSONObject mObject;

    protected SkyDriveObject(JSONObject object) {
        mObject = object;
    }

    /** A type the app does not know is treated as a plain file. */
    public static SkyDriveObject create(JSONObject object) {
        String type = object.optString("type");
        if (SkyDriveFolder.TYPE.equals(type)) {
            return new SkyDriveFolder(object);
        } else if (SkyDriveAlbum.TYPE.equals(type)) {
            return new SkyDriveAlbum(object);
        } else if (SkyDrivePhoto.TYPE.equals(type)) {
            return new SkyDrivePhoto(object);
        } else if (SkyDriveAudio.TYPE.equals(type)) {
            return new SkyDriveAudio(object);
        } else if (SkyDriveVideo.TYPE.equals(type)) {
            return new SkyDriveVideo(object);
        }
        return new SkyDriveFile(object);
    }

    public abstract void accept(Visitor visitor);

    public String getId() {
        return mObject.optString("id");
    }

    public String getName() {
        return mObject.optString("name");
    }

    public String getType() {
        return mObject.optString("type");
    }
}
