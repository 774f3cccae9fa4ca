/*
 * Hosts VLC playback of one cinema video. onStart settles the video id, start position and
 * autoplay flag from the intent or from the shared cache. onResume builds a fresh VlcPlayer and
 * calls startFilm, which requests the film info and then either plays it or waits for a play
 * command. onPause saves the state into the cache and the intent and then releases the player, so
 * every resume starts again from the saved point. updateVideoSurfaces sizes the video, the
 * controls and the VideoInfoDrawer panel for the current orientation, and runs after each layout
 * that follows a configuration change.
 */
package de.rallerel.novoetv.mbl.tv.vod;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.MyJsonObjectRequest;
import de.rallerel.novoetv.mbl.intarfaces.PlaybackActivity;
import de.rallerel.novoetv.mbl.models.Film;
import de.rallerel.novoetv.mbl.models.User;
import de.rallerel.novoetv.mbl.tv.BaseActivity;
import de.rallerel.novoetv.mbl.tv.VlcPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;

/**
 * Screen that plays a film or an episode of a series with its info below the video. Opened with
 * the film id, the position in ms and autoPlay, or without extras to restore the last film from
 * the shared cache.
 */
public class VideoActivity extends BaseActivity implements IVLCVout.OnNewVideoLayoutListener, PlaybackActivity {
    /**
     * These extra keys are also written by onPause into the activity's own intent, so a later
     * onStart reads the position reached rather than the one the activity was opened with.
     */
    public static final String intentVideoId = "mooviVideoId";
    public static final String intentVideoTime = "mooviVideoTime";
    public static final String intentAutoPlay = "mooviAutoPlay";

    /**
     * Read by onPause: when true, the start cache is cleared instead of written.
     */
    public boolean doNotSaveCache = false;
    public boolean blockDrawerSwipe = false;
    /**
     * 0 while the playing film is shown; VideoInfoDrawer stores a picked episode's id here and
     * puts it back to 0 on close.
     */
    public int currentSelectedSerie = 0;
    public VideoInfoDrawer mVideoInfoDrawer;
    VlcPlayer vlcPlayer;

    int videoId;
    /**
     * The start position in ms for the next startFilm.
     */
    long playTime = 0;
    boolean autoPlay = false;
    /**
     * Set only in onConfigurationChanged, which initVideoSurface calls on every resume, so the
     * value is current before sizes are applied.
     */
    boolean isLandscape = false;

    private RelativeLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private ViewGroup mToolbar = null;
    private FrameLayout mInfoContainer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mVideoSurfaceFrame = findViewById(R.id.video_surface_frame);
        mVideoSurface = findViewById(R.id.surface_stub);
        mToolbar = findViewById(R.id.toolbar);
        mInfoContainer = findViewById(R.id.video_info_container);
        mVideoInfoDrawer = new VideoInfoDrawer(this);
        mInfoContainer.addView(mVideoInfoDrawer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent.getExtras() == null) {
            // restore state from shared cache
            videoId = mooviApp.sharedCache.getInt(Moovi.mooviStateObjectId, 0);
            playTime = mooviApp.sharedCache.getLong(Moovi.mooviPlayTime, 0);
            // The cache stores whether playback was paused, with a default of true, so a missing
            // entry means no autoplay.
            autoPlay = !mooviApp.sharedCache.getBoolean(Moovi.mooviStatePaused, true);
        } else {
            videoId = intent.getExtras().getInt(intentVideoId, 0);
            playTime = intent.getExtras().getLong(intentVideoTime, 0);
            autoPlay = intent.getExtras().getBoolean(intentAutoPlay, false);
        }
        Log.d("MOOVI", "START FILM: id=" + videoId + "; autoPlay=" + autoPlay + "; playTime = " + playTime);
        // finish does not end this method, and the activity still goes on to onResume, where the
        // videoId check keeps the player from being built.
        if (videoId == 0) {
            // error in cache or intent data
            mooviApp.clearStartCache();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No player is built without a valid login token or a film id.
        if (!mooviApp.getCurrentUser().isAuthkeyValid() || videoId == 0)
            return;
        initVideoSurface();
        startFilm();
    }

    @Override
    protected void onPause() {
        if (doNotSaveCache) {
            // activity closed by back button or at the end of the last episode
            mooviApp.clearStartCache();
        } else if (vlcPlayer != null && videoId != 0) {
            // Stores the type, id, pause state and position reached in the shared cache, for a
            // later start without extras.
            mooviApp.storeLastStateInCache(Moovi.TYPE_VOD, videoId, vlcPlayer.playBackPaused, 0, vlcPlayer.playTime);
            // change intent for cache refresh
            Intent currentIntent = getIntent();
            // With this intent, the onStart after a return reads these extras, so playback resumes
            // at the position reached and plays only if it was playing before.
            currentIntent.putExtra(intentVideoId, videoId);
            currentIntent.putExtra(intentVideoTime, vlcPlayer.playTime);
            currentIntent.putExtra(intentAutoPlay, !vlcPlayer.playBackPaused);
            setIntent(currentIntent);
        }
        // The player is released completely on each pause and rebuilt in onResume. A null
        // vlcPlayer also tells a late film response in startFilm to do nothing.
        if (vlcPlayer != null) {
            vlcPlayer.stopPlayBack();
            vlcPlayer.clearVideoSurface();
            vlcPlayer.vlcMediacontrol.clear();
            vlcPlayer.release();
            vlcPlayer = null;
        }
        super.onPause();
        // Pending requests are dropped so their listeners do not act on a paused screen.
        mooviApp.clearVolleyQueue();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // the window has the new orientation's size only after its next layout
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call, so it runs once per configuration
                // change rather than on every later layout.
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateVideoSurfaces();
            }
        });
    }

    private void initVideoSurface() {
        vlcPlayer = new VlcPlayer(this);
        vlcPlayer.setVideoSurface(mVideoSurface, this);
        vlcPlayer.vlcMediacontrol.attachToView((ViewGroup) mVideoSurfaceFrame.findViewById(R.id.video_mediacontroller));
        // Called by hand so isLandscape and the sizes match the current orientation; the system
        // calls it only when the orientation actually changes.
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Portrait: the video 16:9 under the toolbar and the info panel below it. Landscape: the
     * video fills the screen and the closed panel is hidden. An opened panel covers the video.
     */
    void updateVideoSurfaces() {
        int sw = getWindow().getDecorView().getWidth();
        // In portrait the height is width × 9/16 with integer division, so 1080 px wide gives 607
        // px. In landscape the video takes the whole window height.
        int sh = isLandscape ? getWindow().getDecorView().getHeight() : sw * 9 / 16;
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        // The window has no size before its first layout, and no player exists after onPause; in
        // both cases the views are left as they are.
        if (sw * sh == 0 || vlcPlayer == null) return;
        if (VlcPlayer.videoEngine == VlcPlayer.VLC_ENGINE)
            vlcPlayer.getMediaPlayer().getVLCVout().setWindowSize(sw, sh);
        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        lp.width = sw;
        lp.height = sh;
        mVideoSurface.setLayoutParams(lp);
        RelativeLayout.LayoutParams fp = (RelativeLayout.LayoutParams) mVideoSurfaceFrame.getLayoutParams();
        fp.width = sw;
        fp.height = sh;
        // In portrait the video frame sits below the toolbar. In landscape the toolbar lies over
        // the video, so the controls get the toolbar's height as their top margin instead.
        fp.topMargin = isLandscape ? 0 : toolbarHeight;
        mVideoSurfaceFrame.setLayoutParams(fp);
        mToolbar.setBackgroundResource(isLandscape ? R.color.mediacontrolBackground : R.color.background);
        // Portrait always shows the toolbar at full opacity, undoing any fade left by hideInfo in
        // landscape.
        if (!isLandscape)
            mToolbar.setAlpha(1);
        vlcPlayer.vlcMediacontrol.setTopMargin(isLandscape ? toolbarHeight : 0);
        boolean opened = mVideoInfoDrawer.isOpened();
        mInfoContainer.setVisibility(isLandscape && !opened ? View.GONE : View.VISIBLE);
        RelativeLayout.LayoutParams ip = (RelativeLayout.LayoutParams) mInfoContainer.getLayoutParams();
        // When opened, the panel sits just under the toolbar and covers the video. When closed, it
        // sits below the toolbar plus the video, so a 56 px toolbar and a 607 px video put it at
        // 663 px.
        ip.topMargin = opened ? toolbarHeight : toolbarHeight + sh;
        mInfoContainer.setLayoutParams(ip);
        // The controls stay up while playback waits for a play command; otherwise they are shown
        // with normal hiding, unless hiding is blocked.
        if (vlcPlayer.waitForStartCommand)
            vlcPlayer.vlcMediacontrol.showControlAndDontHide();
        else if (!vlcPlayer.vlcMediacontrol.blockHidingOfControl)
            vlcPlayer.vlcMediacontrol.showControl();
    }

    /**
     * time is in seconds, as in MenuWatchActivity.throwToFilm.
     */
    public void throwToFilm(int id, int time, boolean autoPlay) {
        Log.d("MOOVI", "THROW TO FILM " + id + " with startTime=" + time);
        videoId = id;
        // Converts seconds to ms, so 90 gives 90000; the 1000L keeps the product a long.
        playTime = time * 1000L;
        this.autoPlay = autoPlay;
        startFilm();
    }

    /**
     * Loads the info of videoId into User.currentVideo, then plays it from playTime or lets the
     * controls wait for the play command.
     */
    void startFilm() {
        // The id is recorded before the request, so the user's current video id is right while the
        // info is still loading.
        mooviApp.getCurrentUser().currentVideoId = videoId;
        // Stops whatever is playing now, so the old film does not keep running while the new info
        // loads.
        vlcPlayer.stopPlayBack();
        vlcPlayer.vlcMediacontrol.setVod();
        vlcPlayer.playTime = playTime;
        requestFilm(videoId, new Response.Listener<Film>() {
            @Override
            public void onResponse(Film film) {
                // The response may arrive after onPause has released the player.
                if (vlcPlayer == null) return;
                // Restores the track picked earlier for this film from the cache.
                film.selectedTrack = mooviApp.getFilmTrackFromCache(film.id);
                mooviApp.getCurrentUser().currentVideo = film;
                currentSelectedSerie = 0;
                ((TextView) findViewById(R.id.toolbar_name)).setText(film.title);
                // currentVideo was set first, so showFilm treats this film as the playing one and
                // rebuilds its season strips.
                mVideoInfoDrawer.showFilm(film);
                if (autoPlay) {
                    vlcPlayer.loadFilm(film.id, playTime);
                } else {
                    // Without autoplay, the position set above waits until the user gives the play
                    // command.
                    vlcPlayer.vlcMediacontrol.waitForPlayCommand();
                    vlcPlayer.vlcMediacontrol.showControlAndDontHide();
                }
            }
        });
    }

    /**
     * Requests video/{id} from the cinema API; the listener gets the film filled from the answer.
     */
    void requestFilm(int id, final Response.Listener<Film> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", mooviApp.getCurrentUser().authKey);
        MyJsonObjectRequest jsObjectRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getCinemaUrl("video/" + id, params), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("MOOVI", "Response: " + response.toString());
                    // A critical error code leads to a fresh login, while any other error only
                    // shows the server's text; neither case reaches the listener.
                    if (response.has("error_description")) {
                        if (Moovi.isErrorCritical(response.getInt("error"))) {
                            mooviApp.reLogin(that);
                        } else {
                            Toast.makeText(that, response.getString("error_description"), Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    Film film = new Film();
                    film.fillFromJson(response.getJSONObject("video"));
                    User currentUser = mooviApp.getCurrentUser();
                    // The token expiry is extended only for a valid user, but the listener runs
                    // either way.
                    if (currentUser != null && currentUser.valid) {
                        currentUser.refreshAuthkeyExpire();
                    }
                    // Only a parsed film reaches the listener; a JSONException ends here without
                    // calling it.
                    listener.onResponse(film);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure also leaves the listener uncalled, so the screen keeps the
                // info it had before.
                Toast.makeText(that, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        });
        mooviApp.getVolleyQueue().add(jsObjectRequest);
    }

    @Override
    public VlcPlayer getVlcPlayer() {
        return vlcPlayer;
    }

    @Override
    public void showStreamError(String errorMessage) {
        // Only a message with text is shown, and the player is then made to wait for a new start
        // command.
        if (!errorMessage.equals("")) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            vlcPlayer.waitForStartCommand = true;
        }
    }

    @Override
    public void requestNewCurrentProgram(int channelId, long startTime, boolean autoRefresh) {
        // a film has no program guide
    }

    @Override
    public void showInfo() {
        mToolbar.animate().alpha(1).start();
    }

    @Override
    public void hideInfo() {
        // The toolbar fades only in landscape, where it lies over the video; in portrait it stays
        // fully visible.
        if (isLandscape) {
            mToolbar.animate().alpha(0).start();
        }
    }

    @Override
    public void hideVideoIconContainer() {
        // no big icon over the film
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
    }

    /**
     * Back first closes the opened info panel; then it leaves without saving the state.
     */
    @Override
    public void onBackPressed() {
        if (mVideoInfoDrawer.isOpened()) {
            mVideoInfoDrawer.close();
        } else {
            doNotSaveCache = true;
            finish();
        }
    }

    public void back(View view) {
        // The toolbar's back button follows the same two steps as the system back key.
        onBackPressed();
    }
}
