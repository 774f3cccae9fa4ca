package de.rallerel.novoetv.mbl.tv;

import android.view.ViewGroup;

import de.rallerel.novoetv.mbl.intarfaces.PlaybackActivity;

import org.videolan.libvlc.MediaPlayer;

// SKELETON: replaced by the TV playback work
public class VlcMediacontrol {
    public boolean live = true;
    public boolean vod = false;
    public long fast_rewind_time = 0;
    public boolean needToReloadOnTouch = false;
    public boolean blockHidingOfControl = false;
    public boolean controlVisible = false;

    PlaybackActivity mActivity;
    VlcPlayer mPlayer;
    MediaPlayer mMediaPlayer;

    public VlcMediacontrol(PlaybackActivity activity) {
        mActivity = activity;
    }

    public void setPlayerService(VlcPlayer player) {
        mPlayer = player;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public void attachToView(ViewGroup view) {
    }

    public void setTopMargin(int margin) {
    }

    public void clear() {
    }

    public void setLive() {
        live = true;
        vod = false;
    }

    public void setArchive() {
        live = false;
        vod = false;
    }

    public void setVod() {
        live = false;
        vod = true;
    }

    public void waitForPlayCommand() {
        mPlayer.waitForStartCommand = true;
    }

    public void showControl() {
    }

    public void showControlAndDontHide() {
    }

    public void checkPlayIcon() {
    }

    public void playbackWaiting() {
    }

    public void playbackOk() {
        needToReloadOnTouch = false;
    }

    public void playbackError() {
        needToReloadOnTouch = true;
    }
}
