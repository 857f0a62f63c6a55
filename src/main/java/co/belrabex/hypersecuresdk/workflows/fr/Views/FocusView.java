/*
 * Draws a focus marker centred on a given point for one second. showFocus chooses between the
 * green and white drawables, then showFocusAt records the point, cancels any pending hide and
 * schedules a new one. onDraw paints the marker only while the visible flag is set.
 */
package co.belrabex.hypersecuresdk.workflows.fr.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import co.belrabex.hypersecuresdk.R;

public class FocusView extends View {

    private int focusX;
    private int focusY;

    private Drawable whiteDrawable;
    private Drawable greenDrawable;
    private boolean visible;

    public FocusView(Context context) {
        super(context);
        loadDrawables();
    }

    private void loadDrawables() {
        whiteDrawable = getContext().getResources().getDrawable(R.drawable.ic_camera_focus_white);
        greenDrawable = getContext().getResources().getDrawable(R.drawable.ic_camera_focus_green);
    }

    private boolean useGreen = false;

    public void showFocus(float x, float y, boolean useGreen) {
        this.useGreen = useGreen;
        showFocusAt(x, y);
    }

    public void showFocusAt(float x, float y) {

        focusX = (int) x;
        focusY = (int) y;

        // Removing the earlier hide first restarts the one-second window on each call, so an older
        // timer cannot hide a newer marker.
        removeCallbacks(hideRunnable);
        visible = true;
        invalidate();
        postDelayed(hideRunnable, 1000);

    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            visible = false;
            invalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            // The size always comes from the white drawable, so the green one is stretched to
            // those bounds. For a 60 px icon at (200, 300), the bounds are 170,270 to 230,330.
            Drawable d = whiteDrawable;
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            if (useGreen) {
                greenDrawable.setBounds(focusX - w / 2, focusY - h / 2, focusX + w / 2, focusY + h / 2);
                greenDrawable.draw(canvas);
            } else {
                whiteDrawable.setBounds(focusX - w / 2, focusY - h / 2, focusX + w / 2, focusY + h / 2);
                whiteDrawable.draw(canvas);
            }
        }
    }
}
