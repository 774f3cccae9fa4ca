package de.rallerel.novoetv.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        final LoginActivity login = (LoginActivity) driver.start();
        ((TextView) login.findViewById(R.id.login)).setText("demo");
        ((TextView) login.findViewById(R.id.password)).setText("1234");
        login.findViewById(R.id.login_button).performClick();

        ChannelsActivity channels = driver.follow(ChannelsActivity.class);
        Moovi app = driver.app();
        assertTrue(app.getCurrentUser().valid);
        assertEquals(Category.FAVORITE_CATEGORY_ID, app.categories.get(1).id);
        assertTrue(app.getCurrentUser().getChannelById(2) != null);
        assertTrue(AppDriver.screenText(channels).contains("Первый тестовый"));
        assertEquals("1234", app.sharedCache.getString(Moovi.mooviPasswordCache, ""));
    }
}
