/*
 * fillFromJson copies one answer row into the fields. The picture arrives through ObjectWithIcon,
 * and a failed load falls back to the default no-logo icon.
 */
package de.rallerel.novoetv.mbl.models;

import android.graphics.Bitmap;

import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search answer row: type "channel", "vod" or a program ("archive"); id is the throw target
 * "channel_<id>", "vod_<id>" or "archive_<channel>_<start s>"; program_begin_time is in seconds.
 */
public class SearchResult implements ObjectWithIcon {
    public String type = "";
    public String id = "";
    public String name = "";
    public String description = "";
    /**
     * null when the key is absent, unlike the other strings, which default to "".
     */
    public String program_name;
    public long program_begin_time;
    public int channel_id;
    public String iconUrl = "";
    public Bitmap icon;

    public void fillFromJson(JSONObject json) throws JSONException {
        type = json.getString("type");
        id = json.getString("id");
        name = json.optString("name");
        description = json.optString("description");
        program_name = json.has("program_name") ? json.getString("program_name") : null;
        // optLong gives 0 when the key is missing.
        program_begin_time = json.optLong("program_begin_time");
        channel_id = json.optInt("channel_id");
        iconUrl = json.optString("icon");
    }

    public boolean isSmallIconDownloaded() {
        return icon != null;
    }

    public void getLogoAcync(IconFragment callback) {
        // With no URL, nothing loads, icon stays null and the callback is never called.
        if (!iconUrl.equals("")) ObjectWithIcon.loadIcon(this, iconUrl, false, callback);
    }

    @Override
    public void iconReady(Bitmap bitmap, boolean big) {
        icon = bitmap != null ? bitmap : User.defaultNoLogoIcon;
    }
}
