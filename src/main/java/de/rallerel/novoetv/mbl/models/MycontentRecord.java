/*
 * A TV item borrows its channel's logo. A logo already on the channel is used synchronously;
 * otherwise the channel's URL is loaded and the result is also handed back to the channel. A film
 * item loads its own iconUrl.
 */
package de.rallerel.novoetv.mbl.models;

import android.graphics.Bitmap;

import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;

import java.util.Date;

/**
 * A watch list item: a paused program or film (playTime in seconds) or a favorite channel or film.
 * A film shows its poster, a TV item its channel's logo.
 */
public class MycontentRecord implements ObjectWithIcon {
    public boolean isVod;
    public boolean isFavorite;
    public Channel channel;
    public int filmId;
    public Date timeStart;
    public Date timeEnd;
    public String name = "";
    public String description = "";
    public String fullDescription = "";
    public int playTime;
    public Bitmap icon;
    public String iconUrl = "";

    public boolean isSmallIconDownloaded() {
        return icon != null;
    }

    public void getLogoAcync(IconFragment callback) {
        // Uses the channel's ready logo with no network request, and the callback runs
        // synchronously.
        if (!isVod && channel != null && channel.isSmallIconDownloaded()) {
            iconReady(channel.icon, false);
            if (callback != null) callback.iconLoaded(this, false);
        } else {
            String url = isVod ? iconUrl : (channel == null ? "" : channel.iconUrl);
            // With an empty URL, the default icon is set and the callback is never called.
            if (!url.equals("")) ObjectWithIcon.loadIcon(this, url, false, callback);
            else icon = User.defaultNoLogoIcon;
        }
    }

    @Override
    public void iconReady(Bitmap bitmap, boolean big) {
        // The channel receives the bitmap only if it still has no logo. Channel.iconReady then
        // scales the bitmap and may cache it.
        if (!isVod && channel != null && bitmap != null && channel.icon == null) channel.iconReady(bitmap, false);
        // A TV item takes the channel's possibly scaled logo; otherwise the raw bitmap is used, or
        // the default when the load failed.
        icon = (!isVod && channel != null && channel.icon != null) ? channel.icon : (bitmap != null ? bitmap : User.defaultNoLogoIcon);
    }
}
