/*
 * fillFromJson parses a channel row, tries the cached PNG, and starts a shared ObjectWithIcon load
 * only when no cached logo decoded. iconReady receives the downloaded bitmap, scales it to the
 * size from setIconSize and writes the cache. setIconSize and iconCacheDir have to be set before
 * fillFromJson, because the cache read and the logo load both start inside it.
 */
package de.rallerel.novoetv.mbl.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel of channel/list with the program on air when the list was loaded (times in the answer
 * are epoch seconds). The logo is scaled to the icon size and kept in iconCacheDir when it is set.
 */
public class Channel implements ObjectWithIcon {
    public int id;
    public String name = "";
    public int categoryId;
    public int parentControl = 0;
    public boolean locked = false;
    public boolean hasRecord = false;
    public String program_name = "";
    public Date program_begin_time;
    public Date program_end_time;
    public int selectedTrack = 0;

    public String iconUrl = "";
    public String iconCacheDir = null;
    public Bitmap icon;
    /**
     * Both stay 0 until setIconSize is called, and then a loaded logo keeps its own size.
     */
    int iconWidth, iconHeight;

    public void setIconSize(int width, int height) {
        iconWidth = width;
        iconHeight = height;
    }

    public void fillFromJson(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        categoryId = json.optInt("category_id");
        parentControl = json.optInt("parent_control");
        locked = json.optBoolean("locked");
        hasRecord = json.optBoolean("has_record");
        program_name = json.optString("program_name");
        // Seconds times 1000 gives milliseconds, for example 90 becomes 90000. A missing key
        // yields 0, which is the epoch origin.
        program_begin_time = new Date(json.optLong("program_begin_time") * 1000);
        program_end_time = new Date(json.optLong("program_end_time") * 1000);
        iconUrl = json.optString("icon");
        // A file that fails to decode leaves icon as it was, and the network load below then fills
        // it.
        if (iconCacheDir != null && cacheFile().exists()) {
            Bitmap cached = BitmapFactory.decodeFile(cacheFile().getPath());
            if (cached != null) icon = cached;
        }
        // логотипы нужны всем экранам (поиск берёт их готовыми), грузим сразу
        if (icon == null && !iconUrl.equals("")) ObjectWithIcon.loadIcon(this, iconUrl, false, null);
    }

    public boolean isSmallIconDownloaded() {
        return icon != null;
    }

    /**
     * With no URL, the default icon is set and the callback fires synchronously, before this
     * method returns.
     */
    public void getLogoAcync(IconFragment callback) {
        if (iconUrl.equals("")) {
            iconReady(null, false);
            if (callback != null) callback.iconLoaded(this, false);
        } else {
            ObjectWithIcon.loadIcon(this, iconUrl, false, callback);
        }
    }

    @Override
    public void iconReady(Bitmap bitmap, boolean big) {
        // A failed load writes no cache file, so the next fillFromJson tries the network again.
        if (bitmap == null) {
            icon = User.defaultNoLogoIcon;
            return;
        }
        // With no size set, for example iconWidth 0, the bitmap is kept as downloaded.
        icon = (iconWidth > 0 && iconHeight > 0) ? Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, true) : bitmap;
        if (iconCacheDir != null) {
            try (FileOutputStream out = new FileOutputStream(cacheFile())) {
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private File cacheFile() {
        // The file name depends only on the channel id, so every reload of the same channel reuses
        // one file.
        return new File(iconCacheDir, "channel_logo_" + id + ".png");
    }
}
