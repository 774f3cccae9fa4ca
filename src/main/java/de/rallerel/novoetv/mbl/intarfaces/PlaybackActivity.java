package de.rallerel.novoetv.mbl.intarfaces;

import de.rallerel.novoetv.mbl.tv.VlcPlayer;

/**
 * A screen that plays through VlcPlayer: the player, its controls and events report back here.
 */
public interface PlaybackActivity {
    VlcPlayer getVlcPlayer();

    void showStreamError(String errorMessage);

    void requestNewCurrentProgram(int channelId, long startTime, boolean autoRefresh);

    void showInfo();

    void hideInfo();

    void hideVideoIconContainer();
}
