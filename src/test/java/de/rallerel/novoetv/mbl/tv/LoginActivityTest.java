/*
 * Tests for the login screen, covering the form path, the path that starts from stored
 * credentials, and the error paths. Each test builds a fresh AppDriver. They check what reaches
 * shared state afterwards: the current user, the categories, the timeshift records and the cached
 * login and password. The form test also checks the task flags on the channel list's intent, and
 * the error test checks what the Reload button does to the cached password.
 */
package de.rallerel.novoetv.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.models.Category;
import de.rallerel.novoetv.mbl.start.AppDriver;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void formLoginRunsTheChainAndOpensTheChannelList() {
        AppDriver driver = new AppDriver();
        ChannelsActivity channels = driver.login("demo", "1234");

        Moovi app = driver.app();
        assertTrue(app.getCurrentUser().valid);
        // Index 1 of the category list must be the favorites category.
        assertEquals(Category.FAVORITE_CATEGORY_ID, app.categories.get(1).id);
        assertNotNull(app.getCurrentUser().getChannelById(2));
        // The demo account has exactly one timeshift record after login.
        assertEquals(1, Moovi.timeshiftRecords.size());
        assertTrue(AppDriver.screenText(channels).contains("Первый тестовый"));
        // A successful form login stores the password in the shared cache.
        assertEquals("1234", app.sharedCache.getString(Moovi.mooviPasswordCache, ""));
        // the channel list replaces the task, so Back from it leaves the app instead of logging in again
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags picks out just those bits, so any other flags on the intent do
        // not matter.
        assertEquals(task, channels.getIntent().getFlags() & task);
    }

    @Test
    public void storedCredentialsLogInByThemselves() {
        AppDriver driver = new AppDriver();
        // The login and password are cached before the first screen starts, which is what lets it
        // log in without the form.
        driver.app().storeLoginInCache("kids");
        driver.app().storePasswordInCache("1111");

        LoginActivity login = (LoginActivity) driver.start();
        assertNotNull(login.findViewById(R.id.loading_progressbar));
        // When credentials are cached, only the progress bar is shown and the login field is never
        // in the layout.
        assertEquals(null, login.findViewById(R.id.login));
        driver.follow(ChannelsActivity.class);
        assertEquals("kids", driver.app().getCurrentUser().clientId);
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowErrors() {
        AppDriver driver = new AppDriver();
        final LoginActivity login = (LoginActivity) driver.start();
        TextView loginField = login.findViewById(R.id.login);
        login.findViewById(R.id.login_button).performClick();
        // Clicking with both fields empty sets the empty-login error on the login field, and
        // nothing is sent.
        assertEquals(login.getString(R.string.empty_login), loginField.getError().toString());

        loginField.setText("demo");
        ((TextView) login.findViewById(R.id.password)).setText("9999");
        login.findViewById(R.id.login_button).performClick();
        // The server's answer arrives in the background, so the test waits until the Reload button
        // appears.
        driver.waitUntil("the server's error", () -> login.findViewById(R.id.reload_button).getVisibility() == View.VISIBLE);
        assertEquals("Неверный логин или пароль", ((TextView) login.findViewById(R.id.error_text)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.newlogin_button).getVisibility());
        // The login is cached even though the password was refused.
        assertEquals("demo", driver.app().sharedCache.getString(Moovi.mooviLoginCache, ""));

        // Reload after a refused password forgets the stored one
        driver.app().storePasswordInCache("9999");
        login.findViewById(R.id.reload_button).performClick();
        // The default of "x" tells a missing key apart from one that was stored as blank, so
        // passing shows the password was overwritten with nothing.
        assertEquals("", driver.app().sharedCache.getString(Moovi.mooviPasswordCache, "x"));
    }
}
