package de.rallerel.novoetv.mbl.tv.vod;

import de.rallerel.novoetv.mbl.intarfaces.PlaybackActivity;
import de.rallerel.novoetv.mbl.tv.BaseActivity;
import de.rallerel.novoetv.mbl.tv.VlcPlayer;

// SKELETON: replaced by the film playback work
public class VideoActivity extends BaseActivity implements PlaybackActivity {
    public boolean doNotSaveCache = false;
    public boolean blockDrawerSwipe = false;
    public int currentSelectedSerie = 0;
    public VideoInfoDrawer mVideoInfoDrawer;
    VlcPlayer vlcPlayer;

    public void throwToFilm(int id, int time, boolean autoPlay) {
    }

    @Override
    public VlcPlayer getVlcPlayer() {
        return vlcPlayer;
    }

    @Override
    public void showStreamError(String errorMessage) {
    }

    @Override
    public void requestNewCurrentProgram(int channelId, long startTime, boolean autoRefresh) {
    }

    @Override
    public void showInfo() {
    }

    @Override
    public void hideInfo() {
    }

    @Override
    public void hideVideoIconContainer() {
    }
}
