package de.rallerel.novoetv.mbl.intarfaces;

/**
 * A screen that the program guide sends to a channel's archive (playTime in ms) or live stream.
 */
public interface TimeshiftThrowable {
    void throwToTimeshift(int channelId, long playTime);

    void throwToChannel(int channelId, boolean autoPlay);
}
