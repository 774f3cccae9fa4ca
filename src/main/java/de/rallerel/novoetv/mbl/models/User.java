/*
 * Holds the auth key, the channel list and the current playback. reloadChannelsList sends
 * channel/list through the Volley queue and builds new Channel objects, carrying over known logos
 * and track choices. It then clears the program caches, extends the key's expiry, and refreshes
 * the categories either directly or after fillMyContentList. Lookups by id are linear scans of
 * channels. The expiry lives in a static field of Moovi, so it is shared by every User object.
 */
package de.rallerel.novoetv.mbl.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.MyJsonObjectRequest;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in account: its auth key with the expiry kept in Moovi.authkeyExpireTime (ms), its
 * channels and what it plays now.
 */
public class User {
    /**
     * Static, so one default bitmap serves every model that falls back to it.
     */
    public static Bitmap defaultNoLogoIcon;

    public boolean valid = false;
    public String clientId = "";
    public String authKey;
    public String operatorName = "";
    public String deviceUid = "";
    public boolean showStandby = false;
    public String providerLogo = "";

    public ArrayList<Channel> channels = new ArrayList<>();
    /**
     * getCurrentChannel unboxes this value, so it needs to be non-null.
     */
    public Integer currentChannelId = 0;
    public Program currentProgram;
    public Integer currentVideoId = 0;
    public Film currentVideo;

    /**
     * Each answer of the middleware that accepted the key keeps it alive for Moovi.authkeyTTL s.
     */
    public void refreshAuthkeyExpire() {
        // For example, a TTL of 3600 sets the expiry to now + 3600000 ms.
        Moovi.authkeyExpireTime = System.currentTimeMillis() + Moovi.authkeyTTL * 1000;
    }

    public boolean isAuthkeyValid() {
        // Needs both a key and an expiry still in the future; with no key the result is false
        // regardless of time.
        return authKey != null && System.currentTimeMillis() < Moovi.authkeyExpireTime;
    }

    /**
     * Returns the first channel with that id, or null when none matches.
     */
    public Channel getChannelById(int id) {
        for (Channel channel : channels) {
            if (channel.id == id) return channel;
        }
        return null;
    }

    public Channel getCurrentChannel() {
        return getChannelById(currentChannelId);
    }

    /**
     * Loads channel/list again with the current full and parental settings, refills the
     * categories and, with reloadFavorites, the favorites and paused items, then flags the lists for
     * a rebuild and runs the callback.
     */
    public void reloadChannelsList(final Context context, final Runnable callback, final boolean reloadFavorites) {
        final Moovi app = (Moovi) context.getApplicationContext();
        Map<String, String> params = new HashMap<>();
        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", authKey);
        // Only the value 1 adds "full"; any other value sends no such parameter.
        if (Moovi.showForbiddenContent == 1) {
            params.put("full", "1");
        }

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("channel/list", params), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(Moovi.TAG, "Response: " + response.toString());
                            // An error answer stops here and leaves channels and caches untouched.
                            // The callback is not run.
                            if (response.has("error_description")) {
                                // Re-login happens only for a critical error and an Activity
                                // context. Otherwise a toast is shown, even for a critical error.
                                if (Moovi.isErrorCritical(response.getInt("error")) && context instanceof Activity) {
                                    app.reLogin((Activity) context);
                                } else {
                                    Toast.makeText(context, response.getString("error_description"), Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            ArrayList<Channel> newChannels = new ArrayList<>();
                            JSONArray jChannels = response.getJSONArray("channels");
                            for (int i = 0; i < jChannels.length(); i++) {
                                JSONObject jChannel = jChannels.getJSONObject(i);
                                // With parental control on, channels rated 18 or higher are
                                // skipped entirely, so no category will contain them.
                                if (app.hasParentalControl() && jChannel.optInt("parent_control") >= 18) continue;
                                Channel channel = new Channel();
                                // Icon size and cache dir are set before fillFromJson, because
                                // that call reads the cache and may start the logo load.
                                channel.setIconSize(
                                        context.getResources().getDimensionPixelSize(R.dimen.channel_logo_width),
                                        context.getResources().getDimensionPixelSize(R.dimen.channel_logo_height));
                                if (Moovi.useArchiveIcons) channel.iconCacheDir = context.getCacheDir().toString();
                                channel.fillFromJson(jChannel);
                                // This still searches the old list, since channels is replaced
                                // only after the loop. An old logo fills in only when the cache
                                // gave none.
                                Channel old = getChannelById(channel.id);
                                if (old != null && channel.icon == null) channel.icon = old.icon;
                                channel.selectedTrack = app.getChannelTrackFromCache(channel.id);
                                newChannels.add(channel);
                            }
                            // The list is replaced as a whole, so code holding the old list still
                            // sees the old Channel objects.
                            channels = newChannels;
                            // Both program caches are emptied on every successful reload.
                            app.channelProgramsCache.clear();
                            app.dayProgramsCache.clear();
                            refreshAuthkeyExpire();
                            // done refills every category, flags both lists for a rebuild and runs
                            // the callback. With reloadFavorites it is handed to
                            // fillMyContentList; otherwise it runs at once.
                            final Runnable done = new Runnable() {
                                @Override
                                public void run() {
                                    for (Category category : app.categories) {
                                        // The favorites category is rebuilt from favoritesArray;
                                        // every other category filters the new channels by
                                        // categoryId.
                                        if (category.id == Category.FAVORITE_CATEGORY_ID) {
                                            category.fillWithFavorites(app);
                                        } else {
                                            category.syncCategoryChannels(channels);
                                        }
                                    }
                                    app.rebuildCategoryList = true;
                                    app.rebuildFavoritesList = true;
                                    // the channel list on screen shows the change at once
                                    if (context instanceof ChannelsActivity) ((ChannelsActivity) context).rebuildLists();
                                    if (callback != null) callback.run();
                                }
                            };
                            if (reloadFavorites) {
                                // The first call passes true, and its first runnable starts a
                                // second call with false. done is the second runnable of the first
                                // call and both runnables of the second call.
                                app.fillMyContentList(new Runnable() {
                                    @Override
                                    public void run() {
                                        app.fillMyContentList(done, done, false);
                                    }
                                }, done, true);
                            } else {
                                done.run();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any exception from showing the toast is swallowed. No callback runs on a network
                // error.
                try {
                    Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }
        });
        // MyJsonObjectRequest tags the request, so Moovi.clearVolleyQueue can cancel it. A
        // cancelled request delivers neither listener.
        app.getVolleyQueue().add(request);
    }
}
