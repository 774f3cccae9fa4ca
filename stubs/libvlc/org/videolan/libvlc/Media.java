// Stand-in for libVLC's Media (not the real library): a stream address and its options.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;

public class Media {
    final Uri uri;
    final ArrayList<String> options = new ArrayList<>();
    boolean released = false;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public Uri getUri() {
        return uri;
    }

    /** Start position in ms from a ":start-time=<s>" option, or 0. */
    long startTime() {
        for (String option : options) {
            if (option.startsWith(":start-time=")) {
                return Long.parseLong(option.substring(":start-time=".length())) * 1000L;
            }
        }
        return 0;
    }

    public void release() {
        released = true;
    }
}
