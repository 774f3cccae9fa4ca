/*
 * Robolectric tests that log in through AppDriver against a stub middleware server, then move the
 * main looper's clock forward so the app's repeating background work fires. The first test checks
 * that the settings fetch, key renewal and channel-change polling all reach the server, and that a
 * changed channel set redraws the category list. The second checks that a refused key, or one
 * marked expired while the screen was paused, sends the user back to the login screen.
 */
package de.rallerel.novoetv.mbl.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.start.AppDriver;
import de.rallerel.novoetv.mbl.tv.LoginActivity;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.middleware.MiddlewareServer;

@RunWith(RobolectricTestRunner.class)
public class MooviTest {

    @Test
    public void intervalsReachTheMiddlewareAndAChannelChangeRebuildsTheListOnScreen() {
        AppDriver driver = new AppDriver();
        final ChannelsActivity channels = driver.login("kids", "1111");
        final ViewGroup categories = channels.findViewById(R.id.categories);
        assertEquals(3, categories.getChildCount());
        final MiddlewareServer server = AppDriver.server();
        // The number of settings requests made during login is kept so that the later wait needs a
        // new one, not just the one already sent.
        final int settings = Collections.frequency(server.requests(), "settings/get");
        // Региональный comes, the favorite Мультландия goes, and with it the favorites category
        server.markChannelChanges("kids", 1, 6, 8);

        // The clock moves forward by twice the interval plus one second, reading the interval as
        // seconds, so the timed work has time to run. For example, an interval of 30 gives 61
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2L * Moovi.getSettingsInterval + 1));
        driver.waitUntil("the list on screen after a channel change", () -> AppDriver.screenText(channels).contains("Региональный"));
        // There were three category views before the change and two after it.
        assertEquals(2, categories.getChildCount());
        // Once the new list is on screen, neither rebuild flag may still be set.
        assertFalse(driver.app().rebuildCategoryList || driver.app().rebuildFavoritesList);
        driver.waitUntil("the settings", () -> Collections.frequency(server.requests(), "settings/get") > settings);
        assertTrue(server.requests().contains("authkey/renew"));
        assertTrue(server.requests().contains("channel/changes"));
    }

    @Test
    public void anExpiredKeySendsToLogin() {
        AppDriver driver = new AppDriver();
        ChannelsActivity channels = driver.login("demo", "1234");

        // the middleware refuses the key when it is renewed
        AppDriver.server().expireKeys("demo");
        // The same clock step as above, but sized from the key-renewal interval, so the renewal
        // that the server now refuses gets a chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2L * Moovi.authkeyRenewInterval + 1));
        driver.follow(LoginActivity.class);

        // the key ran out while the screen was away; the stored password logs in again by itself
        channels = driver.follow(ChannelsActivity.class);
        // Setting the static expiry time to zero makes the stored key count as expired when the
        // screen resumes.
        Moovi.authkeyExpireTime = 0;
        driver.controller(channels).pause().resume();
        driver.follow(LoginActivity.class);
        // The channel list must also close itself, not just start the login screen above it.
        assertTrue(channels.isFinishing());
    }
}
