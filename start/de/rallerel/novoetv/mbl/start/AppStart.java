package de.rallerel.novoetv.mbl.start;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.tv.LoginActivity;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the launcher activity under Robolectric against the stand-in
 * middleware, logged in with -Dlogin/-Dpassword (default: the stub's demo account), following
 * the activities the app starts. Prints each screen's visible texts and writes a PNG of it to
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        String login = System.getProperty("login", "demo");
        String password = System.getProperty("password", AppDriver.server().account("demo").getString("password"));

        Activity screen = driver.start();
        show(screen);
        if (screen instanceof LoginActivity && screen.findViewById(R.id.login) != null) {
            ((TextView) screen.findViewById(R.id.login)).setText(login);
            ((TextView) screen.findViewById(R.id.password)).setText(password);
            screen.findViewById(R.id.login_button).performClick();
        }
        try {
            show(driver.follow(ChannelsActivity.class));
        } catch (AssertionError notLoggedIn) {
            // вход не удался: экран входа с ошибкой
            driver.settle(500);
            show(screen);
            return;
        }
        // the channel list goes on to the player when the app was left playing
        driver.settle(1000);
        Intent next;
        while ((next = driver.nextStarted()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity player = driver.launch(started, next);
            driver.settle(1000);
            show(player);
        }
    }

    private static void show(Activity screen) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, screen.getClass().getSimpleName() + ".png");
        AppDriver.screenshot(screen, png);
        System.out.println("=== " + screen.getClass().getSimpleName() + " (" + png + ")\n" + AppDriver.screenText(screen));
    }
}
