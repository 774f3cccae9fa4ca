package de.rallerel.novoetv.mbl.tv.vod;

import android.widget.FrameLayout;

// SKELETON: replaced by the film playback work
public class VideoInfoDrawer extends FrameLayout {
    public VideoInfoDrawer(VideoActivity context) {
        super(context);
    }

    public boolean isOpened() {
        return false;
    }

    public void loadFilm(int filmId, boolean play) {
    }

    public void show() {
    }
}
