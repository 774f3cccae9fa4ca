// Stand-in for libVLC's video output (not the real library): it only remembers its view and size.
package org.videolan.libvlc;

import android.view.SurfaceView;

public class IVLCVout {
    SurfaceView videoView;
    OnNewVideoLayoutListener layoutListener;
    int width, height;

    public interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    public void setVideoView(SurfaceView view) {
        videoView = view;
    }

    /**
     * Never calls the listener, unlike libVLC, which reports new video sizes through
     * onNewVideoLayout.
     */
    public void attachViews(OnNewVideoLayoutListener listener) {
        layoutListener = listener;
    }

    public void detachViews() {
        layoutListener = null;
    }

    public boolean areViewsAttached() {
        return layoutListener != null;
    }

    public void setWindowSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
