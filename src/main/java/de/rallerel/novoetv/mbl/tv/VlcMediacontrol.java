/*
 * Drives a playback control overlay over a VLC MediaPlayer through the VlcPlayer wrapper.
 * setPlayerService and setMediaPlayer come before attachToView, which inflates the layout, wires
 * the buttons and starts a one-second tick that refreshes the controls. Clicks change the state
 * flags (live, vod, fast_rewind_time, needToReloadOnTouch, blockHidingOfControl) and post delayed
 * runnables on one main-thread Handler. playbackWaiting, playbackOk and playbackError switch the
 * buffering indicator and the error state, and clear() removes every pending runnable, including
 * the tick, together with the inflated view.
 */
package de.rallerel.novoetv.mbl.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.intarfaces.PlaybackActivity;

import java.util.Date;

import org.videolan.libvlc.MediaPlayer;

/**
 * The controls over the video: play/pause, rewind and forward (archive and film), the position,
 * the audio track and the orientation lock. A tap on the video shows them; showControl hides them
 * again after HIDE_DELAY, together with the activity's info.
 */
public class VlcMediacontrol implements View.OnClickListener {
    /**
     * Milliseconds the controls stay up after showControl before hideRunnable fires.
     */
    static final int HIDE_DELAY = 4000;
    /**
     * Each rewind or forward tap moves the position by 30 s.
     */
    static final int REWIND_STEP = 30000;
    /**
     * Wait after the last tap before the gathered offset is applied; each tap restarts this wait.
     */
    static final int REWIND_APPLY_DELAY = 1500;

    public boolean live = true;
    public boolean vod = false;
    /** Rewind (negative) or forward offset in ms the user is still tapping together. */
    public long fast_rewind_time = 0;
    /**
     * Set by playbackError and cleared by playbackOk; while it is set, a tap on the video calls
     * playPausePlayback and the play icon shows.
     */
    public boolean needToReloadOnTouch = false;
    /**
     * True while the controls are held open, as when waiting for play or after an error; a tap on
     * the video then keeps them up instead of hiding them.
     */
    public boolean blockHidingOfControl = false;
    public boolean controlVisible = false;

    PlaybackActivity mActivity;
    VlcPlayer mPlayer;
    MediaPlayer mMediaPlayer;
    ViewGroup mContainer;
    View mControlView;
    /**
     * All delayed work runs on the main looper, so the runnables may touch views.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControl();
        }
    };

    final Runnable rewindRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: playTime 600000 ms and two rewind taps (-60000) seek to 540000. The result
            // is clamped at 0, so rewinding past the start begins at 0, and the offset is reset
            // before the seek.
            long time = Math.max(0, mPlayer.playTime + fast_rewind_time);
            fast_rewind_time = 0;
            // A film stores the new position in playTime and reloads the stream; archive hands the
            // time to startTimeshift. Live never gets here because its rewind and forward buttons
            // are hidden.
            if (vod) {
                mPlayer.playTime = time;
                mPlayer.reloadPlayback();
            } else {
                mPlayer.startTimeshift(time);
            }
        }
    };

    final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            updateControls();
            // the sensor released the lock: the screen follows the device again
            if (Moovi.needToResetOrientation) {
                Moovi.needToResetOrientation = false;
                ((Activity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            // Reposts itself every second until clear() removes all callbacks.
            mHandler.postDelayed(this, 1000);
        }
    };

    public VlcMediacontrol(PlaybackActivity activity) {
        mActivity = activity;
    }

    public void setPlayerService(VlcPlayer player) {
        mPlayer = player;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    /**
     * Inflates the controls into view; a tap on the view's parent (the video) shows or hides them.
     */
    public void attachToView(ViewGroup view) {
        mContainer = view;
        // The view is inflated without being attached and then added, so its layout params come
        // from the container; setTopMargin later casts them to MarginLayoutParams.
        mControlView = LayoutInflater.from(view.getContext()).inflate(R.layout.view_mediacontrol, view, false);
        view.addView(mControlView);
        ((View) view.getParent()).setOnClickListener(this);
        int[] buttons = {R.id.mediacontrol_play, R.id.mediacontrol_rewind, R.id.mediacontrol_forward, R.id.mediacontrol_audio, R.id.mediacontrol_orientation};
        for (int id : buttons) {
            mControlView.findViewById(id).setOnClickListener(this);
        }
        // Uses mPlayer, so setPlayerService must already have been called.
        mPlayer.setBufferingProgressBar(mControlView.findViewById(R.id.mediacontrol_buffering));
        mHandler.post(tickRunnable);
    }

    public void setTopMargin(int margin) {
        if (mControlView == null) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mControlView.getLayoutParams();
        lp.topMargin = margin;
        mControlView.setLayoutParams(lp);
    }

    public void clear() {
        // Removes the hide, rewind and tick runnables, so a rewind that is still pending is not
        // applied.
        mHandler.removeCallbacksAndMessages(null);
        if (mContainer != null) mContainer.removeAllViews();
        mControlView = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mediacontrol_play) {
            mPlayer.playPausePlayback();
        } else if (id == R.id.mediacontrol_rewind || id == R.id.mediacontrol_forward) {
            // Taps add up: rewind, rewind, forward gives -30000. Each tap pushes the seek back, so
            // it happens 1.5 s after the last tap.
            fast_rewind_time += id == R.id.mediacontrol_rewind ? -REWIND_STEP : REWIND_STEP;
            mHandler.removeCallbacks(rewindRunnable);
            mHandler.postDelayed(rewindRunnable, REWIND_APPLY_DELAY);
        } else if (id == R.id.mediacontrol_audio) {
            chooseAudioTrack();
        } else if (id == R.id.mediacontrol_orientation) {
            Activity activity = (Activity) mActivity;
            boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // Switches to the opposite orientation while still following the sensor within it;
            // Moovi.orientationLocked records the lock.
            activity.setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            Moovi.orientationLocked = true;
        } else if (needToReloadOnTouch) {
            // tap on the video after a stream error loads it again
            mPlayer.playPausePlayback();
        } else if (controlVisible && !blockHidingOfControl) {
            hideControl();
            return;
        }
        // All other paths end here: held controls are shown again without a timer, and the others
        // restart the 4 s hide timer.
        if (blockHidingOfControl) {
            showControlAndDontHide();
        } else {
            showControl();
        }
    }

    private void chooseAudioTrack() {
        // With no media player, or no track list from it, no dialog opens.
        final MediaPlayer.TrackDescription[] tracks = mMediaPlayer == null ? null : mMediaPlayer.getAudioTracks();
        if (tracks == null) return;
        String[] names = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            names[i] = tracks[i].name;
        }
        new AlertDialog.Builder(mContainer.getContext())
                .setTitle(R.string.tv_audio)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog index picks the track, and its VLC track id, not the index,
                        // is passed on.
                        mPlayer.setAudioTrack(tracks[which].id);
                    }
                })
                .show();
    }

    /**
     * Live hides rewind and forward and shows the live label; archive shows clock time; vod shows
     * elapsed time.
     */
    public void setLive() {
        live = true;
        vod = false;
        updateControls();
    }

    public void setArchive() {
        live = false;
        vod = false;
        updateControls();
    }

    public void setVod() {
        live = false;
        vod = true;
        updateControls();
    }

    /**
     * Nothing plays until the user presses play; the controls stay up meanwhile.
     */
    public void waitForPlayCommand() {
        mPlayer.waitForStartCommand = true;
        showControlAndDontHide();
    }

    public void showControl() {
        // The hold is cleared first, so a timed show undoes an earlier showControlAndDontHide.
        blockHidingOfControl = false;
        show();
        mHandler.removeCallbacks(hideRunnable);
        mHandler.postDelayed(hideRunnable, HIDE_DELAY);
    }

    public void showControlAndDontHide() {
        // Any pending hide is cancelled, so the controls stay until hideControl runs or
        // showControl restarts the timer.
        blockHidingOfControl = true;
        mHandler.removeCallbacks(hideRunnable);
        show();
    }

    private void show() {
        if (mControlView == null) return;
        controlVisible = true;
        mControlView.setVisibility(View.VISIBLE);
        updateControls();
        // The activity's info is shown and hidden together with the controls.
        mActivity.showInfo();
    }

    private void hideControl() {
        if (mControlView == null) return;
        controlVisible = false;
        mControlView.setVisibility(View.INVISIBLE);
        mActivity.hideInfo();
    }

    /**
     * Play shows while paused, waiting for the play command or after an error; pause otherwise.
     */
    public void checkPlayIcon() {
        if (mControlView == null) return;
        boolean play = mPlayer.playBackPaused || mPlayer.waitForStartCommand || needToReloadOnTouch;
        Button button = mControlView.findViewById(R.id.mediacontrol_play);
        button.setCompoundDrawablesWithIntrinsicBounds(play ? R.drawable.play : R.drawable.pause, 0, 0, 0);
        button.setText(play ? R.string.tv_play : R.string.tv_pause);
    }

    private void updateControls() {
        if (mControlView == null) return;
        checkPlayIcon();
        mControlView.findViewById(R.id.mediacontrol_rewind).setVisibility(live ? View.GONE : View.VISIBLE);
        mControlView.findViewById(R.id.mediacontrol_forward).setVisibility(live ? View.GONE : View.VISIBLE);
        // Includes the offset still being tapped, so the shown position moves with each tap before
        // the seek happens.
        long position = mPlayer.playTime + fast_rewind_time;
        String text;
        if (live) {
            text = mControlView.getContext().getString(R.string.tv_live);
        } else if (vod) {
            // playTime counts from the film start: 540000 ms shows as 09:00, and negative values
            // show 0.
            text = DateUtils.formatElapsedTime(Math.max(0, position / 1000));
        } else {
            // In archive, playTime is an epoch time and is shown as a clock time by Moovi.getTime.
            text = Moovi.getTime(new Date(position));
        }
        ((TextView) mControlView.findViewById(R.id.mediacontrol_position)).setText(text);
    }

    public void playbackWaiting() {
        if (mControlView != null) mControlView.findViewById(R.id.mediacontrol_buffering).setVisibility(View.VISIBLE);
    }

    public void playbackOk() {
        // A working stream clears the error flag, so the next tap toggles the controls again.
        needToReloadOnTouch = false;
        if (mControlView != null) mControlView.findViewById(R.id.mediacontrol_buffering).setVisibility(View.GONE);
        // The default audio track is chosen only once the player reports that it is playing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mPlayer.setDefaultAudioTrack();
        }
        checkPlayIcon();
    }

    public void playbackError() {
        // The controls stay up, showing the play icon, until the user taps to reload.
        needToReloadOnTouch = true;
        if (mControlView != null) mControlView.findViewById(R.id.mediacontrol_buffering).setVisibility(View.GONE);
        showControlAndDontHide();
    }
}
