/*
 * Tests the channel list shown after login. Picking a category fills the channel list, and picking
 * a channel starts the live player with autoplay and play time 0. When a last state is stored,
 * login goes straight to that player with no extras. A favorite added while the screen is paused
 * shows in the list once the screen resumes.
 */
package de.rallerel.novoetv.mbl.tv.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.models.Channel;
import de.rallerel.novoetv.mbl.models.Program;
import de.rallerel.novoetv.mbl.models.User;
import de.rallerel.novoetv.mbl.start.AppDriver;
import de.rallerel.novoetv.mbl.tv.vod.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsActivityTest {

    @Test
    public void pickingACategoryAndAChannelOpensThePlayer() {
        AppDriver driver = new AppDriver();
        ChannelsActivity channels = driver.login("demo", "1234");

        ViewGroup categories = channels.findViewById(R.id.categories);
        // Child 2 of the category bar is the Новости category.
        TextView news = (TextView) categories.getChildAt(2);
        assertEquals("Новости", news.getText().toString());
        news.performClick();
        driver.idle();
        ListView list = channels.findViewById(R.id.channels_list);
        // After the click and idle, channel 2 is first in the adapter.
        assertEquals(2, ((Channel) list.getAdapter().getItem(0)).id);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = driver.nextStarted();
        assertEquals(TvActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(TvActivity.intentChannelId, 0));
        assertTrue(intent.getBooleanExtra(TvActivity.intentAutoPlay, false));
        // A play time of 0 means the channel is opened live.
        assertEquals(0L, intent.getLongExtra(TvActivity.intentPlayTime, -1));
    }

    @Test
    public void aStoredLastStateOpensItsPlayerWithoutExtras() {
        AppDriver driver = new AppDriver();
        // The last state is stored before login, so it is in place when the channel list starts.
        driver.app().storeLastStateInCache(Moovi.TYPE_VOD, 101, true, 0, 30000);
        driver.login("demo", "1234");
        Intent intent = driver.nextStarted();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // The player is started with no extras at all, so it must restore from the stored state.
        assertNull(intent.getExtras());
    }

    @Test
    public void favoritesChangedElsewhereShowWhenTheScreenIsBack() {
        AppDriver driver = new AppDriver();
        ChannelsActivity channels = driver.login("kids", "1111");
        Moovi app = driver.app();
        ((ViewGroup) channels.findViewById(R.id.categories)).getChildAt(1).performClick();
        assertEquals(1, ((ListView) channels.findViewById(R.id.channels_list)).getAdapter().getCount());

        driver.controller(channels).pause();
        User user = app.getCurrentUser();
        // With channel 8 and an empty program as current, adding a TV record while the screen is
        // paused makes channel 8 a favorite without the screen seeing it happen.
        user.currentChannelId = 8;
        user.currentProgram = new Program();
        app.addMyContentTvRecord(channels, 0, true);
        driver.controller(channels).resume();
        driver.idle();

        // On resume, the favorites list grows from 1 to 2 and shows Малыш.
        assertEquals(2, ((ListView) channels.findViewById(R.id.channels_list)).getAdapter().getCount());
        assertTrue(AppDriver.screenText(channels).contains("Малыш"));
    }
}
