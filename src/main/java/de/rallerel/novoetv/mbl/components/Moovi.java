/*
 * Acts as the application-wide hub for a TV and video-on-demand client. It holds the logged-in
 * user, the category list and two shared record lists (paused media and favorites), and keeps
 * login, PIN, track choices and the last playback state in one SharedPreferences file. Record
 * methods change the local list first, then call the matching add, get or delete endpoint, and
 * rebuildFavoriteArrays mirrors favorites into string id arrays and the favorite category. Three
 * CountDownTimers, started through setIntervalTimers with a live context, fetch settings, renew
 * the auth key and poll for channel changes. Accelerometer and magnetometer readings drive an
 * orientation check that releases orientationLocked. Each request built here goes through one
 * lazily created Volley queue, with URLs from buildUrl.
 */
package de.rallerel.novoetv.mbl.components;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.models.Category;
import de.rallerel.novoetv.mbl.models.MycontentRecord;
import de.rallerel.novoetv.mbl.models.Program;
import de.rallerel.novoetv.mbl.models.User;
import de.rallerel.novoetv.mbl.tv.LoginActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate registers this instance as its own listener for two sensors, so the application object
 * also receives every sensor event.
 */
public class Moovi extends Application  implements SensorEventListener {

    public static final int DEFAULT_VALID_TIME = 600;
    /**
     * Name of the private SharedPreferences file opened in onCreate; every cache key below lives
     * in that one file.
     */
    public static final String mooviCache = "de.rallerel.novoetv.mbl.tv.cache.";
    public static final String mooviLoginCache = "login";
    public static final String mooviPasswordCache = "passwd";
    public static final String mooviParentalPin = "parentalPin";
    public static final int channelReloadTimeout = 3000;
    public static final String mooviShowLockedContent = "showLockedContent";
    public static final String mooviLastTimeshift = "lastTimeshiftPlaytime";
    public static final String mooviVideoAspect = "videoAspect";
    public static final String mooviFilmFavorites = "mooviFilmFavorites";
    public static final String mooviFavorites = "mooviFavorites";

    /**
     * Key templates in which {ID} is replaced by the numeric id, so channel 42 gives
     * mooviChannel42Track. Ids never stored read back as track 0.
     */
    public static final String mooviFilmTrack = "mooviFilm{ID}Track";
    public static final String mooviChannelTrack = "mooviChannel{ID}Track";

    /**
     * Keys of the last-playback snapshot written by storeLastStateInCache and read by the
     * startFrom* predicates.
     */
    public static final String mooviStateObjectId = "mooviStateObjectId";
    public static final String mooviStatePaused = "mooviStatePaused";
    public static final String mooviContentType = "mooviContentType";
    public static final String mooviProgramStartTime = "mooviProgramStartTime";
    public static final String mooviPlayTime = "mooviPlayTime";

    /**
     * clearVolleyQueue cancels by this tag, so only requests carrying it are cancelled.
     */
    public static final String VOLLEY_TAG = "VolleyTag";

    public static final String apiKey = "YOUR_API_KEY";
    /**
     * These base URLs are not final: settingsGet replaces them from the server's CLIENT_SETTINGS,
     * and every URL built afterwards by getApiUrl, getCinemaUrl or getSearchUrl uses the new
     * value.
     */
    public static String apiHost = "https://api.mediaservice.example:8502/tvmiddleware/api/";
    public static String cinemaHost = "https://api.mediaservice.example:8502/api/v1.0/";
    public static String searchHost = "https://api.mediaservice.example:8502/tvmiddleware/api/";

    /**
     * Content types stored under mooviContentType; a stored 0 means no saved state.
     */
    public static final int TYPE_TV = 1;
    public static final int TYPE_VOD = 2;

    /**
     * Static copies of the credentials, loaded from the cache in onCreate; mooviLogin is sent as
     * client_id in every request built here.
     */
    public static String mooviLogin = "";
    public static String mooviPassword = "";

    public static boolean needToReloadWatchList = false;
    public static boolean needToResetOrientation = false;
    public static boolean blockLockedSettings = false;
    public static boolean blockMegogoMenu = false;

    public static boolean useWideScreen = false;
    int videoAspect;

    public static long authkeyTTL = 13 * 60;
    public static long authkeyExpireTime = 0;

    public static boolean lastPinOk = false;

    /**
     * While true, onSensorChanged watches the pitch; once it moves far enough the flag is cleared
     * and needToResetOrientation is raised.
     */
    public static boolean orientationLocked = false;

    public static boolean useArchiveIcons = true;

    public static double minTabletDiagonal = 6.5;

    /**
     * Shared by all screens. fillMyContentList rebuilds these lists from the server, and the add
     * and delete methods change them before the server answers.
     */
    public static ArrayList<MycontentRecord> timeshiftRecords = new ArrayList<>();
    public static ArrayList<MycontentRecord> favoritesRecords = new ArrayList<>();

    User mUser;

    public String parentalPin;

    public static int showForbiddenContent = 2; /* 1 - show banned, 2 - dont show banned */
    public static final String TAG = "MOOVI";

    public SharedPreferences sharedCache;

    /**
     * Favorite ids are kept as strings so isChannelInFavorites and isFilmInFavorites can use
     * contains; both arrays are regenerated from favoritesRecords.
     */
    public ArrayList<String> favoritesArray = new ArrayList<>();
    public ArrayList<String> filmFavoritesArray = new ArrayList<>();

    public ArrayList<Category> categories = new ArrayList<>();

    public Map<String, ArrayList<Program>> dayProgramsCache = new HashMap<>();
    public Map<String, ArrayList<Program>> channelProgramsCache = new HashMap<>();

    long lastTimeshiftPlayTime;

    SensorManager sensorManager;

    public static String appVersion = null;


    /**
     * Periods in seconds; the timers multiply them by 1000. settingsGet may overwrite them, but a
     * running timer keeps the period it captured when it was started.
     */
    public static int messageCheckInterval = 1800;
    public static int authkeyRenewInterval = 300;
    public static int getSettingsInterval = 900;
    public static int channelChangesInterval = 600;

    /**
     * Null until first started. The stop methods cancel a timer but leave the field set.
     */
    CountDownTimer settingsGetTimer;
    CountDownTimer channelChangesTimer;
    CountDownTimer authkeyRenewTimer;

    /**
     * Context the periodic tasks use for requests and toasts; while it is null, every timer tick
     * does nothing.
     */
    Context timerContext;

    /**
     * Keeps the latest reading per sensor type so that an event from one sensor can be combined
     * with the last reading of the other. clone gives a private copy of the values.
     */
    private void loadNewSensorData(android.hardware.SensorEvent event) {
        final int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            accelData = event.values.clone();
        }

        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetData = event.values.clone();
        }
    }

    /**
     * Pitch in whole degrees captured at the first locked reading. 1000 marks "not captured yet";
     * it lies outside the -90 to 90 range getOrientation gives for pitch.
     */
    private long mFirstDegree=1000;

    /**
     * Scratch buffers reused on every event. getOrientation writes azimuth, pitch and roll into
     * the first three slots of orientationAngles.
     */
    private float[] rotationMatrix = new float[9];
    private float[] accelData = new float[9];
    private float[] magnetData = new float[9];

    private float[] orientationAngles = new float[9];
    private float[] remappedRotationMatrix = new float[9];


    /**
     * Runs for both registered sensors. Only while orientationLocked is set does it compute an
     * orientation, from whichever accelerometer and magnetometer readings were stored last.
     */
    @Override
    public void onSensorChanged(android.hardware.SensorEvent event) {
        loadNewSensorData(event);

        if (orientationLocked) {
            SensorManager.getRotationMatrix(rotationMatrix, null, accelData, magnetData);
            // Remapping AXIS_X to X and AXIS_Y to Y keeps the default axes, so the pitch read
            // below is in the device's natural frame.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedRotationMatrix);
            SensorManager.getOrientation(remappedRotationMatrix, orientationAngles);

            // remember the pitch when locking, release the lock once it changes by more than 40 degrees
            if (mFirstDegree == 1000) {
                // Example: locked at 12 degrees, the lock is released once a reading rounds to 53
                // or above, or to -29 or below.
                mFirstDegree = Math.round(Math.toDegrees(orientationAngles[1]));
            } else {
                if (Math.abs(mFirstDegree - Math.round(Math.toDegrees(orientationAngles[1]))) > 40) {
                    needToResetOrientation = true;
                    orientationLocked = false;
                    // Resetting the marker lets the next lock capture a fresh starting pitch.
                    mFirstDegree = 1000;
                    Log.d(TAG, "Config Reset lock");
                }
            }
        }
    }

    /**
     * Raised by rebuildFavoriteArrays. Within this class they are only ever set to true.
     */
    public boolean rebuildFavoritesList = false;
    public boolean rebuildCategoryList = false;

    /**
     * Accuracy changes are only logged.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "Config onSensorChanged");
    }

    /**
     * Builds a paused or favorite record from the user's current channel and program and passes it
     * to addMyContentRecordToApi. It does nothing without a user or a current program. Favorites
     * store play time 0 whatever playTime is passed.
     */
    public void addMyContentTvRecord(Context context, int playTime, boolean isFavorite) {
        if (mUser != null && mUser.currentProgram != null) {
            MycontentRecord record = new MycontentRecord();

            record.isVod = false;
            record.isFavorite = isFavorite;
            record.channel = mUser.getChannelById(mUser.currentChannelId);
            record.timeStart = mUser.currentProgram.timeStart;
            record.timeEnd = mUser.currentProgram.timeEnd;
            record.name = mUser.currentProgram.name;
            record.description = mUser.currentProgram.description;
            record.fullDescription = mUser.currentProgram.fullDescription;
            record.playTime = isFavorite ? 0 : playTime;

            addMyContentRecordToApi(context, record, isFavorite);

            // The toast is shown before the server replies, so it reports the local save, not the
            // server's result.
            Toast.makeText(context, context.getString(isFavorite ? R.string.favorite_saved : R.string.record_saved), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Film counterpart of addMyContentTvRecord: the record is keyed by the current video's id and
     * needs mUser.currentVideo.
     */
    public void addMyContentFilmRecord(Context context, int playTime, boolean isFavorite) {
        if (mUser != null && mUser.currentVideo != null) {
            MycontentRecord record = new MycontentRecord();

            record.isVod = true;
            record.isFavorite = isFavorite;
            record.filmId = mUser.currentVideo.id;
            record.name = mUser.currentVideo.title;
            record.description = mUser.currentVideo.description;
            record.playTime = isFavorite ? 0 : playTime;
            record.icon = mUser.currentVideo.icon;

            addMyContentRecordToApi(context, record, isFavorite);

            Toast.makeText(context, isFavorite ? R.string.favorite_saved : R.string.record_saved, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces favoritesRecords or timeshiftRecords with the server's list. The list is cleared
     * only when a response without error_description arrives, so a failed request keeps the old
     * entries. callback runs after a full parse. errorCallback runs on an API error or a network
     * failure. A JSONException runs neither.
     */
    public void fillMyContentList(final Runnable callback, final Runnable errorCallback, final boolean isFavorite) {
        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("client_id", Moovi.mooviLogin);
        // getCurrentUser never returns null, so this works even without a stored user; the fresh
        // User's authKey is sent then.
        requestParameters.put("authkey", getCurrentUser().authKey);

        if (Moovi.showForbiddenContent == 1) {
            requestParameters.put("full", "1");
        }

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, getApiUrl((isFavorite ? "favorites" : "paused_media") + "/get", requestParameters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(Moovi.TAG, "Response: " + response.toString());

                            if (!response.has("error_description")) {

                                if (isFavorite) {
                                    Moovi.favoritesRecords.clear();
                                } else {
                                    Moovi.timeshiftRecords.clear();
                                }

                                // A missing data array throws after the list was already cleared,
                                // leaving it empty with no callback run.
                                JSONArray jArray = response.getJSONArray("data");
                                for (int i = 0; i < jArray.length(); i++) {

                                    JSONObject jobject = jArray.getJSONObject(i);

                                    MycontentRecord record = new MycontentRecord();
                                    record.isFavorite = isFavorite;

                                    if (isFavorite) {
                                        // fav_type "film" marks a film favorite; any other value
                                        // is treated as a channel favorite.
                                        record.isVod = jobject.getString("fav_type").equals("film");

                                        if (record.isVod) {
                                            record.name = jobject.getString("name");
                                            record.filmId = jobject.getInt("film_id");
                                            record.description = jobject.getString("info");
                                            record.iconUrl = jobject.getString("icon");
                                        } else {
                                            record.channel = getCurrentUser().getChannelById(jobject.getInt("channel_id"));
                                            // Channels missing from the user's channel list are
                                            // skipped. As a result every non-VOD record kept has a
                                            // non-null channel, which getRecordTimeshift and
                                            // rebuildFavoriteArrays dereference.
                                            if (record.channel == null) continue;

                                            // Channel favorites carry no times of their own. They
                                            // copy the channel's current program fields, so they
                                            // show the program airing when the list was loaded.
                                            record.timeStart = record.channel.program_begin_time;
                                            record.timeEnd = record.channel.program_end_time;
                                            record.name = record.channel.program_name;
                                            record.description = record.channel.program_name;
                                        }

                                        Moovi.favoritesRecords.add(record);
                                    } else {
                                        record.isVod = jobject.getString("pause_type").equals("film");
                                        // Paused records take their name from the server for both
                                        // films and channels.
                                        record.name = jobject.getString("name");

                                        if (record.isVod) {
                                            record.filmId = jobject.getInt("film_id");
                                            record.description = jobject.getString("info");
                                            record.playTime = jobject.getInt("pause_time");
                                            record.iconUrl = jobject.getString("icon");
                                        } else {
                                            record.channel = getCurrentUser().getChannelById(jobject.getInt("channel_id"));
                                            if (record.channel == null) continue;

                                            // Server times are Unix seconds, multiplied by 1000
                                            // for Date. For time_end the 1000L keeps the product
                                            // in long: 1,700,000,000 s becomes 1,700,000,000,000
                                            // ms, far beyond int range.
                                            record.timeStart = new Date(jobject.getLong("time_start") * 1000);
                                            record.timeEnd = new Date(jobject.getInt("time_end") * 1000L);
                                            record.name = jobject.getString("name");
                                            record.playTime = (int) jobject.getLong("pause_time");
                                        }


                                        Moovi.timeshiftRecords.add(record);
                                    }
                                }

                                // Only the favorites list feeds the id arrays and the favorite
                                // category, so paused-media loads skip the rebuild.
                                if (isFavorite) rebuildFavoriteArrays();

                                if (callback != null) callback.run();

                                // As in the other success handlers here, a valid user's auth key
                                // expiry is refreshed after the server accepted the key.
                                User user = getCurrentUser();
                                if (user != null && user.valid) user.refreshAuthkeyExpire();
                            } else {
                                if (errorCallback != null) errorCallback.run();
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any exception thrown by errorCallback is swallowed here, and the log line is
                // then skipped.
                try {
                    if (errorCallback != null) errorCallback.run();
                    Log.d(TAG, getString(R.string.connection_error));
                } catch (Exception ignored) {
                }
            }
        });

        getVolleyQueue().add(request);
    }

    /**
     * Inserts the record at the head of its local list at once, so it is in the list before the
     * server answers, then calls favorites/add or paused_media/add. On success the whole list is
     * reloaded through fillMyContentList, replacing the local entry. On failure the local entry
     * stays and a toast is shown.
     */
    public void addMyContentRecordToApi(final Context context, final MycontentRecord record, final boolean isFavorite) {
        if (isFavorite) {
            favoritesRecords.add(0, record);
        } else {
            timeshiftRecords.add(0, record);
        }

        // Rebuilt after the insert so that isChannelInFavorites and isFilmInFavorites already see
        // the new id.
        if (isFavorite) rebuildFavoriteArrays();

        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("client_id", mooviLogin);
        requestParameters.put("authkey", getCurrentUser().authKey);

        // Films always send pause_time, which callers set to 0 for favorites; channels send it
        // only for paused records. A non-VOD record needs a channel here.
        if (record.isVod) {
            requestParameters.put("film_id", Integer.toString(record.filmId));
            requestParameters.put("pause_time", Integer.toString(record.playTime));
        } else {
            requestParameters.put("channel_id", Integer.toString(record.channel.id));
            if (!isFavorite) requestParameters.put("pause_time", Integer.toString(record.playTime));
        }


        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, getApiUrl((isFavorite ? "favorites" : "paused_media") + "/add", requestParameters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Moovi.TAG, "Response: " + response.toString());

                        // Reload with no callbacks; its result lands in the shared list without
                        // notifying anyone.
                        fillMyContentList(null, null, isFavorite);

                        User user = getCurrentUser();
                        if (user != null && user.valid) user.refreshAuthkeyExpire();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                Log.d(TAG, getString(R.string.connection_error));
            }
        });

        getVolleyQueue().add(request);
    }

    /**
     * Removes the record locally first, then asks the server to delete it. The server reply is
     * only logged and does not reload the list. The local list is chosen by record.isFavorite,
     * while the endpoint and the array rebuild follow the isFavorite argument.
     */
    public void deleteMyContentRecordToApi(final Context context, final MycontentRecord record, final boolean isFavorite) {

        if (record.isFavorite) {
            // remove(Object) drops the first entry equal to record and does nothing if there is
            // none.
            favoritesRecords.remove(record);
        } else {
            timeshiftRecords.remove(record);
        }

        if (isFavorite) rebuildFavoriteArrays();

        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("client_id", mooviLogin);
        requestParameters.put("authkey", getCurrentUser().authKey);

        if (record.isVod) {
            requestParameters.put("film_id", Integer.toString(record.filmId));
        } else {
            // Channel deletions identify the entry by channel id, plus pause_time for paused
            // records.
            requestParameters.put("channel_id", Integer.toString(record.channel.id));
            if (!isFavorite) requestParameters.put("pause_time", Integer.toString(record.playTime));
        }

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, getApiUrl((isFavorite ? "favorites" : "paused_media") + "/delete", requestParameters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Moovi.TAG, "Response: " + response.toString());

                        User user = getCurrentUser();
                        if (user != null && user.valid) user.refreshAuthkeyExpire();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                    Log.d(TAG, getString(R.string.connection_error));
                } catch (Exception ignored) {
                }
            }
        });

        getVolleyQueue().add(request);
    }

    /**
     * Deletes the first film record with this id. An unknown filmId does nothing and shows no
     * toast. Only favorite deletions show a toast.
     */
    public void removeMyContentFilmRecord(Context context, int filmId, boolean isFavorite) {
        MycontentRecord record = getRecordFilm(filmId, isFavorite);

        if (record != null) {
            deleteMyContentRecordToApi(context, record, isFavorite);

            if (isFavorite) {
                Toast.makeText(context, R.string.favorite_deleted, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * For favorites the lookup compares only the channel id, so playTime has no effect. Paused
     * records must also match the program start exactly.
     */
    public void removeMyContentTvRecord(Context context, int channelId, Date playTime, boolean isFavorite) {
        MycontentRecord record = getRecordTimeshift(channelId, playTime, isFavorite);

        if (record != null) {
            deleteMyContentRecordToApi(context, record, isFavorite);

            if (isFavorite) {
                Toast.makeText(context, R.string.favorite_deleted, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Regenerates both id arrays from favoritesRecords and refills the favorite category.
     * rebuildCategoryList is raised only when that category switches between empty and non-empty,
     * because only then can getCategories gain or lose it. Going from 0 to 2 channels raises it;
     * going from 3 to 1 does not.
     */
    private void rebuildFavoriteArrays() {
        filmFavoritesArray.clear();
        favoritesArray.clear();

        for (MycontentRecord record : favoritesRecords) {
            if (record.isVod) {
                filmFavoritesArray.add(Integer.toString(record.filmId));
            } else {
                favoritesArray.add(Integer.toString(record.channel.id));
                // Raised whenever at least one channel favorite exists, not only when the set
                // changed.
                this.rebuildFavoritesList = true;
            }
        }

        for (Category category : categories) {
            if (category.id == Category.FAVORITE_CATEGORY_ID) {
                int oldSize = category.channels.size();
                category.fillWithFavorites(this);
                int newSize = category.channels.size();

                if (
                        (oldSize == 0 && newSize > 0)
                                ||
                                (oldSize > 0 && newSize == 0)
                        ) {
                    rebuildCategoryList = true;
                }
            }
        }
    }

    /**
     * Linear search returning the first match or null. In the favorites list a channel matches by
     * id alone. In the paused list the program start must also equal playTime through Date.equals,
     * that is, the same millisecond. Film records never match.
     */
    public MycontentRecord getRecordTimeshift(int channelId, Date playTime, boolean isFavorite) {
        for (MycontentRecord record : (isFavorite ? favoritesRecords : timeshiftRecords)) {
            if (isFavorite && !record.isVod && record.channel.id == channelId) {
                return record;
            } else if (!record.isVod && record.channel.id == channelId && record.timeStart.equals(playTime)) {
                return record;
            }
        }

        return null;
    }

    /**
     * First film record with this id in the chosen list, or null.
     */
    public MycontentRecord getRecordFilm(int filmId, boolean isFavorite) {
        for (MycontentRecord record : (isFavorite ? favoritesRecords : timeshiftRecords)) {
            if (record.isVod && record.filmId == filmId) {
                return record;
            }
        }

        return null;
    }


    /**
     * Each store method updates the in-memory value that the rest of the class reads and writes it
     * with apply, which persists asynchronously.
     */
    public void storeParentalPinInCache(String pin) {
        parentalPin = pin;
        SharedPreferences.Editor edit = sharedCache.edit();
        edit.putString(mooviParentalPin, pin);
        edit.apply();
    }

    /**
     * Saves the current static showForbiddenContent; onCreate reloads it with default 2.
     */
    public void storeLockedInCache() {
        SharedPreferences.Editor edit = sharedCache.edit();
        edit.putInt(mooviShowLockedContent, showForbiddenContent);
        edit.apply();
    }

    public void storeLoginInCache(String login) {
        mooviLogin = login;

        SharedPreferences.Editor edit = sharedCache.edit();
        edit.putString(mooviLoginCache, login);
        edit.apply();
    }

    public void storePasswordInCache(String passwd) {
        mooviPassword = passwd;

        SharedPreferences.Editor edit = sharedCache.edit();
        edit.putString(mooviPasswordCache, passwd);
        edit.apply();
    }

    /**
     * Snapshot for the startFrom* predicates: type is TYPE_TV or TYPE_VOD, objectId 0 means no
     * state, and a programStartTime of zero or non-zero separates live from archive or paused
     * playback.
     */
    public void storeLastStateInCache(int type, int objectId, boolean isPause, long programStartTime, long playTime) {
        SharedPreferences.Editor edit = sharedCache.edit();
        edit.putInt(mooviContentType, type);
        edit.putInt(mooviStateObjectId, objectId);
        edit.putBoolean(mooviStatePaused, isPause);
        edit.putLong(mooviProgramStartTime, programStartTime);
        edit.putLong(mooviPlayTime, playTime);
        edit.apply();


        Log.d(TAG, "SET CACHE DATA: objectId=" + objectId + "; pause=" + isPause + "; programStart = " + programStartTime + "; playTime = " + playTime);
    }

    public void storeChannelTrackInCache(int channelId, int track) {
        String key = mooviChannelTrack.replace("{ID}", "" + channelId);

        SharedPreferences.Editor edit = sharedCache.edit();
        edit.putInt(key, track);
        edit.apply();
    }

    public void storeFilmTrackInCache(int filmId, int track) {
        String key = mooviFilmTrack.replace("{ID}", "" + filmId);

        SharedPreferences.Editor edit = sharedCache.edit();
        edit.putInt(key, track);
        edit.apply();
    }

    /**
     * Returns 0 when no track was stored for this id.
     */
    public int getChannelTrackFromCache(int channelId) {
        String key = mooviChannelTrack.replace("{ID}", "" + channelId);
        return sharedCache.getInt(key, 0);
    }

    public int getFilmTrackFromCache(int filmId) {
        String key = mooviFilmTrack.replace("{ID}", "" + filmId);
        return sharedCache.getInt(key, 0);
    }


    /**
     * Ids are compared as decimal strings, matching how rebuildFavoriteArrays stores them.
     */
    public boolean isChannelInFavorites(int id) {
        return favoritesArray.contains(id + "");
    }

    public boolean isFilmInFavorites(int id) {
        return filmFavoritesArray.contains(id + "");
    }


    /**
     * Every predicate requires a non-zero stored object id, so after clearStartCache each one
     * returns false. For TV, the paused flag and whether programStartTime is zero give four
     * exclusive cases: live (not paused, 0), live EPG (paused, 0), pause (paused, non-zero) and
     * archive (not paused, non-zero).
     */
    public boolean startFromTv() {
        return sharedCache.getInt(mooviContentType, 0) == TYPE_TV && sharedCache.getInt(mooviStateObjectId, 0) != 0;
    }
    public boolean startFromVod() {
        return sharedCache.getInt(mooviContentType, 0) == TYPE_VOD && sharedCache.getInt(mooviStateObjectId, 0) != 0;
    }

    /**
     * VOD resume needs both the paused flag and a non-zero programStartTime, whereas startFromVod
     * accepts any saved VOD state.
     */
    public boolean startFromVodPause() {
        return sharedCache.getInt(mooviContentType, 0) == TYPE_VOD
                && sharedCache.getInt(mooviStateObjectId, 0) != 0
                && sharedCache.getBoolean(mooviStatePaused, false)
                && sharedCache.getLong(mooviProgramStartTime, 0) != 0;
    }


    public boolean startFromLive() {
        return sharedCache.getInt(mooviContentType, 0) == TYPE_TV
                && sharedCache.getInt(mooviStateObjectId, 0) != 0
                && !sharedCache.getBoolean(mooviStatePaused, false)
                && sharedCache.getLong(mooviProgramStartTime, 0) == 0;
    }


    public boolean startFromLiveEpg() {
        return sharedCache.getInt(mooviContentType, 0) == TYPE_TV
                && sharedCache.getInt(mooviStateObjectId, 0) != 0
                && sharedCache.getBoolean(mooviStatePaused, false)
                && sharedCache.getLong(mooviProgramStartTime, 0) == 0;
    }

    public boolean startFromPause() {
        return sharedCache.getInt(mooviContentType, 0) == TYPE_TV
                && sharedCache.getInt(mooviStateObjectId, 0) != 0
                && sharedCache.getBoolean(mooviStatePaused, false)
                && sharedCache.getLong(mooviProgramStartTime, 0) != 0;
    }

    public boolean startFromArchive() {
        return sharedCache.getInt(mooviContentType, 0) == TYPE_TV
                && sharedCache.getInt(mooviStateObjectId, 0) != 0
                && !sharedCache.getBoolean(mooviStatePaused, false)
                && sharedCache.getLong(mooviProgramStartTime, 0) != 0;
    }

    /**
     * Zeroes the type and the object id, which every start predicate checks.
     */
    public void clearStartCache() {
        storeLastStateInCache(0, 0, false, 0, 0);
    }

    /**
     * Loads the cached values with defaults of empty strings, 0 and showForbiddenContent 2, then
     * registers for accelerometer and magnetometer updates at normal rate. Application.onCreate
     * runs before any activity is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        sharedCache = getSharedPreferences(mooviCache, MODE_PRIVATE);
        mooviLogin = sharedCache.getString(mooviLoginCache, "");
        mooviPassword = sharedCache.getString(mooviPasswordCache, "");
        videoAspect = sharedCache.getInt(mooviVideoAspect, 0);
        parentalPin = sharedCache.getString(mooviParentalPin, "");

        showForbiddenContent = sharedCache.getInt(mooviShowLockedContent, 2);
        lastTimeshiftPlayTime = sharedCache.getLong(mooviLastTimeshift, 0);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Marks a non-null user valid before storing it. Passing null clears the user, as reLogin
     * does.
     */
    public void setCurrentUser(User user) {
        if (user != null) user.valid = true;
        this.mUser = user;
    }

    /**
     * Never returns null. With no stored user each call returns a new User that is not kept, so
     * fields written on it, such as authKey in logout, are lost.
     */
    public User getCurrentUser() {
        return mUser == null ? new User() : mUser;
    }

    /**
     * Needs onCreate to have run, because parentalPin is loaded there; an empty PIN means no
     * parental control.
     */
    public boolean hasParentalControl() {
        return !parentalPin.equals("");
    }

    /**
     * A {@link RequestQueue} for our requests.
     */
    private RequestQueue mVolleyQueue = null;

    /**
     * @return The {@link RequestQueue} for the app as a singleton.
     */
    public RequestQueue getVolleyQueue() {
        // Created on first use with the application as context, so the queue is not tied to any
        // activity. After clearVolleyQueue drops it, the next call builds a new one.
        if (mVolleyQueue == null) mVolleyQueue = Volley.newRequestQueue(this);
        return mVolleyQueue;
    }

    /**
     * Dismiss any currently-active Volley requests.
     */
    public void clearVolleyQueue() {
        if (mVolleyQueue != null) {
            // Only requests tagged VOLLEY_TAG are cancelled before the reference is dropped.
            mVolleyQueue.cancelAll(VOLLEY_TAG);
            mVolleyQueue = null;
        }
    }

    /**
     * The three URL builders differ only in the base URL, which settingsGet may have replaced.
     */
    public static String getApiUrl(String api, Map<String, String> requestParameters) {
        return buildUrl(apiHost, api, requestParameters);
    }

    public static String getCinemaUrl(String api, Map<String, String> requestParameters) {
        return buildUrl(cinemaHost, api, requestParameters);
    }

    public static String getSearchUrl(String api, Map<String, String> requestParameters) {
        return buildUrl(searchHost, api, requestParameters);
    }

    /**
     * Adds api_key to the caller's map, or to a new map if null, then joins each entry as
     * key=value with & between. HashMap order is unspecified, so parameter order varies. Because
     * api_key is always present the query is never empty and ? is always added. Example: host H,
     * api logout and client_id c give H + logout?client_id=c&api_key=... in either order. Only the
     * host and path are logged.
     */
    private static String buildUrl(String host, String api, Map<String, String> requestParameters) {

        if (requestParameters == null) requestParameters = new HashMap<>();
        requestParameters.put("api_key", apiKey);

        StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> entry : requestParameters.entrySet()) {

            builder.append((builder.length() == 0) ? "" : "&");
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());

        }

        String request = host + api + ((builder.length() == 0) ? "" : "?") + builder.toString();
        Log.d(TAG, "Request:: " + host + api);
        return request;
    }

    /**
     * Formats as DD.MM.YYYY in the default time zone. MONTH is zero-based, so the padding test is
     * below 9 and 1 is added: day 5 with MONTH 2 gives 05.03 followed by the year.
     */
    public static String getApiDay(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();

        calendar.setTime(date);

        return ((calendar.get(GregorianCalendar.DAY_OF_MONTH) < 10) ? "0" : "")
                + calendar.get(GregorianCalendar.DAY_OF_MONTH) + "."
                + ((calendar.get(GregorianCalendar.MONTH) < 9) ? "0" : "")
                + (calendar.get(GregorianCalendar.MONTH) + 1) + "."
                + calendar.get(GregorianCalendar.YEAR);
    }

    /**
     * Same as getApiDay without the year, for example 05.03.
     */
    public static String getDay(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();

        calendar.setTime(date);

        return ((calendar.get(GregorianCalendar.DAY_OF_MONTH) < 10) ? "0" : "")
                + calendar.get(GregorianCalendar.DAY_OF_MONTH)+ "."
                + ((calendar.get(GregorianCalendar.MONTH) < 9) ? "0" : "")
                        + (calendar.get(GregorianCalendar.MONTH) + 1);
    }

    /**
     * Formats HH:mm on a 24-hour clock, so 9:05 gives 09:05; a null date gives an empty string.
     */
    public static String getTime(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();

        if (date == null) return "";

        calendar.setTime(date);

        return ((calendar.get(GregorianCalendar.HOUR_OF_DAY) < 10) ? "0" : "")
                + calendar.get(GregorianCalendar.HOUR_OF_DAY) + ":"
                + ((calendar.get(GregorianCalendar.MINUTE) < 10) ? "0" : "")
                + calendar.get(GregorianCalendar.MINUTE);
    }

    /**
     * Searches the full list, including hidden and empty categories, and returns null if nothing
     * matches.
     */
    public Category getCategoryById(int id) {
        for (Category category : categories) {
            if (category.id == id)
                return category;
        }

        return null;
    }

    /**
     * The index refers to the filtered list from getCategories, not to categories, so it is -1 for
     * hidden or empty categories.
     */
    public int getCategoryIndex(int id) {
        ArrayList<Category> arCategories = this.getCategories();

        for (int i=0; i<arCategories.size(); i++) {
            if (arCategories.get(i).id == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds a new list on each call holding only non-hidden categories with at least one channel;
     * the Category objects themselves are shared.
     */
    public ArrayList<Category> getCategories() {
        ArrayList<Category> result = new ArrayList<>();

        for (Category category : categories) {
            if (category.channels.size()> 0 && !category.hiddenCategory)
               result.add(category);
        }

        return result;
    }

    /**
     * Only codes 1 and 3 are critical; authkeyRenew and loadChannelChanges send the user back to
     * login on them.
     */
    public static boolean isErrorCritical(int errorCode) {
        switch (errorCode) {
            case 1:
            case 3:
                return true;
            default:
                return false;
        }
    }


    /**
     * Drops the current user and opens LoginActivity. startActivity is called on the application,
     * not on the activity, and a non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity.
     */
    public void reLogin(Activity activity) {
        try {
            setCurrentUser(null);
            Intent mIntent = new Intent(activity, LoginActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mIntent);
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Calls the logout endpoint. On success it clears the cached password and the auth key and
     * returns to login; otherwise it shows an error dialog on activity.
     */
    public void logout(final Activity activity) {

        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("client_id", mooviLogin);
        requestParameters.put("authkey", getCurrentUser().authKey);

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, getApiUrl("logout", requestParameters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(TAG, "Response: " + response.toString());
                            // Any of three conditions counts as success: no error field, no
                            // error_description, or error 0. A response with error 5 and no
                            // error_description therefore still logs out.
                            if (!response.has("error") || !response.has("error_description") || response.getInt("error") == 0) {

                                storePasswordInCache("");
                                getCurrentUser().authKey = null;
                                reLogin(activity);

                            } else {
                                showCommonError(getResources().getString(R.string.logout_error), activity);
                                Log.d(TAG, response.getString("error_description"));
                            }
                        } catch (JSONException err) {
                            showCommonError(getResources().getString(R.string.logout_error), activity);
                            Log.d(TAG, "json error");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    showCommonError(getResources().getString(R.string.logout_error), activity);
                    Log.d(TAG, "json error");
                } catch (Exception ignored) {
                }
            }
        });

        getVolleyQueue().add(request);
    }

    /**
     * AlertDialog needs a window, so context must be an Activity. The dialog has only an OK
     * button, which dismisses it.
     */
    public void showCommonError(String error, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(getResources().getString(R.string.common_error))
                .setMessage(error)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Makes every timer tick a no-op until setIntervalTimers supplies a new context; the timers
     * themselves keep running.
     */
    public void clearIntervalTimersContext() {
        timerContext = null;
    }

    /**
     * Stores the context and starts only timers that were never created. A timer cancelled by a
     * stop method is still non-null, so it is not restarted here and needs its start method. A
     * timer whose start returned early for an invalid user stays null and is retried on the next
     * call.
     */
    public void setIntervalTimers(Context updateActivity) {
        timerContext = updateActivity;

        if (settingsGetTimer == null) {
            startSettingsGetInterval();
        }

        if (channelChangesTimer == null) {
            startUserChannelCheckInterval();
        }

        if (authkeyRenewTimer == null) {
            startAuthkeyRenewInterval();
        }
    }

    public void stopSettingsGetInterval() {
        if (settingsGetTimer != null) {
            settingsGetTimer.cancel();
        }
    }

    public void startSettingsGetInterval() {
        if (settingsGetTimer != null) {
            settingsGetTimer.cancel();
        }

        // Without a valid user no new timer is created, and any old one stays cancelled.
        if (!getCurrentUser().valid) return;

        final int validTime = getSettingsInterval * 1000;

        // Runs ten periods, then onFinish restarts it, so it repeats indefinitely. With the
        // default 900 s the period is 900,000 ms and one cycle is 9,000,000 ms. CountDownTimer
        // ticks once right at start, when elapsed time is near 0, and the
        // elapsed-greater-than-period test skips that tick so the first fetch comes about one
        // period later.
        settingsGetTimer = new CountDownTimer(validTime * 10, validTime) {
            @Override
            public void onTick(long millisRemaining) {
                if ((validTime * 10 - millisRemaining) > validTime) {
                    // The user and the context are checked on every tick because either may have
                    // been cleared since the timer started.
                    if (getCurrentUser() != null && getCurrentUser().valid && timerContext != null) {

                        Moovi.this.settingsGet(timerContext, null);

                    }
                }
            }

            @Override
            public void onFinish() {
                cancel();
                start();
            }
        };

        settingsGetTimer.start();
    }

    /**
     * Fetches server settings and applies whatever is present: base URLs get /api/ or / appended,
     * and interval values replace the statics. callback runs after every response, even one whose
     * JSON failed to parse, and after a network error.
     */
    public void settingsGet(final Context context, final Runnable callback) {

        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("client_id", mooviLogin);
        requestParameters.put("authkey", getCurrentUser().authKey);

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, getApiUrl("settings/get", requestParameters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(TAG, "Response: " + response.toString());

                            if (response.has("error_description")) {

                                Toast.makeText(context, response.getString("error_description"), Toast.LENGTH_LONG).show();
                                Log.d(TAG, response.getString("error_description"));
                            } else {
                                User user = getCurrentUser();
                                if (user != null && user.valid) user.refreshAuthkeyExpire();

                                if (response.has("settings")) {
                                    JSONObject settings = response.getJSONObject("settings");
                                    if (settings.has("CLIENT_SETTINGS")) {
                                        JSONObject clientSettings = settings.getJSONObject("CLIENT_SETTINGS");
                                        if (clientSettings.has("api_url")) {
                                            // A server value X becomes X followed by /api/, used
                                            // as given without trimming.
                                            apiHost = clientSettings.getString("api_url") + "/api/";
                                            Log.d(TAG, "new Moovi.apiHost = " + apiHost);
                                        }

                                        if (clientSettings.has("vod_url")) {
                                            cinemaHost = clientSettings.getString("vod_url") + "/";
                                            Log.d(TAG, "new Moovi.cinemaHost = " + cinemaHost);
                                        }

                                        if (clientSettings.has("search_url")) {
                                            searchHost = clientSettings.getString("search_url") + "/api/";
                                            Log.d(TAG, "new Moovi.searchHost = " + searchHost);
                                        }

                                    }

                                    // New intervals apply only to timers started afterwards, since
                                    // each running timer captured its period at start.
                                    if (settings.has("intervals")) {
                                        JSONObject intervals = settings.getJSONObject("intervals");
                                        if (intervals.has("messageCheckInterval")) {
                                            messageCheckInterval = intervals.getInt("messageCheckInterval");
                                            Log.d(TAG, "new Moovi.messageCheckInterval = " + messageCheckInterval);
                                        }

                                        if (intervals.has("authkeyRenewInterval")) {
                                            authkeyRenewInterval = intervals.getInt("authkeyRenewInterval");
                                            Log.d(TAG, "new Moovi.authkeyRenewInterval = " + authkeyRenewInterval);
                                        }

                                        if (intervals.has("getSettingsInterval")) {
                                            getSettingsInterval = intervals.getInt("getSettingsInterval");
                                            Log.d(TAG, "new Moovi.getSettingsInterval = " + getSettingsInterval);
                                        }

                                        if (intervals.has("channelChangesInterval")) {
                                            channelChangesInterval = intervals.getInt("channelChangesInterval");
                                            Log.d(TAG, "new Moovi.channelChangesInterval = " + channelChangesInterval);
                                        }
                                    }

                                }
                            }
                        } catch (JSONException ignored) {
                        }

                        if (callback != null) callback.run();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                    Log.d(TAG, getString(R.string.connection_error));
                } catch (Exception ignored) {
                }
                if (callback != null) callback.run();
            }
        });

        getVolleyQueue().add(request);
    }

    public void stopAuthkeyRenewInterval() {
        if (authkeyRenewTimer != null) {
            authkeyRenewTimer.cancel();
        }
    }

    /**
     * Uses the same repeating ten-period scheme as startSettingsGetInterval; the default 300 s
     * gives ticks 300,000 ms apart.
     */
    public void startAuthkeyRenewInterval() {
        if (authkeyRenewTimer != null) {
            authkeyRenewTimer.cancel();
        }

        if (!getCurrentUser().valid) return;

        final int validTime = authkeyRenewInterval * 1000;
        authkeyRenewTimer = new CountDownTimer(validTime * 10, validTime) {
            @Override
            public void onTick(long millisRemaining) {
                // The first tick, fired immediately at start, is skipped here as in the settings
                // timer.
                if ((validTime * 10 - millisRemaining) > validTime) {
                    if (getCurrentUser() != null && getCurrentUser().valid && timerContext != null) {
                        Moovi.this.authkeyRenew(timerContext);
                    }
                }
            }

            @Override
            public void onFinish() {
                cancel();
                start();
            }
        };

        authkeyRenewTimer.start();
    }

    /**
     * Renews the auth key. A critical error code sends the user to login, and other errors appear
     * as a toast. The context is cast to Activity for reLogin; if it is not one, the
     * ClassCastException is caught and printed.
     */
    public void authkeyRenew(final Context context) {

        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("client_id", mooviLogin);
        requestParameters.put("authkey", getCurrentUser().authKey);

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, getApiUrl("authkey/renew", requestParameters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(TAG, "Response: " + response.toString());

                            if (response.has("error_description")) {

                                // getInt throws if error is missing, and the outer catch then
                                // swallows it without a toast or log.
                                if (isErrorCritical(response.getInt("error"))) {
                                    try {
                                        reLogin((Activity)context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else
                                {
                                    Toast.makeText(context, response.getString("error_description"), Toast.LENGTH_LONG).show();
                                }
                                Log.d(TAG, response.getString("error_description"));
                            } else {
                                User user = getCurrentUser();
                                if (user != null && user.valid) user.refreshAuthkeyExpire();
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                    Log.d(TAG, getString(R.string.connection_error));
                } catch (Exception ignored) {
                }
            }
        });

        getVolleyQueue().add(request);
    }

    public void stopUserChannelCheckInterval() {
        if (channelChangesTimer != null) {
            channelChangesTimer.cancel();
        }
    }

    /**
     * Same repeating scheme again, with a default period of 600 s, or 600,000 ms.
     */
    public void startUserChannelCheckInterval() {
        if (channelChangesTimer != null) {
            channelChangesTimer.cancel();
        }

        if (!getCurrentUser().valid) return;

        final int validTime = channelChangesInterval * 1000;
        channelChangesTimer = new CountDownTimer(validTime * 10, validTime) {
            @Override
            public void onTick(long millisRemaining) {
                if ((validTime * 10 - millisRemaining) > validTime) {
                    if (getCurrentUser() != null && getCurrentUser().valid && timerContext != null) {
                        Moovi.this.loadChannelChanges(timerContext);
                    }
                }
            }

            @Override
            public void onFinish() {
                cancel();
                start();
            }
        };

        channelChangesTimer.start();
    }

    /**
     * Polls channel/changes, and a true have_changes makes the user reload its channel list. A
     * missing have_changes throws and is swallowed, so the auth key expiry is not refreshed in
     * that case.
     */
    public void loadChannelChanges(final Context context) {

        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("client_id", mooviLogin);
        requestParameters.put("authkey", getCurrentUser().authKey);

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, getApiUrl("channel/changes", requestParameters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(TAG, "Response: " + response.toString());

                            if (response.has("error_description")) {

                                if (isErrorCritical(response.getInt("error"))) {
                                    try {
                                        reLogin((Activity)context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else
                                {
                                    Toast.makeText(context, response.getString("error_description"), Toast.LENGTH_LONG).show();
                                }
                                Log.d(TAG, response.getString("error_description"));
                            } else {

                                if (response.getBoolean("have_changes")) {
                                    getCurrentUser().reloadChannelsList(context, null, true);
                                }

                                User user = getCurrentUser();
                                if (user != null && user.valid) user.refreshAuthkeyExpire();
                            }
                        } catch (JSONException e) {
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                    Log.d(TAG, getString(R.string.connection_error));
                } catch (Exception ignored) {
                }
            }
        });

        getVolleyQueue().add(request);
    }

    /**
     * Returns the package versionName, or an empty string if the package lookup fails. It does not
     * set the static appVersion.
     */
    public String getAppVersion() {
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Posts to the UI thread and switches the activity between immersive fullscreen outside
     * portrait and normal system bars in portrait, hiding or showing the action bar to match.
     * Orientation is read from the application's resources when the runnable runs.
     */
    public void checkStatusBar(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    ActionBar mActionBar = activity.getActionBar();
                    View decorView = activity.getWindow().getDecorView();

                    // Any value other than portrait, including an undefined orientation, takes the
                    // fullscreen branch.
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE

                        );
                        if (mActionBar != null)
                            mActionBar.hide();
                        try {
                            // FLAG_FULLSCREEN also hides the status bar at window level, alongside
                            // the system UI flags set above.
                            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        );
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        if (mActionBar != null)
                            mActionBar.show();
                        try {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
