/*
 * Turns libVLC player events into state on the activity's VlcPlayer: it marks playback stalled or
 * running and reports buffering to the media control. After an unexpected stop it schedules a
 * reload for 2 seconds later. One Timer field holds the pending reload, so repeated stops restart
 * the countdown instead of stacking reloads, and release cancels it. A stop arriving while
 * ignoreOneStopEvent is set uses up the flag and skips the reload. Exceptions are only logged.
 */
package de.rallerel.novoetv.mbl.tv;

import android.app.Activity;
import android.util.Log;

import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.intarfaces.PlaybackActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.MediaPlayer;

public class VlcEventListener implements MediaPlayer.EventListener {

    /**
     * The host is also cast to Activity for runOnUiThread and the application context, so it must
     * be an Activity.
     */
    private PlaybackActivity mContext;
    private Timer reloadTimer;

    public VlcEventListener(PlaybackActivity mContext) {
        this.mContext = mContext;
    }

    public void release(){
        if(reloadTimer != null){
            reloadTimer.cancel();
            reloadTimer = null;
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        try {
            final VlcPlayer vlcPlayer = mContext.getVlcPlayer();
            switch (event.type) {
                case MediaPlayer.Event.EndReached:
                    vlcPlayer.playBackStalled = true;
                    Log.d("MOOVI", "Event: MediaPlayer.Event.EndReached");
                    break;
                case MediaPlayer.Event.Playing:
                    // Playing clears the stalled flag only for vod; for other streams it is
                    // cleared when buffering reaches 100.
                    if (vlcPlayer.vlcMediacontrol.vod)
                        vlcPlayer.playBackStalled = false;
                    Log.d("MOOVI", "Event: MediaPlayer.Event.Playing");
                    break;
                case MediaPlayer.Event.Paused:
                    Log.d("MOOVI", "Event: MediaPlayer.Event.Paused");
                    vlcPlayer.playBackStalled = true;
                    break;
                case MediaPlayer.Event.Stopped:
                    vlcPlayer.playBackStalled = true;
                    Log.d("MOOVI", "Event: MediaPlayer.Event.Stopped");
                    if (vlcPlayer.ignoreOneStopEvent) {
                        vlcPlayer.ignoreOneStopEvent = false;
                        break;
                    }
                    try {
                        // Cancelling the earlier timer means only the most recent stop leads to a
                        // reload.
                        if (reloadTimer != null) {
                            reloadTimer.cancel();
                            reloadTimer = null;
                        }
                        reloadTimer = new Timer();
                        TimerTask task = new TimerTask() {
                            public void run() {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        vlcPlayer.reloadPlayback();
                                    }
                                });
                            }
                        };
                        reloadTimer.schedule(task, 2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MediaPlayer.Event.Buffering:
                    Log.d("MOOVI", "Event: MediaPlayer.Event.Buffering");
                    vlcPlayer.playBackStalled = true;
                    vlcPlayer.vlcMediacontrol.playbackWaiting();
                    float percent = event.getBuffering();
                    Log.d("MOOVI", "Event: Percent - " + percent);
                    // Only a full buffer report counts as recovery: the stalled flag is cleared,
                    // the media control is told playback is ok and the start cache is cleared.
                    if (percent == 100) {
                        vlcPlayer.playBackStalled = false;
                        vlcPlayer.vlcMediacontrol.playbackOk();
                        try {
                            ((Moovi) ((Activity) mContext).getApplicationContext()).clearStartCache();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
