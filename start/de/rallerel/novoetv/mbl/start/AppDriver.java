package de.rallerel.novoetv.mbl.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.models.User;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.middleware.MiddlewareServer;

/**
 * Runs the app under Robolectric as Android would: the Application, the launcher activity, then
 * each activity the app starts, against the stand-in middleware on loopback. The app's addresses
 * are pointed at it through Moovi's host settings.
 */
public class AppDriver {
    private static MiddlewareServer server;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    public static MiddlewareServer server() {
        if (server == null) server = MiddlewareServer.start();
        return server;
    }

    /** A fresh middleware state and the app's static state as after a new start. */
    public AppDriver() {
        server().reset();
        Moovi.apiHost = server.apiUrl();
        Moovi.cinemaHost = server.cinemaUrl();
        Moovi.searchHost = server.searchUrl();
        Moovi.authkeyExpireTime = 0;
        Moovi.blockLockedSettings = false;
        Moovi.lastPinOk = false;
        Moovi.needToReloadWatchList = false;
        Moovi.timeshiftRecords.clear();
        Moovi.favoritesRecords.clear();
        Moovi.useWideScreen = false;
        User.defaultNoLogoIcon = null;
    }

    public Moovi app() {
        return (Moovi) RuntimeEnvironment.getApplication();
    }

    public <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** The controller that drives a launched screen's lifecycle. */
    public ActivityController<? extends Activity> controller(Activity screen) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == screen) return controller;
        }
        return null;
    }

    /** Starts the app from its launcher entry. */
    public Activity start() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            final int asked = Collections.frequency(server.requests(), "settings/get");
            Activity launcher = launch(screen, intent);
            // the launcher asks for the settings first and fills the screen from their answer
            waitUntil("the settings", () -> Collections.frequency(server.requests(), "settings/get") > asked);
            settle(300);
            return launcher;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in through the launcher's form as a user does and opens the channel list. */
    public ChannelsActivity login(String login, String password) {
        Activity screen = start();
        ((TextView) screen.findViewById(R.id.login)).setText(login);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
        return follow(ChannelsActivity.class);
    }

    /** The next intent the app started, or null. */
    public Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given screen and opens it as Android would. */
    public <T extends Activity> T follow(final Class<T> screen) {
        final Intent[] found = new Intent[1];
        waitUntil("start of " + screen.getSimpleName(), new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Intent intent;
                while ((intent = nextStarted()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return launch(screen, found[0]);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the middleware answers on other threads. */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending answers and timers of the last moments arrive. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets animations run for a while, drawing a frame every 16 ms as a device does. */
    public void frames(Activity screen, long millis) {
        View root = screen.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /**
     * Fails unless the row's title shows whole and the title and each control lie inside the row,
     * each clear of the others.
     */
    public static void assertRowReadable(View row, int titleId, int... controlIds) {
        TextView title = row.findViewById(titleId);
        if (title.getLayout().getEllipsisCount(0) > 0) throw new AssertionError("cut title " + title.getText());
        List<Rect> placed = new ArrayList<>();
        placed.add(rectIn(row, title));
        for (int id : controlIds) {
            Rect rect = rectIn(row, row.findViewById(id));
            for (Rect other : placed) {
                if (Rect.intersects(rect, other)) throw new AssertionError(row.getResources().getResourceEntryName(id) + " overlaps " + other);
            }
            placed.add(rect);
        }
        for (Rect rect : placed) {
            if (!new Rect(0, 0, row.getWidth(), row.getHeight()).contains(rect)) throw new AssertionError(rect + " leaves the row");
        }
    }

    private static Rect rectIn(View row, View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        ((ViewGroup) row).offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    /** The visible texts of a screen, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** A PNG of the screen as drawn. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
