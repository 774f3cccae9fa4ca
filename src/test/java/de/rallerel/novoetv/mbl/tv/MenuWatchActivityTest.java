/*
 * Tests the watch list screen: its paused and favorites tabs, opening items, deleting items and
 * pull-to-refresh. Each test logs in as demo, reaches the screen through the drawer, and finds tab
 * fragments by the tag a ViewPager's fragment adapter gives them. Rows are found by title among
 * the grid's visible children. Each click that opens a player is checked through the next started
 * intent and its extras. The shared driver and watch fields are set up per test by JUnit's new
 * instance, and open or openFrom must run before tab, row or delete are used.
 */
package de.rallerel.novoetv.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.models.MycontentRecord;
import de.rallerel.novoetv.mbl.start.AppDriver;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;
import de.rallerel.novoetv.mbl.tv.channels.TvActivity;
import de.rallerel.novoetv.mbl.tv.vod.VideoActivity;

import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuWatchActivityTest {
    /**
     * One driver per test, since JUnit makes a new instance of the class for each test method.
     */
    AppDriver driver = new AppDriver();
    /**
     * Set by openFrom. It is null until then.
     */
    MenuWatchActivity watch;

    /** Logs in as demo and opens the watch list from the drawer of the channel list. */
    void open() {
        openFrom(login());
    }

    ChannelsActivity login() {
        return driver.login("demo", "1234");
    }

    void openFrom(ChannelsActivity channels) {
        ((ListView) channels.findViewById(R.id.drawer_list)).performItemClick(null, 2, 0);
        watch = driver.follow(MenuWatchActivity.class);
    }

    /**
     * The tag follows the "android:switcher:<pager id>:<position>" form, so tab 0 is the paused
     * list and tab 1 the favorites. It returns null before the pager has added that fragment.
     */
    WatchResultsFragment tab(int position) {
        return (WatchResultsFragment) watch.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.watch_filter_viewpager + ":" + position);
    }

    void showTab(int position) {
        ((ViewGroup) watch.watchFilterTabLayout.getChildAt(0)).getChildAt(position).performClick();
        driver.idle();
    }

    /** The shown row titled so, or null. */
    View row(int tab, String title) {
        GridView grid = tab(tab).watchResultsGrid;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (((TextView) row.findViewById(R.id.watch_title)).getText().toString().equals(title)) return row;
        }
        return null;
    }

    Intent started(Class<?> screen) {
        Intent intent = driver.nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tabsListPausedAndFavoriteItemsThatOpenAtTheirPosition() {
        ChannelsActivity channels = login();
        // a paused program, added as the player does
        Moovi app = driver.app();
        MycontentRecord paused = new MycontentRecord();
        paused.channel = app.getCurrentUser().getChannelById(1);
        // The play time is in seconds, two hours ago: 7200 s.
        paused.playTime = (int) (System.currentTimeMillis() / 1000 - 7200);
        app.addMyContentRecordToApi(channels, paused, false);
        // Adding the record and fetching it back are asynchronous. The login already gave one
        // record, so the test waits for two, with the first one's start time filled in.
        driver.waitUntil("paused list", () -> Moovi.timeshiftRecords.size() == 2 && Moovi.timeshiftRecords.get(0).timeStart != null);
        openFrom(channels);
        driver.waitUntil("rows", () -> row(0, "Первый тестовый") != null && row(0, "Дорога домой") != null);

        View program = row(0, "Первый тестовый");
        program.findViewById(R.id.watch_item_info).performClick();
        Intent tv = started(TvActivity.class);
        assertEquals(1, tv.getIntExtra(TvActivity.intentChannelId, 0));
        // The program start time is passed as epoch milliseconds.
        assertEquals(Moovi.timeshiftRecords.get(0).timeStart.getTime(), tv.getLongExtra(TvActivity.intentProgramStartTime, 0));
        // The play time in seconds times 1000 gives the milliseconds the player gets.
        assertEquals(paused.playTime * 1000L, tv.getLongExtra(TvActivity.intentPlayTime, 0));

        // The test waits for the poster bitmap so that the click lands on a fully bound row.
        driver.waitUntil("poster", () -> ((ImageView) row(0, "Дорога домой").findViewById(R.id.watch_logo)).getDrawable() instanceof BitmapDrawable);
        row(0, "Дорога домой").findViewById(R.id.icon_button).performClick();
        Intent film = started(VideoActivity.class);
        assertEquals(102, film.getIntExtra("mooviVideoId", 0));
        // 1200000 ms is the film's paused position, 20 minutes.
        assertEquals(1200000L, film.getLongExtra("mooviVideoTime", 0));

        showTab(1);
        driver.waitUntil("favorites", () -> row(1, "Новости 24") != null && row(1, "Тихая гавань") != null);
        row(1, "Новости 24").findViewById(R.id.watch_item_info).performClick();
        // The favorite channel Новости 24 opens the live player on channel 2.
        assertEquals(2, started(TvActivity.class).getIntExtra(TvActivity.intentChannelId, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void turnedToLandscapeTheRowsShowTheirTitlesAndControls() {
        open();
        driver.waitUntil("rows", () -> row(0, "Дорога домой") != null);
        // back on the screen, its grid is built again
        driver.controller(watch).pause().resume();
        driver.waitUntil("rows again", () -> row(0, "Дорога домой") != null);
        RuntimeEnvironment.setQualifiers("+land");
        driver.controller(watch).configurationChange();
        driver.frames(watch, 100);
        // In landscape, the grid shows two columns.
        assertEquals(2, tab(0).watchResultsGrid.getNumColumns());
        View film = row(0, "Дорога домой");
        AppDriver.assertRowReadable(film, R.id.watch_title, R.id.watch_type_image, R.id.delete_watched_item_button, R.id.icon_button);
        film.findViewById(R.id.icon_button).performClick();
        assertEquals(102, started(VideoActivity.class).getIntExtra("mooviVideoId", 0));
    }

    /**
     * Clicks the row's delete button and checks that a dialog with the delete-confirm title
     * opened. It then presses the given dialog button and runs the main looper 400 ms forward so
     * the answer is handled.
     */
    void delete(int tab, String title, int button) {
        row(tab, title).findViewById(R.id.delete_watched_item_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(watch.getString(R.string.watch_delete_confirm), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void deleteAsksThenRemovesOnTheServerAndPullingDownReloads() throws Exception {
        open();
        driver.waitUntil("paused film", () -> row(0, "Дорога домой") != null);
        delete(0, "Дорога домой", DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves the server's paused list with one entry.
        assertEquals(1, AppDriver.server().paused("demo").length());
        assertNotNull(row(0, "Дорога домой"));

        delete(0, "Дорога домой", DialogInterface.BUTTON_POSITIVE);
        driver.waitUntil("server delete", () -> AppDriver.server().paused("demo").length() == 0);
        // With the list empty, the no-results view shows and the grid has no children.
        assertEquals(View.VISIBLE, tab(0).noResultsView.getVisibility());
        assertEquals(0, tab(0).watchResultsGrid.getChildCount());

        showTab(1);
        driver.waitUntil("favorites", () -> row(1, "Новости 24") != null);
        delete(1, "Новости 24", DialogInterface.BUTTON_POSITIVE);
        driver.waitUntil("server delete", () -> AppDriver.server().favorites("demo").length() == 1);
        // Of the two favorites, only film 101 is left on the server.
        assertEquals(101, AppDriver.server().favorites("demo").getJSONObject(0).getInt("film_id"));
        assertEquals(null, row(1, "Новости 24"));

        // another device pauses a film; pulling the paused list down shows it
        showTab(0);
        Map<String, String> q = new HashMap<>();
        q.put("client_id", "demo");
        q.put("authkey", driver.app().getCurrentUser().authKey);
        q.put("film_id", "103");
        q.put("pause_time", "60");
        // The stub server is called directly with the API URL, as a second device would, so the
        // app does not know about the new pause.
        new URL(Moovi.getApiUrl("paused_media/add", q)).openStream().close();
        View touch = tab(0).rootView.findViewById(R.id.touchable_view);
        long now = SystemClock.uptimeMillis();
        // A down at y=10 followed by a move to y=900 is an 890 px pull downward, which starts the
        // reload of the list.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 900, 0));
        driver.waitUntil("reloaded list", () -> row(0, "Смех и грех") != null);
        assertEquals(View.GONE, tab(0).noResultsView.getVisibility());
    }
}
