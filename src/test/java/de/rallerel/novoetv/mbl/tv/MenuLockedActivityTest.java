/*
 * Tests the screen that switches channels outside the subscription on and off. Pressing the button
 * flips the showLocked setting stored in the shared cache. The current user's channel list and
 * category 4 are then rebuilt in the background, so the test waits on them after each click. The
 * static Moovi.showForbiddenContent starts at 1 after login, meaning locked channels are shown.
 */
package de.rallerel.novoetv.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.models.Channel;
import de.rallerel.novoetv.mbl.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuLockedActivityTest {

    @Test
    public void theToggleHidesAndShowsChannelsOutsideTheSubscription() {
        final AppDriver driver = new AppDriver();
        driver.login("demo", "1234");
        final Moovi app = driver.app();
        assertEquals(1, Moovi.showForbiddenContent);
        // Channel 7 is the locked channel. It must be present before anything is hidden.
        assertNotNull(app.getCurrentUser().getChannelById(7));

        MenuLockedActivity locked = driver.launch(MenuLockedActivity.class, new Intent());
        Button button = locked.findViewById(R.id.button_enable);
        assertEquals(locked.getString(R.string.locked_hide), button.getText().toString());

        // The first click hides locked channels: it changes the hint and the button label and
        // stores 0.
        button.performClick();
        assertEquals(locked.getString(R.string.locked_enabled), ((TextView) locked.findViewById(R.id.hint)).getText().toString());
        assertEquals(locked.getString(R.string.locked_show), button.getText().toString());
        assertEquals(0, app.sharedCache.getInt(Moovi.mooviShowLockedContent, -1));
        // Hiding happens off the click, so the test waits until category 4 no longer holds channel
        // 7.
        driver.waitUntil("the lists without locked channels", () -> findChannel(app, 4, 7) == null);
        assertNull(app.getCurrentUser().getChannelById(7));

        // The second click stores 1 again and brings channel 7 back.
        button.performClick();
        assertEquals(1, app.sharedCache.getInt(Moovi.mooviShowLockedContent, -1));
        driver.waitUntil("the full lists", () -> findChannel(app, 4, 7) != null);
        assertNotNull(app.getCurrentUser().getChannelById(7));
    }

    /**
     * Scans the channels of one category in order and returns the first with that id, or null if
     * none has it. The category itself must exist, or the loop will fail with a null reference.
     */
    static Channel findChannel(Moovi app, int categoryId, int channelId) {
        for (Channel channel : app.getCategoryById(categoryId).channels) {
            if (channel.id == channelId) return channel;
        }
        return null;
    }
}
