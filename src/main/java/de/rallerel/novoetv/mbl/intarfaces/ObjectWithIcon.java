package de.rallerel.novoetv.mbl.intarfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A model with a picture loaded from the middleware. The load runs off the UI thread; the bitmap
 * is handed to iconReady and the callback gets iconLoaded on the UI thread, also when it failed
 * (then with a null bitmap). A second request for the same picture while one runs is dropped.
 */
public interface ObjectWithIcon {

    void iconReady(Bitmap bitmap, boolean big);

    ExecutorService ICON_LOADER = Executors.newFixedThreadPool(2);
    Set<String> LOADING = Collections.synchronizedSet(new HashSet<String>());

    static void loadIcon(final ObjectWithIcon object, final String url, final boolean big, final IconFragment callback) {
        final String key = System.identityHashCode(object) + (big ? "big" : "small");
        if (!LOADING.add(key)) return;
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
                        LOADING.remove(key);
                        object.iconReady(result, big);
                        if (callback != null) callback.iconLoaded(object, big);
                    }
                });
            }
        });
    }
}
