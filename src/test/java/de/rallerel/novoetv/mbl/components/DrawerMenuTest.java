/*
 * Robolectric tests of the side menu on the channels screen, driven through AppDriver, which logs
 * in, advances frames, records the activities started and exposes the server's requests. The first
 * test opens and closes the menu, walks every entry and checks logout. The second logs in as a
 * user with locked settings and checks that the menu then has one entry fewer.
 */
package de.rallerel.novoetv.mbl.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.start.AppDriver;
import de.rallerel.novoetv.mbl.tv.LoginActivity;
import de.rallerel.novoetv.mbl.tv.MenuInfoActivity;
import de.rallerel.novoetv.mbl.tv.MenuLockedActivity;
import de.rallerel.novoetv.mbl.tv.MenuParentalActivity;
import de.rallerel.novoetv.mbl.tv.MenuWatchActivity;
import de.rallerel.novoetv.mbl.tv.SearchActivity;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    @Test
    public void eachEntryOpensItsScreenAndLogoutReturnsToTheForm() {
        AppDriver driver = new AppDriver();
        ChannelsActivity channels = driver.login("demo", "1234");
        ListView list = channels.findViewById(R.id.drawer_list);

        channels.findViewById(R.id.menu).performClick();
        driver.frames(channels, 1000);
        assertTrue(channels.mDrawerMenu.isOpened());
        // Back closes the open menu first, and the screen must not finish on that press.
        channels.onBackPressed();
        driver.frames(channels, 1000);
        assertFalse(channels.mDrawerMenu.isOpened());
        assertFalse(channels.isFinishing());

        // the current screen's entry stays where it is
        list.performItemClick(null, 0, 0);
        // Entry 0 is the channels screen itself, so tapping it starts nothing.
        assertNull(driver.nextStarted());
        Class<?>[] screens = {SearchActivity.class, MenuWatchActivity.class, MenuParentalActivity.class,
                MenuLockedActivity.class, MenuInfoActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Entries 1 to 5 open the screens in the order of this array.
            list.performItemClick(null, i + 1, 0);
            Intent intent = driver.nextStarted();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }

        // The entry after the last screen, at position 6, logs out.
        list.performItemClick(null, screens.length + 1, 0);
        LoginActivity login = driver.follow(LoginActivity.class);
        // The default "x" makes this check fail if the password entry is simply missing rather
        // than emptied.
        assertEquals("", driver.app().sharedCache.getString(Moovi.mooviPasswordCache, "x"));
        // The login form keeps the user name while the password is gone.
        assertEquals("demo", ((android.widget.TextView) login.findViewById(R.id.login)).getText().toString());
        assertTrue(driver.server().requests().contains("logout"));
    }

    @Test
    public void lockedSettingsLeaveTheirEntryOut() {
        AppDriver driver = new AppDriver();
        ChannelsActivity channels = driver.login("basic", "2222");
        assertTrue(Moovi.blockLockedSettings);
        ListView list = channels.findViewById(R.id.drawer_list);
        // Without the locked entry the menu has 6 rows instead of 7.
        assertEquals(6, list.getAdapter().getCount());
        // With the locked entry gone, position 4, which opened the locked screen before, now opens
        // the info screen.
        list.performItemClick(null, 4, 0);
        assertEquals(MenuInfoActivity.class.getName(), driver.nextStarted().getComponent().getClassName());
    }
}
