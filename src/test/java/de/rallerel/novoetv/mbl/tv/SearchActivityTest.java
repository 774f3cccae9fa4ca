package de.rallerel.novoetv.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.MooviSlidingTabLayout;
import de.rallerel.novoetv.mbl.models.SearchResult;
import de.rallerel.novoetv.mbl.start.AppDriver;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;
import de.rallerel.novoetv.mbl.tv.channels.TvActivity;
import de.rallerel.novoetv.mbl.tv.vod.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * A fresh driver per test, because JUnit builds a new instance for each test method.
     */
    AppDriver driver = new AppDriver();
    /**
     * Set by open. The helpers need it.
     */
    SearchActivity search;

    /** Logs in as demo and opens the search from the drawer of the channel list. */
    void open() {
        ChannelsActivity channels = driver.login("demo", "1234");
        ((ListView) channels.findViewById(R.id.drawer_list)).performItemClick(null, 1, 0);
        search = driver.follow(SearchActivity.class);
    }

    /**
     * Tab 0 searches everything, tab 1 channels and tab 2 programs. It returns null until the
     * pager has added that fragment.
     */
    SearchResultsFragment tab(int position) {
        return (SearchResultsFragment) search.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.search_filter_viewpager + ":" + position);
    }

    /** Types the text and waits for the answer on that tab. */
    void type(String text, final SearchResultsFragment tab) {
        search.searchTextView.setText(text);
        // The wait ends on either result rows or the no-results view, so it returns for a query
        // that finds nothing as well.
        driver.waitUntil("search answer", () -> !tab.resultsList.isEmpty() || tab.noResultsView.getVisibility() == View.VISIBLE);
        driver.idle();
    }

    /** The result row at that position, scrolled into view. */
    View row(SearchResultsFragment tab, int position) {
        tab.searchResultsGrid.setSelection(position);
        driver.idle();
        return tab.searchResultsGrid.getChildAt(position - tab.searchResultsGrid.getFirstVisiblePosition());
    }

    Intent started(Class<?> screen) {
        Intent intent = driver.nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void searchListsResultsThatOpenLiveArchiveAndFilm() {
        open();
        SearchResultsFragment all = tab(0);
        // The test waits until channel 8's small logo is downloaded, so its row can show a bitmap.
        driver.waitUntil("the channel logos", () -> driver.app().getCurrentUser().getChannelById(8).isSmallIconDownloaded());

        type("Малыш", all);
        View channel = row(all, 0);
        assertEquals("Малыш", ((TextView) channel.findViewById(R.id.search_title)).getText().toString());
        ImageView logo = channel.findViewById(R.id.search_logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // The logo height equals the channel logo dimension rounded to whole pixels.
        assertEquals(Math.round(logo.getResources().getDimension(R.dimen.channel_logo_height)), logo.getLayoutParams().height);
        assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
        channel.findViewById(R.id.search_item_info).performClick();
        Intent live = started(TvActivity.class);
        assertEquals(8, live.getIntExtra(TvActivity.intentChannelId, 0));
        // A play time of 0 opens the channel live.
        assertEquals(0L, live.getLongExtra(TvActivity.intentPlayTime, -1));

        type("Экономика", all);
        SearchResult past = all.resultsList.get(0);
        // Program begin times are in seconds, so they are multiplied by 1000 to compare with the
        // clock in milliseconds.
        assertTrue(past.program_begin_time * 1000 < System.currentTimeMillis());
        row(all, 0).findViewById(R.id.icon_button).performClick();
        Intent archive = started(TvActivity.class);
        assertEquals(2, archive.getIntExtra(TvActivity.intentChannelId, 0));
        assertEquals(past.program_begin_time * 1000, archive.getLongExtra(TvActivity.intentProgramStartTime, 0));
        assertEquals(past.program_begin_time * 1000, archive.getLongExtra(TvActivity.intentPlayTime, 0));
        // Opening the archive program also makes it the user's current program, with the same
        // start time in milliseconds.
        assertEquals(past.program_begin_time * 1000, driver.app().getCurrentUser().currentProgram.timeStart.getTime());

        type("Тихая", all);
        row(all, 0).findViewById(R.id.search_item_info).performClick();
        assertEquals(101, started(VideoActivity.class).getIntExtra("mooviVideoId", 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inLandscapeARowShowsItsTitleAndControls() {
        // The qualifier is set before open so the screen is created in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        open();
        type("Дорога", tab(0));
        driver.frames(search, 100);
        AppDriver.assertRowReadable(row(tab(0), 0), R.id.search_title, R.id.search_type_image, R.id.icon_button);
        row(tab(0), 0).findViewById(R.id.icon_button).performClick();
        started(VideoActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emptyTextStaleAnswersTabsAndFuturePrograms() {
        open();
        SearchResultsFragment all = tab(0);
        // the first tab does not search for an empty text
        assertEquals(View.VISIBLE, all.noResultsView.getVisibility());
        assertTrue(AppDriver.screenText(search).contains(search.getString(R.string.search_not_called)));
        // No search request reaches the server while the text is empty.
        assertFalse(AppDriver.server().requests().contains("search"));

        type("Щщщ", all);
        assertEquals(search.getString(R.string.search_not_found), ((TextView) all.noResultsView).getText().toString());

        // the answer to the earlier text comes late and is dropped
        search.searchTextView.setText("Тихая");
        type("Дорога", all);
        driver.settle(500);
        assertEquals(1, all.resultsList.size());
        assertEquals("Дорога домой", all.resultsList.get(0).name);
        // emptied text: the message alone, no rows of the last search
        search.searchTextView.setText("");
        driver.frames(search, 100);
        // Clearing the text leaves no rows from the last search.
        assertEquals(0, all.searchResultsGrid.getChildCount());

        // a tab change searches there with that tab's filter, typing searches on the tab shown
        search.searchTextView.setText("Новости");
        ViewGroup tabs = (ViewGroup) ((MooviSlidingTabLayout) search.findViewById(R.id.search_filter_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        driver.waitUntil("channels", () -> !tab(1).resultsList.isEmpty());
        assertEquals(1, tab(1).resultsList.size());
        // The channels tab finds one result for Новости, with id channel_2.
        assertEquals("channel_2", tab(1).resultsList.get(0).id);
        tabs.getChildAt(2).performClick();
        SearchResultsFragment programs = tab(2);
        type("Экономика", programs);
        // the strip has scrolled: its edge gradient is as tall as the strip, the results keep their room
        driver.frames(search, 1000);
        View gradient = search.findViewById(R.id.left_search_filter_tabbar_gradient);
        assertEquals(View.VISIBLE, gradient.getVisibility());
        // The gradient's height must match the height of the tab strip.
        assertEquals(search.findViewById(R.id.search_filter_tabs).getHeight(), gradient.getHeight());
        assertTrue(programs.searchResultsGrid.getHeight() > 0);
        int last = programs.resultsList.size() - 1;
        // The last result on the programs tab begins in the future.
        assertTrue(programs.resultsList.get(last).program_begin_time * 1000 > System.currentTimeMillis());
        row(programs, last).findViewById(R.id.search_item_info).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(search.getString(R.string.future_program_title), shadowOf(dialog).getTitle().toString());
        // A future program opens only a dialog with the future-program title and starts no screen.
        assertNull(driver.nextStarted());
    }
}
