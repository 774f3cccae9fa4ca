/*
 * Filled from either a program/fullinfo or program/list object or a program/listall row. isPast
 * and isOnAir compare the stored times with the clock. Only the big picture is ever loaded, and
 * iconReady ignores small results.
 */
package de.rallerel.novoetv.mbl.models;

import android.graphics.Bitmap;

import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A program of a channel's guide. Times come from the middleware in epoch seconds.
 */
public class Program implements ObjectWithIcon {
    public Channel channel;
    public Date timeStart;
    public Date timeEnd;
    public String name = "";
    public String description = "";
    public String fullDescription = "";
    public boolean hasRecord = false;
    public String iconUrl = "";
    public String iconBigUrl = "";
    public Bitmap iconBig;

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * An object of program/fullinfo or program/list.
     */
    public void fillFromJson(JSONObject json) throws JSONException {
        // A missing key leaves the previous value. On a new object the time stays null, which
        // makes isPast and isOnAir return false.
        if (json.has("time_start")) timeStart = new Date(json.getLong("time_start") * 1000);
        if (json.has("time_end")) timeEnd = new Date(json.getLong("time_end") * 1000);
        name = json.optString("name");
        description = json.optString("description");
        // When full_description is absent, it falls back to the description read just above.
        fullDescription = json.optString("full_description", description);
        hasRecord = json.optBoolean("has_record");
        iconUrl = json.optString("icon");
        iconBigUrl = json.optString("icon_big");
    }

    /**
     * A row of program/listall: time_start, time_end, name, description, icon, icon_big.
     */
    public void fillFromArray(JSONArray row) throws JSONException {
        // Columns 0 to 2 are required and throw JSONException when missing; columns 3 to 5 give ""
        // when absent.
        timeStart = new Date(row.getLong(0) * 1000);
        timeEnd = new Date(row.getLong(1) * 1000);
        name = row.getString(2);
        description = row.optString(3);
        fullDescription = description;
        iconUrl = row.optString(4);
        iconBigUrl = row.optString(5);
    }

    public boolean isPast() {
        // A program whose end equals the current time already counts as past.
        return timeEnd != null && timeEnd.getTime() <= System.currentTimeMillis();
    }

    public boolean isOnAir() {
        long now = System.currentTimeMillis();
        // The interval is half-open. With start 1000 and end 2000, it is on air from 1000 to 1999
        // and past at 2000.
        return timeStart != null && timeEnd != null && timeStart.getTime() <= now && now < timeEnd.getTime();
    }

    public boolean isBigIconDownloaded() {
        return iconBig != null;
    }

    public void getLogoBigAcync(IconFragment callback) {
        // With no big URL, nothing loads and the callback is never called.
        if (!iconBigUrl.equals("")) ObjectWithIcon.loadIcon(this, iconBigUrl, true, callback);
    }

    @Override
    public void iconReady(Bitmap bitmap, boolean big) {
        // A failed big load stores null, so isBigIconDownloaded stays false.
        if (big) iconBig = bitmap;
    }
}
