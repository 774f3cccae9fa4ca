/*
 * Robolectric tests that drive the live TV screen end to end through AppDriver, checking the
 * player's media URI, the views and the requests the driver's server records. Each test logs in as
 * "demo", taps a category and then a channel on the channel list, and follows the TvActivity the
 * app starts. The helpers build on one another: openChannel is login followed by tapChannel, and
 * waitPlaying and relSeconds both read the current media URI through uri. playYesterdayFromGuide
 * turns the guide pager to the page before today and starts an archive stream.
 */
package de.rallerel.novoetv.mbl.tv.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.models.Category;
import de.rallerel.novoetv.mbl.models.Channel;
import de.rallerel.novoetv.mbl.models.MycontentRecord;
import de.rallerel.novoetv.mbl.models.Program;
import de.rallerel.novoetv.mbl.start.AppDriver;
import de.rallerel.novoetv.mbl.tv.VlcPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    /**
     * JUnit makes a new test instance for each method, so this runs once per test. AppDriver's
     * constructor resets the server and Moovi's static fields, which keeps favorites, paused items
     * and the last PIN result from leaking between tests.
     */
    final AppDriver driver = new AppDriver();

    TvActivity openChannel(String category, int channelId) {
        return tapChannel(login(), category, channelId);
    }

    ChannelsActivity login() {
        return driver.login("demo", "1234");
    }

    /**
     * The category label must equal the text exactly. idle() lets the list refill before it is
     * scanned. If the channel id is not in the list, nothing is clicked, and follow fails after
     * AppDriver's 15 s wait.
     */
    TvActivity tapChannel(ChannelsActivity channels, String category, int channelId) {
        LinearLayout categories = channels.findViewById(R.id.categories);
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (((TextView) categories.getChildAt(i)).getText().toString().equals(category)) categories.getChildAt(i).performClick();
        }
        driver.idle();
        ListView list = channels.findViewById(R.id.channels_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Channel) list.getItemAtPosition(i)).id == channelId) list.performItemClick(list.getChildAt(i), i, i);
        }
        return driver.follow(TvActivity.class);
    }

    /**
     * All three conditions must hold in one check. A stream that is playing but stalled does not
     * pass, and neither does a stream playing some other URL.
     */
    void waitPlaying(final TvActivity tv, final String url) {
        driver.waitUntil("playing " + url, () -> tv.getVlcPlayer().getMediaPlayer().isPlaying()
                && !tv.getVlcPlayer().playBackStalled && uri(tv).contains(url));
    }

    static String uri(TvActivity tv) {
        VlcPlayer player = tv.getVlcPlayer();
        // Returns an empty string while no media is set, so contains and indexOf checks give false
        // or -1 instead of throwing.
        return player.getMediaPlayer().getMedia() == null ? "" : player.getMediaPlayer().getMedia().getUri().toString();
    }

    /** Seconds back from now in a rewritten record URL. */
    static long relSeconds(TvActivity tv) {
        String u = uri(tv);
        // The number sits between "timeshift_rel-", whose 14 characters explain the +14, and
        // ".m3u8". For "...mono-timeshift_rel-20.m3u8" this gives 20. If either marker is absent,
        // substring or parseLong throws.
        return Long.parseLong(u.substring(u.indexOf("timeshift_rel-") + 14, u.indexOf(".m3u8")));
    }

    /**
     * A linear scan that returns true at the first item whose channel_id matches. optInt gives 0
     * for an item that has no such key.
     */
    static boolean hasChannel(JSONArray items, int channelId) {
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optInt("channel_id") == channelId) return true;
        }
        return false;
    }

    static int playIcon(TvActivity tv) {
        // Index 0 of getCompoundDrawables is the start (left) drawable. The shadow reports the
        // resource it was inflated from, so tests can compare it with R.drawable.play or
        // R.drawable.pause.
        return shadowOf(((Button) tv.findViewById(R.id.mediacontrol_play)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** Taps the second program of yesterday's guide page and waits for its archive stream. */
    Program playYesterdayFromGuide(final TvActivity tv) {
        // Waits for the activity's program cache first, so the guide pages have data to show.
        // Today's page is DAYS_BACK, so DAYS_BACK - 1 is yesterday, and the pager jumps there
        // without smooth scrolling.
        driver.waitUntil("full program list", () -> !tv.programsCache.isEmpty());
        final ProgramsFragment guide = tv.getProgramsFragment();
        ((ViewPager) tv.findViewById(R.id.programs_pager)).setCurrentItem(ProgramsFragment.DAYS_BACK - 1, false);
        // A page's ListView appears in guide.pages only once its page is created, hence the null
        // check. More than one item is needed because position 1 is tapped.
        driver.waitUntil("yesterday's programs", () -> guide.pages.get(ProgramsFragment.DAYS_BACK - 1) != null
                && guide.pages.get(ProgramsFragment.DAYS_BACK - 1).getCount() > 1);
        ListView list = guide.pages.get(ProgramsFragment.DAYS_BACK - 1);
        Program program = (Program) list.getItemAtPosition(1);
        // The click passes a null view and relies on the position alone. Waiting for
        // "timeshift_rel-" confirms that the archive URL replaced the live one.
        list.performItemClick(null, 1, 1);
        waitPlaying(tv, "timeshift_rel-");
        return program;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void channelPlaysLiveWithTodaysGuideAndTurnsToLandscape() {
        final TvActivity tv = openChannel("Общие", 1);
        waitPlaying(tv, "/stream/live/1.m3u8");
        // Opening a channel must ask the server for the live URL. The toolbar shows the channel's
        // name, and the play button shows pause while the stream plays.
        assertTrue(driver.server().requests().contains("channel/url"));
        assertTrue(tv.getVlcPlayer().isLivePlaying());
        assertEquals("Первый тестовый", ((TextView) tv.findViewById(R.id.toolbar_name)).getText().toString());
        assertEquals(R.drawable.pause, playIcon(tv));

        ViewPager pager = tv.findViewById(R.id.programs_pager);
        assertEquals("Сегодня", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // The on-air name comes from the user's channel record, and the guide must show that same
        // text on today's page.
        final String onAir = tv.mooviApp.getCurrentUser().getChannelById(1).program_name;
        driver.waitUntil("today's guide", () -> AppDriver.screenText(tv).contains(onAir));

        // another day: a future program only shows its info, Back closes it
        final ProgramsFragment guide = tv.getProgramsFragment();
        // The page one after today's holds future programs. Tapping one opens the info drawer with
        // that program's name, while the live stream keeps playing.
        final int tomorrow = ProgramsFragment.DAYS_BACK + 1;
        driver.waitUntil("tomorrow's programs", () -> guide.pages.get(tomorrow) != null && guide.pages.get(tomorrow).getCount() > 0);
        guide.pages.get(tomorrow).performItemClick(null, 0, 0);
        assertTrue(tv.mProgramInfoDrawer.isOpened());
        assertEquals(((Program) guide.pages.get(tomorrow).getItemAtPosition(0)).name,
                ((TextView) tv.findViewById(R.id.program_info_name)).getText().toString());
        assertTrue(tv.getVlcPlayer().isLivePlaying());
        tv.onBackPressed();
        assertFalse(tv.mProgramInfoDrawer.isOpened());

        // the bar's live text stays on one line at a phone's width
        driver.frames(tv, 100);
        TextView position = tv.findViewById(R.id.mediacontrol_position);
        assertEquals("Прямой эфир", position.getText().toString());
        assertEquals(1, position.getLineCount());

        // Adding the "+land" qualifier and applying the configuration change through the driver's
        // controller makes the landscape programs fragment get added.
        RuntimeEnvironment.setQualifiers("+land");
        driver.controller(tv).configurationChange();
        driver.frames(tv, 100);
        assertTrue(tv.getProgramsLandscapeFragment().isAdded());
        // the current program's strip leaves the control bar uncovered
        int[] strip = new int[2];
        int[] bar = new int[2];
        tv.findViewById(R.id.program_current_fragment).getLocationInWindow(strip);
        ((View) position.getParent()).getLocationInWindow(bar);
        // Both positions are window coordinates. The strip's bottom edge, its top y plus its
        // height, must not pass below the top y of the control bar's parent.
        assertTrue(strip[1] + tv.findViewById(R.id.program_current_fragment).getHeight() <= bar[1]);
        // In landscape the portrait programs fragment is hosted inside the slider container, and
        // the landscape name view shows the same on-air program.
        assertEquals(R.id.slider_programs_fragment, ((View) tv.getProgramsFragment().getView().getParent()).getId());
        assertEquals(onAir, ((TextView) tv.findViewById(R.id.landscape_program_name)).getText().toString());
        assertTrue(tv.getVlcPlayer().getMediaPlayer().isPlaying());
    }

    @Test
    public void pastProgramFromTheGuidePlaysFromTheArchive() {
        TvActivity tv = openChannel("Общие", 1);
        waitPlaying(tv, "/stream/live/1.m3u8");
        Program program = playYesterdayFromGuide(tv);

        assertTrue(driver.server().requests().contains("channel/record_url"));
        assertFalse(tv.getVlcPlayer().isLivePlaying());
        assertEquals(program.timeStart, tv.mooviApp.getCurrentUser().currentProgram.timeStart);
        // Expected seconds back = now in seconds − program start in seconds. A program that began
        // 26 h ago gives 93600, and relSeconds must lie within 10 s of that to allow for time
        // spent in the test.
        long expected = System.currentTimeMillis() / 1000 - program.timeStart.getTime() / 1000;
        assertTrue(Math.abs(relSeconds(tv) - expected) < 10);
        // The archive URL is the API URL with "tvmiddleware/api/" replaced by
        // "stream/1/mono-timeshift_rel-".
        assertTrue(uri(tv).startsWith(driver.server().apiUrl().replace("tvmiddleware/api/", "stream/1/mono-timeshift_rel-")));
    }

    @Test
    public void anotherChannelTakesItsOwnGuideEvenWhenTheLastOneIsStillLoading() {
        final TvActivity tv = openChannel("Общие", 1);
        // The cache is keyed by the channel id as a string.
        final Map<String, ArrayList<Program>> guides = tv.mooviApp.channelProgramsCache;
        driver.waitUntil("channel 1's guide", () -> guides.containsKey("1"));
        // channel 2's guide is still on its way when channel 3 is shown
        tv.throwToChannel(2, true);
        // Channel 3 is thrown right after channel 2, before channel 2's guide answer arrives.
        // Every program cached under "3" must carry an icon URL under /program/3/, so channel 2's
        // late answer did not land there.
        tv.throwToChannel(3, true);
        driver.waitUntil("both guides", () -> guides.containsKey("2") && guides.containsKey("3"));
        for (Program program : guides.get("3")) assertTrue(program.iconUrl.contains("/program/3/"));
        // 300 ms lets late answers and timers finish before switching back. After that, channel
        // 1's current program must be its on-air one, with a matching begin time.
        driver.settle(300);

        tv.throwToChannel(1, true);
        waitPlaying(tv, "/stream/live/1.m3u8");
        assertEquals(1, tv.mooviApp.getCurrentUser().currentProgram.channel.id);
        assertEquals(tv.mooviApp.getCurrentUser().getChannelById(1).program_begin_time, tv.mooviApp.getCurrentUser().currentProgram.timeStart);
    }

    @Test
    public void pauseAddsAPausedItemAndPlayResumesItThenForwardPastNowGoesLive() {
        final TvActivity tv = openChannel("Общие", 1);
        waitPlaying(tv, "/stream/live/1.m3u8");
        final Button play = tv.findViewById(R.id.mediacontrol_play);

        play.performClick();
        // The first click pauses playback. The server's paused list then gains channel 1, and the
        // button switches to the play icon.
        driver.waitUntil("paused item", () -> hasChannel(driver.server().paused("demo"), 1));
        assertTrue(tv.getVlcPlayer().playBackPaused);
        assertFalse(tv.getVlcPlayer().getMediaPlayer().isPlaying());
        assertEquals(R.drawable.play, playIcon(tv));

        // resumes from the pause point; a point less than 20 s back is asked 20 s back
        play.performClick();
        waitPlaying(tv, "timeshift_rel-20.m3u8");
        // Resuming removes the channel from the server's paused list again.
        driver.waitUntil("paused item removed", () -> !hasChannel(driver.server().paused("demo"), 1));
        assertEquals(R.drawable.pause, playIcon(tv));

        // forward beyond now: the record does not exist yet, so the channel plays live
        tv.findViewById(R.id.mediacontrol_forward).performClick();
        // Advancing the main looper's clock by 2 s runs delayed work queued by the forward click
        // before waiting for the live URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitPlaying(tv, "/stream/live/1.m3u8");
        assertTrue(tv.getVlcPlayer().isLivePlaying());
    }

    @Test
    public void starAddsAndRemovesTheChannelFromFavorites() {
        final TvActivity tv = openChannel("Общие", 1);
        waitPlaying(tv, "/stream/live/1.m3u8");
        Category favorites = tv.mooviApp.getCategoryById(Category.FAVORITE_CATEGORY_ID);
        Channel channel = tv.mooviApp.getCurrentUser().getChannelById(1);
        ImageButton star = tv.findViewById(R.id.favorite_button);

        star.performClick();
        // Captures the first favorites record right after the click. The wait ends once the list
        // no longer contains it, which means the favorites were reloaded.
        final MycontentRecord added = Moovi.favoritesRecords.get(0);
        driver.waitUntil("favorites reloaded", () -> !Moovi.favoritesRecords.contains(added));
        assertTrue(hasChannel(driver.server().favorites("demo"), 1));
        assertTrue(favorites.channels.contains(channel));
        // The server, the local favorites category and the star's drawable must all agree after
        // each click.
        assertEquals(R.drawable.favorite_selected, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        driver.waitUntil("favorite removed", () -> !hasChannel(driver.server().favorites("demo"), 1));
        assertFalse(favorites.channels.contains(channel));
        assertEquals(R.drawable.favorite, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void adultChannelAsksForThePinFirst() {
        ChannelsActivity channels = login();
        // parental control switched on while the list still holds the 18+ channel: its PIN is asked
        driver.app().parentalPin = "4321";
        final TvActivity tv = tapChannel(channels, "Кино", 5);
        driver.waitUntil("pin popup", () -> tv.findViewById(R.id.pin_input) != null);
        assertEquals(View.VISIBLE, tv.pinCodeContainer.getVisibility());
        // Until a correct PIN is given, no stream URL is requested.
        assertFalse(driver.server().requests().contains("channel/url"));

        EditText pin = tv.findViewById(R.id.pin_input);
        // Setting the text alone runs the check, without any submit. A wrong PIN shows the hint
        // and leaves lastPinOk false.
        pin.setText("1111");
        assertEquals("Неверный PIN", ((TextView) tv.findViewById(R.id.pin_hint)).getText().toString());
        assertFalse(Moovi.lastPinOk);

        // The right PIN starts channel 5's live stream, hides the PIN container and removes the
        // PIN fragment.
        pin.setText("4321");
        waitPlaying(tv, "/stream/live/5.m3u8");
        assertTrue(Moovi.lastPinOk);
        assertEquals(View.GONE, tv.pinCodeContainer.getVisibility());
        assertNull(tv.getSupportFragmentManager().findFragmentByTag(TvActivity.parentalPinFragmentTag));
    }

    @Test
    public void leavingAndStartingAgainResumesTheArchiveAtItsPosition() {
        TvActivity tv = openChannel("Общие", 1);
        waitPlaying(tv, "/stream/live/1.m3u8");
        playYesterdayFromGuide(tv);
        // The archive position as the player holds it, saved before the activity is paused and
        // stopped.
        long playTime = tv.getVlcPlayer().playTime;

        driver.controller(tv).pause().stop();
        // After stop, the app reports that the next start goes back to TV.
        assertTrue(driver.app().startFromTv());

        driver.start();
        driver.follow(ChannelsActivity.class);
        TvActivity resumed = driver.follow(TvActivity.class);
        // The resumed TvActivity gets no extras, so the channel and position come from the app's
        // saved state, not from the intent.
        assertNull(resumed.getIntent().getExtras());
        waitPlaying(resumed, "timeshift_rel-");
        assertEquals(playTime, resumed.getVlcPlayer().playTime);
        // The test treats playTime as an absolute time in ms. The rewritten URL must ask for (now
        // − playTime) / 1000 seconds back, within 10 s.
        assertTrue(Math.abs(relSeconds(resumed) - (System.currentTimeMillis() - playTime) / 1000) < 10);
    }

    @Test
    public void pausedChannelWithoutArchiveShowsTheStreamErrorAndReloadsOnTouch() {
        // Channel 6 plays live but has no usable record. Resuming after a pause fails with a toast
        // and leaves the player waiting for a start command.
        final TvActivity tv = openChannel("Общие", 6);
        waitPlaying(tv, "/stream/live/6.m3u8");
        Button play = tv.findViewById(R.id.mediacontrol_play);
        play.performClick();
        driver.waitUntil("paused item", () -> hasChannel(driver.server().paused("demo"), 6));

        play.performClick();
        driver.waitUntil("stream error", () -> tv.getVlcPlayer().vlcMediacontrol.needToReloadOnTouch);
        assertEquals("Запись недоступна", ShadowToast.getTextOfLatestToast());
        assertTrue(tv.getVlcPlayer().waitForStartCommand);
        assertEquals(R.drawable.play, playIcon(tv));
        // the channel's programs have no big picture: their full info is not asked for again and again
        driver.settle(500);
        int infos = Collections.frequency(driver.server().requests(), "program/fullinfo");
        driver.settle(1000);
        assertEquals(infos, Collections.frequency(driver.server().requests(), "program/fullinfo"));

        // Only requests made after the tap are searched, so the earlier failed channel/record_url
        // request does not count.
        int asked = driver.server().requests().size();
        tv.findViewById(R.id.video_surface_frame).performClick();
        driver.waitUntil("reload", () -> driver.server().requests().subList(asked, driver.server().requests().size()).contains("channel/record_url"));
    }
}
