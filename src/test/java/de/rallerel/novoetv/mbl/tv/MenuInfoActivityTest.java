/*
 * Opens the account info screen after a demo login and checks each text field against the data the
 * stub server returned. It then checks that Back starts the channel list in a cleared new task
 * instead of just returning.
 */
package de.rallerel.novoetv.mbl.tv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.start.AppDriver;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuInfoActivityTest {

    @Test
    public void showsTheAccountAndBackOpensTheChannelListInAClearedTask() {
        AppDriver driver = new AppDriver();
        driver.login("demo", "1234");
        MenuInfoActivity info = driver.launch(MenuInfoActivity.class, new Intent());

        assertEquals("Тестовый оператор", text(info, R.id.menu_provider));
        assertEquals("demo", text(info, R.id.menu_login));
        assertEquals(driver.app().getCurrentUser().deviceUid, text(info, R.id.menu_uid));
        // This guards against passing the equality check above only because both values are empty.
        assertEquals(false, text(info, R.id.menu_uid).isEmpty());
        assertEquals("1.0", text(info, R.id.menu_version));

        info.onBackPressed();
        // Back does not simply finish this screen: it starts a new intent, and the test reads that
        // started intent.
        Intent back = driver.nextStarted();
        assertEquals(ChannelsActivity.class.getName(), back.getComponent().getClassName());
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, back.getFlags() & task);
    }

    /**
     * Returns the text of the TextView with that id. It throws if the view is missing or is not a
     * TextView.
     */
    private static String text(MenuInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }
}
