/*
 * setRadius stores the radius and requests a redraw. onDraw then clips the canvas to a rounded
 * rectangle the size of the view before the image draws. The Path and RectF are reused on each
 * draw rather than allocated.
 */
package de.rallerel.novoetv.mbl.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image clipped to a rounded rectangle of the given corner radius (0: square corners).
 */
public class RoundRectCornerImageView extends AppCompatImageView {
    private float radius = 0;
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundRectCornerImageView(Context context) {
        super(context);
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of 0 or below skips clipping, so the full rectangle draws.
        if (radius > 0) {
            path.reset();
            // Rebuilt on every draw so the clip follows any change in the view's size.
            rect.set(0, 0, getWidth(), getHeight());
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
