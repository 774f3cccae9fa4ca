// Stand-in for libVLC (not the real library): its native engine cannot load on the JVM. It holds
// only the members the app calls; MediaPlayer plays nothing and only keeps the player's state.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    final ArrayList<String> options;
    boolean released = false;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
