package de.rallerel.novoetv.mbl.intarfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A model with a picture loaded from the middleware. The load runs off the UI thread; the bitmap
 * is handed to iconReady and the callbacks get iconLoaded on the UI thread, also when it failed
 * (then with a null bitmap). A second request for the same picture while one runs only adds its
 * callback. Called on the UI thread.
 */
public interface ObjectWithIcon {

    void iconReady(Bitmap bitmap, boolean big);

    ExecutorService ICON_LOADER = Executors.newFixedThreadPool(2);
    Map<String, ArrayList<IconFragment>> LOADING = new HashMap<>();

    static void loadIcon(final ObjectWithIcon object, final String url, final boolean big, final IconFragment callback) {
        final String key = System.identityHashCode(object) + (big ? "big" : "small");
        ArrayList<IconFragment> waiting = LOADING.get(key);
        boolean running = waiting != null;
        if (!running) {
            waiting = new ArrayList<>();
            LOADING.put(key, waiting);
        }
        if (callback != null) waiting.add(callback);
        if (running) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        ICON_LOADER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (InputStream stream = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                } catch (Exception ignored) {
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<IconFragment> done = LOADING.remove(key);
                        object.iconReady(result, big);
                        for (IconFragment fragment : done) fragment.iconLoaded(object, big);
                    }
                });
            }
        });
    }
}
