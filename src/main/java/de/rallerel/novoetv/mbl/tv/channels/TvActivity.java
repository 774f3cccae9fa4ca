/*
 * Plays one TV channel, live or from the archive, through a VlcPlayer and keeps the channel's
 * current program on the application's current user. onStart takes the channel, play time, program
 * start and autoplay flag from the intent extras, or from the application's shared cache when
 * there are no extras. onResume then builds the player, places the program fragments for the
 * orientation, requests the program's full info and loads the channel's program list. onPause
 * writes the state back to the cache and the intent and releases the player, so every resume
 * starts with a new player. Fragments switch playback through throwToTimeshift and throwToChannel,
 * and requestNewCurrentProgram and setupBigIcon together show a blurred program icon while the
 * player waits for a play command.
 */
package de.rallerel.novoetv.mbl.tv.channels;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.BlurBuilder;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.MyJsonObjectRequest;
import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;
import de.rallerel.novoetv.mbl.intarfaces.PlaybackActivity;
import de.rallerel.novoetv.mbl.intarfaces.TimeshiftThrowable;
import de.rallerel.novoetv.mbl.models.Channel;
import de.rallerel.novoetv.mbl.models.Program;
import de.rallerel.novoetv.mbl.models.User;
import de.rallerel.novoetv.mbl.tv.BaseActivity;
import de.rallerel.novoetv.mbl.tv.VlcPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;

/**
 * Receives playback switches, info show/hide calls, stream errors and icon-loaded notifications
 * from other components, and reacts by updating the player, the current program and the overlay
 * views.
 */
public class TvActivity extends BaseActivity implements IVLCVout.OnNewVideoLayoutListener, TimeshiftThrowable, PlaybackActivity, IconFragment {
    private static int CURRENT_SIZE;

    /**
     * Fragment tags; the getters below and the parental pin methods look fragments up by these
     * tags, so a fragment added under another tag would not be found.
     */
    public static final String landscapeProgramsFragmentTag = "landscapeProgramsFragmentTag";
    public static final String programsFragmentTag = "programsFragment";
    public static final String optionsMenuFragmentTag = "optionsFragment";
    public static final String parentalPinFragmentTag = "parentalPinFragment";
    public static final String bundleProgramDay = "programDay";
    /**
     * Key for the channel id in the arguments bundle given to both program fragments.
     */
    public static final String bundleChannelId = "channelId";

    /**
     * Intent extra keys; onStart reads them and onPause writes them back, so a restart continues
     * from the last saved point.
     */
    public static final String intentChannelId = "mooviChannelId";
    public static final String intentPlayTime = "intentPlayTime";
    public static final String intentProgramStartTime = "intentProgramStartTime";
    public static final String intentAutoPlay = "intentAutoPlay";

    /**
     * Zero means no usable channel: onStart and onResume both clear the start cache and finish on
     * zero.
     */
    int channelId;
    VlcPlayer vlcPlayer;
    ProgramInfoDrawer mProgramInfoDrawer;
    Moovi mooviApp;
    /**
     * Holds this activity and is handed to VlcPlayer.setVideoSurface in initVideoSurface.
     */
    IVLCVout.OnNewVideoLayoutListener videoLayoutListener;
    /**
     * Used by the anonymous Volley listeners and Runnables as the activity context.
     */
    TvActivity that;
    RequestQueue volleyQueue;

    private RelativeLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private View mVideoView = null;
    private ViewGroup mToolbar = null;
    private ViewGroup mLandscapeProgram = null;
    private ImageButton favoriteButton = null;
    boolean optionsVisible = false;

    /**
     * Zero selects live playback; any other value is an archive position in milliseconds copied
     * into vlcPlayer.playTime on resume.
     */
    long playTime = 0;
    /**
     * Start of the archived program in milliseconds; used in onStart only when playTime is also
     * non-zero.
     */
    long programStartTime = 0;
    boolean autoPlay = false;
    /**
     * Set only by onBackPressed, so onPause clears the start cache instead of storing the state.
     */
    private boolean doNotSaveCache = false;

    public boolean blockDrawerSwipe = false;

    public ViewGroup programVideoIconContainer = null;
    public ViewGroup  pinCodeContainer = null;

    /**
     * Program list of the current channel; may be the same list object that is stored in the
     * application's channelProgramsCache.
     */
    public ArrayList<Program> programsCache = new ArrayList<Program>();
    public Map<String, ArrayList<Program>> dayProgramsCache = new HashMap<String, ArrayList<Program>>();
    /**
     * Chooses between the landscape layout (overlay toolbar, full window height) and the portrait
     * layout (16:9 video below the toolbar).
     */
    boolean isLandscape = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mooviApp = (Moovi) getApplication();
        volleyQueue = mooviApp.getVolleyQueue();
        setContentView(R.layout.activity_tv);
        // add views to private fields
        mVideoSurfaceFrame = findViewById(R.id.video_surface_frame);
        mVideoSurface = findViewById(R.id.surface_stub);
        // The same surface view; updateVideoSurfaces resizes it through this field.
        mVideoView = mVideoSurface;
        mToolbar = findViewById(R.id.toolbar);
        mLandscapeProgram = findViewById(R.id.program_current_fragment);
        programVideoIconContainer = findViewById(R.id.program_video_icon_container);
        pinCodeContainer = findViewById(R.id.pin_code_container);

        // init object for video listener
        videoLayoutListener = this;
        that = this;
        // Initial value only; onConfigurationChanged keeps it in step with later rotations.
        isLandscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        favoriteButton = findViewById(R.id.favorite_button);
        FrameLayout layout = findViewById(R.id.program_full_info_container);
        // The drawer is built with the container and then added into it.
        mProgramInfoDrawer = new ProgramInfoDrawer(this, layout);
        layout.addView(mProgramInfoDrawer);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // With no extras the state comes from the shared cache; once onPause has put extras on the
        // intent, later starts read them instead.
        if (intent.getExtras() == null) {
            // restore state from shared cache
            channelId = mooviApp.sharedCache.getInt(Moovi.mooviStateObjectId, 0);
            playTime = mooviApp.sharedCache.getLong(Moovi.mooviPlayTime, 0);
            programStartTime = mooviApp.sharedCache.getLong(Moovi.mooviProgramStartTime, 0);
            // The cache stores a paused flag that defaults to true, so a missing entry gives
            // autoPlay false.
            autoPlay = !mooviApp.sharedCache.getBoolean(Moovi.mooviStatePaused, true);
            Log.d("MOOVI", "RESTORE CACHE DATA: channel=" + channelId + "; autoPlay=" + autoPlay + "; programStart = " + programStartTime + "; playTime = " + playTime);
        } else {
            // read state from intent extras
            channelId = intent.getExtras().getInt(intentChannelId, 0);
            playTime = intent.getExtras().getLong(intentPlayTime, 0);
            programStartTime = intent.getExtras().getLong(intentProgramStartTime, 0);
            autoPlay = intent.getExtras().getBoolean(intentAutoPlay, false);
            Log.d("MOOVI", "START FROM INTENT CACHE: channel=" + channelId + "; autoPlay=" + autoPlay + "; programStart = " + programStartTime + "; playTime = " + playTime);
        }
        // A channel id of 0 means the cache or the intent had no channel, so the start cache is
        // cleared and the activity closes.
        if (channelId == 0) {
            // error in cache or intent data
            mooviApp.clearStartCache();
            finish();
            return;
        }
        // The id is written onto the user before getCurrentChannel is called; a null result is
        // handled like bad cache data.
        mooviApp.getCurrentUser().currentChannelId = channelId;
        Channel currentChannel = mooviApp.getCurrentUser().getCurrentChannel();
        if (currentChannel == null) {
            // error cache
            mooviApp.clearStartCache();
            finish();
            return;
        }
        // A placeholder program is built only when the user has none yet, so a program set by
        // another screen is kept.
        if (mooviApp.getCurrentUser().currentProgram == null) {
            Program currentProgram = new Program();
            currentProgram.setChannel(currentChannel);
            // set default current time
            currentProgram.timeStart = currentChannel.program_begin_time;
            // Both values must be non-zero to count as archive playback; e.g. playTime 5000 with
            // programStartTime 3000 gives timeStart Date(3000), while playTime 0 keeps the
            // channel's program_begin_time.
            if (playTime != 0 && programStartTime != 0) {
                // not live stream, create faked archive object with current program timings
                currentProgram.timeStart = new Date(programStartTime);
            }
            mooviApp.getCurrentUser().currentProgram = currentProgram;
        }
     }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a valid auth key the method returns before any player is built, so vlcPlayer
        // keeps whatever it held before.
        if (!mooviApp.getCurrentUser().isAuthkeyValid())
            return;
        if (channelId == 0) {
            // error in cache or intent, go back to home screen
            mooviApp.clearStartCache();
            finish();
            return;
        }
        // Creates the player and places the fragments; the steps below use vlcPlayer and must come
        // after this call.
        initVideoSurface();
        setupTitle();
        // request new program data
        requestNewCurrentProgram(channelId, 0, true);
        favoriteButton.setImageResource(mooviApp.isChannelInFavorites(channelId) ? R.drawable.favorite_selected : R.drawable.favorite);
        // Live playback starts at the current wall-clock time; an archive resumes at the saved
        // position.
        if (playTime == 0) {
            // start play live stream
            vlcPlayer.vlcMediacontrol.setLive();
            vlcPlayer.playTime = System.currentTimeMillis();
        } else {
            // play archieve
            vlcPlayer.vlcMediacontrol.setArchive();
            vlcPlayer.playTime = playTime;
        }
        // Without autoplay the media control waits for the user's play command, which also lets
        // setupBigIcon show the program icon.
        if (autoPlay) {
           vlcPlayer.reloadPlayback();
        } else {
            vlcPlayer.vlcMediacontrol.waitForPlayCommand();
        }

        // load full epg data async
        loadFullEpgCache();
    }

    @Override
    protected void onPause() {
        // Back navigation leaves nothing behind to resume from.
        if (doNotSaveCache) {
            // activity destroyed by back BUTTON
            mooviApp.clearStartCache();
        } else if (vlcPlayer != null && mooviApp.getCurrentUser() != null) {
            // save current state
            Program program = mooviApp.getCurrentUser().currentProgram;
            if (program != null) {
                long programStart = 0;
                if (program.timeStart == null) {
                    // no info for program time
                    programStart = 0;
                } else {
                    programStart = program.timeStart.getTime();
                }
                // A live stream is stored with play time 0, matching onStart and onResume, which
                // treat 0 as live.
                mooviApp.storeLastStateInCache(Moovi.TYPE_TV, mooviApp.getCurrentUser().currentChannelId, vlcPlayer.playBackPaused, programStart, vlcPlayer.isLivePlaying() ? 0 : vlcPlayer.playTime);

                // change intent for cache refresh
                Intent currentIntent = getIntent();
                currentIntent.putExtra(intentChannelId, channelId);
                currentIntent.putExtra(intentPlayTime, vlcPlayer.isLivePlaying() ? 0 : vlcPlayer.playTime);
                currentIntent.putExtra(intentProgramStartTime, programStart);
                currentIntent.putExtra(intentAutoPlay, !vlcPlayer.playBackPaused);
                setIntent(currentIntent);
            }
        }

        // The drawer is closed so it is not found open after the activity returns.
        if (mProgramInfoDrawer.isOpened()) {
            mProgramInfoDrawer.close();
        }
        // The player is stopped and released on every pause; onResume creates a new one.
        destroyVideoSurface();
        super.onPause();
        // Pending requests are dropped so their responses do not reach a paused activity.
        mooviApp.clearVolleyQueue();
        mooviApp.dayProgramsCache.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called by the system on rotation and directly by initVideoSurface with the current
        // configuration, so it also does the first placement of fragments.
        super.onConfigurationChanged(newConfig);
        Bundle bundle = new Bundle();
        bundle.putInt(bundleChannelId, channelId);
        ProgramsFragment programsFragment = getProgramsFragment();
        LandscapeProgramsFragment programsLandscapeFragment = getProgramsLandscapeFragment();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // LAND
            isLandscape = true;
            // An existing landscape fragment is reused; a new one gets the channel id in its
            // arguments.
            if (programsLandscapeFragment == null) {
                programsLandscapeFragment = new LandscapeProgramsFragment();
                programsLandscapeFragment.setArguments(bundle);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.landscape_programs_fragment, programsLandscapeFragment, landscapeProgramsFragmentTag);
            ft.commit();
            // Each commit is executed at once so the next transaction sees the fragment manager's
            // updated state.
            getSupportFragmentManager().executePendingTransactions();
            // The existing programs fragment is removed first, so the same instance can then be
            // placed into the slider container.
            if (programsFragment != null) {
                FragmentTransaction ftp = getSupportFragmentManager().beginTransaction();
                ftp.remove(programsFragment);
                ftp.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            if (programsFragment == null) {
                programsFragment = new ProgramsFragment();
                programsFragment.setArguments(bundle);
            }
            FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
            fts.replace(R.id.slider_programs_fragment, programsFragment, programsFragmentTag);
            fts.commit();
            getSupportFragmentManager().executePendingTransactions();
            // Posting waits until the new layout has run, so updateVideoSurfaces reads the new
            // window size instead of returning on a zero size.
            findViewById(R.id.slider_programs_fragment).post(new Runnable() {

                @Override
                public void run() {
                    // While the player waits for a start command, the controls stay on screen;
                    // otherwise the status bar is checked and the info overlay shown.
                    if (vlcPlayer.waitForStartCommand) {
                        vlcPlayer.vlcMediacontrol.showControlAndDontHide();
                    } else {
                        mooviApp.checkStatusBar(that);
                        showInfo();
                    }
                    updateVideoSurfaces();
                    ProgramsFragment mProgramsFragment = getProgramsFragment();
                    if (mProgramsFragment != null) {
                        mProgramsFragment.setupBundleProperties();
                        mProgramsFragment.reloadViewPager();
                        mProgramsFragment.notifyAllDataChange();
                        mProgramsFragment.autoRefreshCurrentProgram();
                    }
                    if (mProgramInfoDrawer.isOpened()) {
                        mProgramInfoDrawer.adjustWidth();
                    }
                }
            });
        } else {
            // PORTRAIT
            isLandscape = false;
            // In portrait both fragments are removed, and only the programs fragment is placed
            // back, into the portrait container.
            if (programsFragment != null) {
                FragmentTransaction ftp = getSupportFragmentManager().beginTransaction();
                ftp.remove(programsFragment);
                ftp.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            if (programsLandscapeFragment != null) {
                FragmentTransaction ftp = getSupportFragmentManager().beginTransaction();
                ftp.remove(programsLandscapeFragment);
                ftp.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            if (programsFragment == null) {
                programsFragment = new ProgramsFragment();
                programsFragment.setArguments(bundle);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.programs_fragment, programsFragment, programsFragmentTag);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
            // Same follow-up as the landscape branch, run after the portrait layout has been
            // measured.
            findViewById(R.id.programs_fragment).post(new Runnable() {
                @Override
                public void run() {
                    if (vlcPlayer.waitForStartCommand) {
                        vlcPlayer.vlcMediacontrol.showControlAndDontHide();
                    } else {
                        mooviApp.checkStatusBar(that);
                        showInfo();
                    }
                    updateVideoSurfaces();
                    ProgramsFragment mProgramsFragment = getProgramsFragment();
                    if (mProgramsFragment != null) {
                        mProgramsFragment.setupBundleProperties();
                        mProgramsFragment.reloadViewPager();
                        mProgramsFragment.notifyAllDataChange();
                        mProgramsFragment.autoRefreshCurrentProgram();
                    }
                    if (mProgramInfoDrawer.isOpened()) {
                        mProgramInfoDrawer.adjustWidth();
                    }
                }
            });
        }


        mooviApp.checkStatusBar(this);
    }

    /**
     * Returns null when no fragment carries the tag.
     */
    public ProgramsFragment getProgramsFragment() {
        return (ProgramsFragment) getSupportFragmentManager().findFragmentByTag(programsFragmentTag);
    }

    public LandscapeProgramsFragment getProgramsLandscapeFragment() {
        return (LandscapeProgramsFragment) getSupportFragmentManager().findFragmentByTag(landscapeProgramsFragmentTag);
    }



    public void autoRefreshCurrentProgram() {
        autoRefreshCurrentProgram(true);
    }
    /**
     * The title and big icon are always refreshed; the fragments are refreshed only when
     * newRequestNeeded is true.
     */
    public void autoRefreshCurrentProgram(boolean newRequestNeeded) {
        setupTitle();
        if (!newRequestNeeded) return;
        ProgramsFragment mProgramsFragment = getProgramsFragment();
        if (mProgramsFragment != null) {
            mProgramsFragment.autoRefreshCurrentProgram();
        }
        // The landscape fragment's current program is reloaded only in landscape.
        if (isLandscape) {
            LandscapeProgramsFragment landscapeProgramsFragment = getProgramsLandscapeFragment();
            if (landscapeProgramsFragment != null) {
                landscapeProgramsFragment.reloadLandscapeCurrentProgram();
            }
        }
    }

    public VlcPlayer getVlcPlayer() {
        return vlcPlayer;
    }

    public void requestNewCurrentProgram(final int newChannelId, long startTime, final boolean autoRefresh) {
        // With start time 0 the current program's start is used; with no current program or no
        // start time, no request is made.
        if (startTime == 0) {
            Program currentProgram = mooviApp.getCurrentUser().currentProgram;
            if (currentProgram == null || currentProgram.timeStart == null) return;
            startTime = currentProgram.timeStart.getTime();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", mooviApp.getCurrentUser().authKey);
        params.put("cid", Integer.toString(newChannelId));
        // The API takes seconds: a start time of 90000 ms is sent as 90.
        params.put("starttime", Long.toString(startTime/1000));
        MyJsonObjectRequest jsObjectRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("program/fullinfo", params), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("MOOVI", "Response: " + response.toString());
                    // A response carrying error_description is a failure: critical error codes
                    // trigger a re-login and the rest are shown as a toast.
                    if (response.has("error_description")) {
                        // request failed
                        if (Moovi.isErrorCritical(response.getInt("error"))) {
                            try {
                                mooviApp.reLogin(that);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(that, response.getString("error_description"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // request success
                        Program newProgram = new Program();
                        newProgram.setChannel(mooviApp.getCurrentUser().getChannelById(newChannelId));
                        newProgram.fillFromJson(response.getJSONObject("program"));
                        // A program without a start time is dropped, so the current program stays
                        // unchanged.
                        if (newProgram.timeStart == null) return;
                        mooviApp.getCurrentUser().currentProgram = newProgram;
                        // The big icon is fetched only if it has not been downloaded yet.
                        if (!newProgram.isBigIconDownloaded()) {
                            newProgram.getLogoBigAcync(that);
                        }
                        // The full info is all there is: without a big icon URL, asking again
                        // from setupBigIcon would repeat this request without end.
                        if (autoRefresh || !newProgram.iconBigUrl.equals("")) {
                            // With autoRefresh false this call refreshes only the title and big
                            // icon, not the fragments.
                            that.autoRefreshCurrentProgram(autoRefresh);
                        } else {
                            hideVideoIconContainer();
                        }
                        // A successful response extends the validity of the user's auth key.
                        User currentUser = mooviApp.getCurrentUser();
                        if (currentUser != null && currentUser.valid) {
                            currentUser.refreshAuthkeyExpire();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //request failed
                try {
                    // Any exception raised while showing the toast is swallowed.
                    Toast.makeText(that, R.string.connection_error, Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }
        });
        volleyQueue.add(jsObjectRequest);
    }

    /**
     * display Title in overlay
     */
    public void setupTitle() {
        if (mooviApp.getCurrentUser() != null) {
            Channel currentChannel = mooviApp.getCurrentUser().getChannelById(channelId);
            TextView channelNameTv = findViewById(R.id.toolbar_name);
            // Shows "n/a" when the channel id is not in the user's channel list.
            channelNameTv.setText(currentChannel == null ? "n/a" : currentChannel.name);
            setupBigIcon();
        }
    }

    /**
     * display Big icon on video surface when no signal
     */
    public void setupBigIcon() {
        if (mooviApp.getCurrentUser() == null) return;
        Program currentProgram = mooviApp.getCurrentUser().currentProgram;
        // The icon is shown only while the player waits for a start command and a current program
        // with a start time exists; otherwise it is hidden.
        if (currentProgram == null || vlcPlayer == null || !vlcPlayer.waitForStartCommand || currentProgram.timeStart == null) {
            hideVideoIconContainer();
            return;
        }
        // No bitmap and no URL triggers a full-info request without fragment refresh; a loaded
        // bitmap is shown and, blurred, used as background; a URL without a bitmap yet leaves the
        // view as it is.
        if (currentProgram.iconBig == null && currentProgram.iconBigUrl.equals("")) {
            requestNewCurrentProgram(currentProgram.channel.id, currentProgram.timeStart.getTime(), false);
        } else if (currentProgram.iconBig != null) {
            programVideoIconContainer.setVisibility(View.VISIBLE);
            ImageView programVideoIcon = programVideoIconContainer.findViewById(R.id.program_video_icon);
            programVideoIcon.setImageBitmap(currentProgram.iconBig);
            Bitmap background = (new BlurBuilder()).blur(this, currentProgram.iconBig);
            Drawable drawable = new BitmapDrawable(getResources(), background);
            programVideoIconContainer.setBackground(drawable);
        }
    }


    private void initVideoSurface() {
        try {
            // A new player is created on every call; errors during setup are only printed.
            vlcPlayer = new VlcPlayer(this);
            vlcPlayer.setVideoSurface(mVideoSurface, videoLayoutListener);
            // Places the fragments and, through the posted Runnable, sizes the surfaces for the
            // current orientation.
            onConfigurationChanged(getResources().getConfiguration());
            vlcPlayer.vlcMediacontrol.attachToView((ViewGroup) mVideoSurfaceFrame.findViewById(R.id.video_mediacontroller));
            vlcPlayer.vlcMediacontrol.setPlayerService(vlcPlayer);
            vlcPlayer.vlcMediacontrol.setMediaPlayer(vlcPlayer.getMediaPlayer());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroyVideoSurface() {
        if (vlcPlayer != null) {
            // The player is stopped first, then detached from its surface and controls, and
            // released last.
            vlcPlayer.stopPlayBack();
            vlcPlayer.clearVideoSurface();
            vlcPlayer.vlcMediacontrol.clear();
            vlcPlayer.release();
        }
    }

    /**
     * Handle resize of the surface view
     */
    private void updateVideoSurfaces() {
        int sw = getWindow().getDecorView().getWidth();
        int sh;
        Resources resources = that.getResources();
        if (isLandscape) {
            // land/fullscreen
            sh = getWindow().getDecorView().getHeight();
        } else {
            // portrait, 16:9
            sh = (int) Math.ceil(getWindow().getDecorView().getWidth() * 9 / 16);
        }
        // sanity check
        if (sw * sh == 0) {
            return;
        }

        // force surface buffer size
        try {
            // The VLC window size is forced only for the VLC engine.
            if (vlcPlayer != null && VlcPlayer.videoEngine == VlcPlayer.VLC_ENGINE)
                vlcPlayer.getMediaPlayer().getVLCVout().setWindowSize(sw, sh);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set frame size
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        lp.width = sw;
        lp.height = sh;
        mVideoView.setLayoutParams(lp);

        // correct toolbar background
        int toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);
        mToolbar.setBackgroundResource(isLandscape ? R.color.mediacontrolBackground : R.color.background);

        // correct player width and height
        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = sw;
        lp.height = sh;
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
        // In portrait the video sits below the toolbar; in landscape it starts at the top and the
        // toolbar overlays it.
        int topMargin = isLandscape ? 0 : toolbarHeight;
        mp.setMargins(0, topMargin, 0, 0);
        mVideoSurfaceFrame.setLayoutParams(lp);
        if (!isLandscape) {
            // Portrait keeps the toolbar opaque, since hideInfo fades it only in landscape.
            mToolbar.setAlpha(1);
        }
        // In landscape the controls are moved down by the toolbar height so the overlay toolbar
        // does not cover them.
        vlcPlayer.vlcMediacontrol.setTopMargin(isLandscape ? getResources().getDimensionPixelSize(R.dimen.toolbar_height) : 0);
        try {
            // The controls are shown only when hiding is not blocked and the player is not waiting
            // for a start command.
            if (vlcPlayer != null && vlcPlayer.vlcMediacontrol != null && !vlcPlayer.vlcMediacontrol.blockHidingOfControl && !vlcPlayer.waitForStartCommand) {
                vlcPlayer.vlcMediacontrol.showControl();
            }
        } catch (Exception e) {
            // no player in memory, do nothing
            e.printStackTrace();
        }

    }

    /**
     * Adds a new pin fragment under the pin tag on each call; hideParentalPin removes the fragment
     * found under that tag.
     */
    public void showParentalPinPopup() {
        pinCodeContainer.setVisibility(View.VISIBLE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment parentalPinFragment = new ParentalPinFragment();
        ft.add(R.id.pin_code_container, parentalPinFragment, parentalPinFragmentTag);
        ft.show(parentalPinFragment);
        ft.commit();
    }

    /**
     * Hides the container, removes the pin fragment and closes the soft keyboard.
     */
    public void hideParentalPin() {
        pinCodeContainer.setVisibility(View.GONE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment previous = getSupportFragmentManager().findFragmentByTag(parentalPinFragmentTag);
        ft.remove(previous);
        ft.commit();
        hideKeyPad();
    }

    public void loadFullEpgCache() {
        // new list, the previous one may be shared with the application cache
        programsCache = new ArrayList<Program>();
        // A list already held by the application for this channel is reused as is and no request
        // is made.
        if (mooviApp.channelProgramsCache.containsKey(Integer.toString(channelId))) {
            programsCache = mooviApp.channelProgramsCache.get(Integer.toString(channelId));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", mooviApp.getCurrentUser().authKey);
        params.put("cid", Integer.toString(channelId));
        // the answer belongs to the channel asked for, even if another is shown by then
        final int programsChannelId = channelId;
        // Results are added to this captured list, which the application cache then stores under
        // the captured channel id, so a later switch that replaces programsCache does not receive
        // them.
        final ArrayList<Program> channelPrograms = programsCache;
        MyJsonObjectRequest jsObjectRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("program/listall", params), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("MOOVI", "Response: " + response.toString());
                    if (response.has("error_description")) {
                        // request failed
                        if (Moovi.isErrorCritical(response.getInt("error"))) {
                            try {
                                mooviApp.reLogin(that);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(that, response.getString("error_description"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // request success
                        Program newProgram;
                        JSONArray programs = response.getJSONArray("programs");
                        Channel currentChannel = mooviApp.getCurrentUser().getChannelById(programsChannelId);
                        for (int i = 0; i < programs.length(); i++) {
                            // Each program arrives as a JSON array and is parsed by fillFromArray.
                            JSONArray programData = programs.getJSONArray(i);
                            newProgram = new Program();
                            newProgram.setChannel(currentChannel);
                            newProgram.fillFromArray(programData);
                            channelPrograms.add(newProgram);
                        }
                        mooviApp.channelProgramsCache.put(Integer.toString(programsChannelId), channelPrograms);
                        User currentUser = mooviApp.getCurrentUser();
                        if (currentUser != null && currentUser.valid) {
                            currentUser.refreshAuthkeyExpire();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //request failed
                try {
                    Toast.makeText(that, R.string.connection_error, Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }
        });
        volleyQueue.add(jsObjectRequest);
    }

    /**
     * Matches a program whose half-open range [timeStart, timeEnd) holds the time: with start 1000
     * and end 2000, 1999 matches and 2000 does not. Returns null for an empty list.
     */
    private Program getCurrentProgramByTime(long playTime) {
        for (Program program : programsCache) {
            if (program.timeStart.getTime() <= playTime && playTime < program.timeEnd.getTime()) {
                return program;
            }
        }
        return null;
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }

    @Override
    public void throwToTimeshift(int channelId, long playTime) {
        Log.d("MOOVI", "THROW TO TIMESHIFT FROM TV ACTIVITY >>> " + channelId + "; " + playTime);
        if (mProgramInfoDrawer.isOpened()) {
            mProgramInfoDrawer.close();
        }
        if (isLandscape) {
            LandscapeProgramsFragment programsFragment = getProgramsLandscapeFragment();
            if (programsFragment != null) {
                programsFragment.closeSliderUpPanel();
            }
        }
        this.channelId = channelId;
        loadFullEpgCache();
        vlcPlayer.playTime = playTime;
        vlcPlayer.waitForStartCommand = false;
        vlcPlayer.vlcMediacontrol.setArchive();
        mooviApp.getCurrentUser().currentChannelId = this.channelId;
        // Right after loadFullEpgCache this finds a program only if the channel's list was already
        // in the application cache; otherwise the list is still empty and the current program
        // becomes null.
        mooviApp.getCurrentUser().currentProgram = getCurrentProgramByTime(playTime);
        vlcPlayer.reloadPlayback();
        // Passing false refreshes only the title and big icon.
        autoRefreshCurrentProgram(false);
    }

    @Override
    public void throwToChannel(int channelId, boolean autoPlay) {
        this.channelId = channelId;
        loadFullEpgCache();
        vlcPlayer.playTime = System.currentTimeMillis();
        vlcPlayer.vlcMediacontrol.setLive();
        mooviApp.getCurrentUser().currentChannelId = this.channelId;
        Channel channel = mooviApp.getCurrentUser().getCurrentChannel();
        mooviApp.getCurrentUser().currentProgram = getCurrentProgramByTime(channel.program_begin_time.getTime());
        if (autoPlay) {
            vlcPlayer.reloadPlayback();
        } else {
            vlcPlayer.vlcMediacontrol.waitForPlayCommand();
        }
        autoRefreshCurrentProgram();
    }

    @Override
    public void showStreamError(String errorMessage) {
        // An empty message only hides the icon; any other message is shown, the player is marked
        // as waiting, and the big icon is set up again.
        if (errorMessage.equals("")) {
            hideVideoIconContainer();
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            vlcPlayer.waitForStartCommand = true;
            setupBigIcon();
        }
    }

    public void onBackPressed() {
        // The first back press closes an open drawer; only a later one finishes the activity,
        // without saving state.
        if (mProgramInfoDrawer.isOpened()) {
            mProgramInfoDrawer.close();
        } else {
            doNotSaveCache = true;
            finish();
        }
    }

    @Override
    public void showInfo() {
        // In landscape the toolbar and the current-program view fade in on the UI thread; in
        // portrait the toolbar is simply made opaque.
        if (isLandscape) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToolbar.animate().alpha(1).start();
                    mLandscapeProgram.animate().alpha(1).start();
                }
            });
        } else {
            mToolbar.setAlpha(1);
        }
    }

    @Override
    public void hideInfo() {
        // Hiding applies only to the landscape overlay; the portrait toolbar stays visible.
        if (isLandscape) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToolbar.animate().alpha(0).start();
                    mLandscapeProgram.animate().alpha(0).start();
                }
            });
        }
    }

    @Override
    public void hideVideoIconContainer() {
        programVideoIconContainer.setVisibility(View.GONE);
    }

    public void back(View view) {
        ViewGroup controlContainer = (ViewGroup) view.getParent();
        // The button acts as back only while its container is visible; when the container is faded
        // out, the tap goes to the video frame instead.
        if (controlContainer.getAlpha() > 0) {
            onBackPressed();
        } else {
            mVideoSurfaceFrame.performClick();
        }
    }

    public void drawerBack(View view) {
        if (mProgramInfoDrawer.isOpened()) {
            mProgramInfoDrawer.close();
        }
    }

    public void markFavorite(View v) {
        // In landscape with hidden controls the first tap only shows them; otherwise the favorite
        // state is toggled and the button image updated.
        if (!vlcPlayer.vlcMediacontrol.controlVisible && isLandscape) {
            vlcPlayer.vlcMediacontrol.showControl();
        } else {
            channelFavoriteClicked();
            favoriteButton.setImageResource(mooviApp.isChannelInFavorites(channelId) ? R.drawable.favorite_selected : R.drawable.favorite);
        }
    }

    /**
     * on user click favorite channel button
     */
    public void channelFavoriteClicked() {
        // The current channel id as a string is looked up in favoritesArray: a match removes the
        // record by the parsed id, otherwise a record is added.
        String currentId = mooviApp.getCurrentUser().currentChannelId.toString();
        if (mooviApp.favoritesArray.contains(currentId)) {
            mooviApp.removeMyContentTvRecord(this, Integer.parseInt(currentId), null, true);
        } else {
            mooviApp.addMyContentTvRecord(this, 0, true);
        }
    }

    public void clickEpgReload(View view) {
        mooviApp.reLogin(this);
    }

    @Override
    public void iconLoaded(ObjectWithIcon program, boolean big) {
        setupBigIcon();
    }
}
