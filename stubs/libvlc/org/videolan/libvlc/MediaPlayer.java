// Stand-in for libVLC's MediaPlayer (not the real library): a renderer that shows no picture. It
// keeps the player's state (media, playing or paused, time, audio tracks) and sends its events on
// the main looper as a player does: Buffering up to 100 and Playing after play(), Paused,
// Stopped, and EndReached then Stopped when endReached() says the stream ran out.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MediaPlayer {

    public static class Event {
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Every media reports these same three fixed tracks here, whereas libVLC lists the tracks
     * actually found in the stream.
     */
    private static final TrackDescription[] AUDIO_TRACKS = {
            new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1"), new TrackDescription(2, "Track 2")};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout();
    private EventListener listener;
    private Media media;
    private boolean playing = false;
    private long time = 0;
    private long startedAt = 0;
    private int audioTrack = -1;
    private boolean released = false;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        time = media.startTime();
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) return;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (audioTrack == -1) audioTrack = 1;
        // Buffering arrives at 0, 50 and 100 percent at once after play(), with no Opening event
        // or network wait as in libVLC.
        for (int percent = 0; percent <= 100; percent += 50) {
            send(Event.Buffering, percent);
        }
        send(Event.Playing, 0);
    }

    public void pause() {
        if (!playing) return;
        time = getTime();
        playing = false;
        send(Event.Paused, 0);
    }

    public void stop() {
        time = getTime();
        playing = false;
        send(Event.Stopped, 0);
    }

    /** The stream ran out: the player stops at its end. */
    public void endReached() {
        time = getTime();
        playing = false;
        send(Event.EndReached, 0);
        send(Event.Stopped, 0);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Position in the media in ms. */
    public long getTime() {
        // The position is counted on the uptime clock since play(), not from decoded frames as in
        // libVLC, so it advances with no stream.
        return playing ? time + SystemClock.uptimeMillis() - startedAt : time;
    }

    public int getAudioTrack() {
        return media == null ? -1 : audioTrack;
    }

    public boolean setAudioTrack(int id) {
        for (TrackDescription track : AUDIO_TRACKS) {
            if (track.id == id) {
                audioTrack = id;
                return true;
            }
        }
        return false;
    }

    public TrackDescription[] getAudioTracks() {
        return media == null ? null : AUDIO_TRACKS.clone();
    }

    public void release() {
        released = true;
        playing = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isReleased() {
        return released;
    }

    private void send(final int type, final float buffering) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onEvent(new Event(type, buffering));
            }
        });
    }
}
