package de.rallerel.novoetv.mbl.tv.channels;

import android.widget.FrameLayout;

// SKELETON: replaced by the TV playback work
public class ProgramInfoDrawer extends FrameLayout {
    public ProgramInfoDrawer(TvActivity context, FrameLayout container) {
        super(context);
    }

    public boolean isOpened() {
        return false;
    }

    public void close() {
    }

    public void adjustWidth() {
    }
}
