/*
 * Robolectric tests for the film player screen. The @Before method creates a fresh AppDriver and
 * logs in, and each test then opens VideoActivity directly with an intent carrying the film id,
 * the start position in ms and the autoplay flag. waitPlaying requires the app's current video to
 * be the asked id while the player runs unstalled. serverHas searches the text of the server's
 * paused or favorites JSON for a film_id. Checks read the VlcPlayer's media player, the screen's
 * texts and the requests the server records.
 */
package de.rallerel.novoetv.mbl.tv.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.start.AppDriver;
import de.rallerel.novoetv.mbl.tv.VlcPlayer;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    AppDriver driver;
    Moovi app;

    @Before
    public void logIn() {
        driver = new AppDriver();
        app = driver.app();
        driver.login("demo", "1234");
    }

    /** Opens a film as the watch list does: id, position in ms, autoPlay. */
    ActivityController<VideoActivity> open(int id, long timeMs, boolean autoPlay) {
        // The controller is built here, not through driver.launch, so driver.controller() cannot
        // find it, and tests keep the returned controller themselves. setup() runs the screen to
        // its resumed state.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("mooviVideoId", id).putExtra("mooviVideoTime", timeMs).putExtra("mooviAutoPlay", autoPlay);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    void waitPlaying(final VideoActivity video, final int id) {
        // The null check comes first, so the id is read only once the film's info has loaded.
        driver.waitUntil("film " + id + " playing", () -> app.getCurrentUser().currentVideo != null
                && app.getCurrentUser().currentVideo.id == id && video.getVlcPlayer().getMediaPlayer().isPlaying()
                && !video.getVlcPlayer().playBackStalled);
    }

    boolean serverHas(String list, int filmId) {
        // Any list name other than "paused" reads the favorites. The match is a plain text search
        // in the serialized JSON.
        String json = (list.equals("paused") ? AppDriver.server().paused("demo") : AppDriver.server().favorites("demo")).toString();
        return json.contains("\"film_id\":" + filmId);
    }

    /** The stream runs out near the end: EndReached, Stopped, and the reload 2 s later. */
    void endOfStream(VideoActivity video) {
        VlcPlayer player = video.getVlcPlayer();
        // Sets the position 30 000 ms before the film's duration, then fires the media player's
        // end-reached event.
        player.playTime = app.getCurrentUser().currentVideo.duration - 30000;
        player.getMediaPlayer().endReached();
    }

    @Test
    public void filmOpensWithItsInfoAndPlaysFromThePosition() {
        VideoActivity video = open(104, 60000, true).get();
        waitPlaying(video, 104);

        assertTrue(AppDriver.server().requests().contains("video/104/stream"));
        // The third argument allows 500 ms of drift from the requested start of 60 000 ms.
        assertEquals(60000, video.getVlcPlayer().getMediaPlayer().getTime(), 500);
        String text = AppDriver.screenText(video);
        assertTrue(text, text.contains("Полярная звезда") && text.contains("Экспедиция на север"));
    }

    @Test
    public void pauseAddsAPausedFilmAndPlayResumesAndRemovesIt() {
        VideoActivity video = open(104, 60000, true).get();
        waitPlaying(video, 104);
        VlcPlayer player = video.getVlcPlayer();

        player.playPausePlayback();
        driver.waitUntil("paused film on the server", () -> serverHas("paused", 104));
        // A pause at 60 000 ms is stored on the server as "pause_time":60, in seconds.
        assertTrue(AppDriver.server().paused("demo").toString().contains("\"pause_time\":60"));
        assertFalse(player.getMediaPlayer().isPlaying());

        player.playPausePlayback();
        driver.waitUntil("paused film removed", () -> !serverHas("paused", 104));
        assertTrue(player.getMediaPlayer().isPlaying());
    }

    /** Each control of the bar lies within the screen's width, its word on one line. */
    static void assertBarFits(VideoActivity video) {
        // The decor view's width stands for the screen width. Each control's resource name is the
        // failure message, so a failure names the control that left the screen or wrapped.
        int width = video.getWindow().getDecorView().getWidth();
        int[] controls = {R.id.mediacontrol_rewind, R.id.mediacontrol_play, R.id.mediacontrol_forward,
                R.id.mediacontrol_position, R.id.mediacontrol_audio, R.id.mediacontrol_orientation};
        for (int id : controls) {
            TextView control = video.findViewById(id);
            int[] at = new int[2];
            control.getLocationInWindow(at);
            String name = video.getResources().getResourceEntryName(id);
            // The left edge must be at least 0, the right edge at most the width, and the width
            // must be non-zero.
            assertTrue(name, at[0] >= 0 && at[0] + control.getWidth() <= width && control.getWidth() > 0);
            assertEquals(name, 1, control.getLineCount());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theControlBarFitsAndTheVideoTakesEachOrientationsSize() {
        ActivityController<VideoActivity> controller = open(104, 2345000, true);
        VideoActivity video = controller.get();
        waitPlaying(video, 104);
        View frame = video.findViewById(R.id.video_surface_frame);
        View screen = video.getWindow().getDecorView();
        driver.frames(video, 100);
        assertBarFits(video);
        // A start at 2 345 000 ms is 2345 s, which is 39 min 5 s and shows as "39:05".
        assertEquals("39:05", ((TextView) video.findViewById(R.id.mediacontrol_position)).getText().toString());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        driver.frames(video, 100);
        // In landscape the video frame fills the whole decor view.
        assertEquals(screen.getWidth(), frame.getWidth());
        assertEquals(screen.getHeight(), frame.getHeight());
        assertBarFits(video);

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        driver.frames(video, 100);
        assertEquals(screen.getWidth(), frame.getWidth());
        // In portrait the height is width × 9 / 16 with integer division. A width of 1080 gives
        // 607.
        assertEquals(screen.getWidth() * 9 / 16, frame.getHeight());
    }

    @Test
    public void withoutAutoPlayTheFilmWaitsForThePlayCommand() {
        VideoActivity video = open(103, 30000, false).get();
        driver.waitUntil("film info", () -> app.getCurrentUser().currentVideo != null);
        VlcPlayer player = video.getVlcPlayer();
        // Without autoPlay the film's info loads, but no stream is requested. playPausePlayback
        // then starts the film at the 30 000 ms position from the intent.
        assertTrue(player.waitForStartCommand);
        assertFalse(AppDriver.server().requests().contains("video/103/stream"));

        player.playPausePlayback();
        waitPlaying(video, 103);
        assertEquals(30000, player.getMediaPlayer().getTime(), 500);
    }

    @Test
    public void starAddsAndRemovesTheFilmFromFavorites() {
        VideoActivity video = open(103, 0, true).get();
        waitPlaying(video, 103);
        View star = video.findViewById(R.id.video_info_favorite);
        assertFalse(serverHas("favorites", 103));

        star.performClick();
        driver.waitUntil("favorite added", () -> serverHas("favorites", 103));
        // The app's own favorites check must follow the server after each click.
        assertTrue(app.isFilmInFavorites(103));

        star.performClick();
        driver.waitUntil("favorite removed", () -> !serverHas("favorites", 103));
        assertFalse(app.isFilmInFavorites(103));
    }

    /** The first episode strip item of the season with that index, laid out as on screen. */
    View episodeButton(VideoActivity video, int season, int position) {
        ViewGroup seasons = video.findViewById(R.id.video_info_seasons);
        RecyclerView strip = seasons.getChildAt(season).findViewById(R.id.serialsGrid);
        strip.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        strip.layout(0, 0, 2000, strip.getMeasuredHeight());
        return strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.icon_button);
    }

    @Test
    public void episodesFollowAtTheEndAndTheLastOneClosesTheScreen() {
        ActivityController<VideoActivity> controller = open(211, 0, true);
        VideoActivity video = controller.get();
        waitPlaying(video, 211);
        // Film 211 shows two seasons. Its end starts episode 212 from 0 ms and requests 212's
        // stream.
        assertEquals(2, ((ViewGroup) video.findViewById(R.id.video_info_seasons)).getChildCount());

        endOfStream(video);
        waitPlaying(video, 212);
        assertTrue(AppDriver.server().requests().contains("video/212/stream"));
        assertEquals(0, video.getVlcPlayer().getMediaPlayer().getTime(), 500);

        // a tap on the last episode plays it and opens its info; a tap there only shows info
        episodeButton(video, 1, 1).performClick();
        waitPlaying(video, 222);
        assertTrue(video.mVideoInfoDrawer.isOpened());
        episodeButton(video, 0, 0).performClick();
        driver.waitUntil("info of episode 211", () -> AppDriver.screenText(video).contains("Новые жильцы"));
        assertEquals(222, app.getCurrentUser().currentVideo.id);
        assertEquals(211, video.currentSelectedSerie);

        // The end of the last episode finishes the screen. After pause, the app no longer reports
        // that a start returns to VOD.
        endOfStream(video);
        driver.waitUntil("screen closed", video::isFinishing);
        controller.pause();
        assertFalse(app.startFromVod());
    }

    @Test
    public void startingTheAppAgainResumesTheFilmWithItsAudioTrack() {
        ActivityController<VideoActivity> controller = open(102, 1200000, true);
        VideoActivity video = controller.get();
        waitPlaying(video, 102);
        video.getVlcPlayer().setAudioTrack(2);
        // Five seconds of looper time pass after audio track 2 is chosen, so the position moves
        // past the 1 200 000 ms start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        long position = video.getVlcPlayer().playTime;
        assertTrue(position > 1200000);

        controller.pause().stop();
        // After stop, the app reports that the next start resumes VOD and has cached track 2 for
        // film 102.
        assertTrue(app.startFromVod());
        assertEquals(2, app.getFilmTrackFromCache(102));
        // Clearing the current video makes the resumed screen load the film anew, so its position
        // and track come from the saved state.
        app.getCurrentUser().currentVideo = null;

        driver.start();
        driver.follow(ChannelsActivity.class);
        VideoActivity resumed = driver.follow(VideoActivity.class);
        waitPlaying(resumed, 102);
        // The resumed film must start within 500 ms of the saved position and with track 2
        // selected.
        assertEquals(position, resumed.getVlcPlayer().getMediaPlayer().getTime(), 500);
        assertEquals(2, app.getCurrentUser().currentVideo.selectedTrack);
    }
}
