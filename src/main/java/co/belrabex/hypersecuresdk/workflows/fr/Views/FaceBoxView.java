/*
 * Overlay that strokes a rectangle around a face and places a message label centred just below it.
 * setBox stores the corners and moves the label, and setBoxEnabled switches drawing on or off.
 * While drawing is off, onDraw sets the label to GONE, so setMessageVisible(true) only shows the
 * label while the box is enabled.
 */
package co.belrabex.hypersecuresdk.workflows.fr.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.belrabex.hypersecuresdk.R;

import java.util.ArrayList;

public class FaceBoxView extends FrameLayout {

    Paint paint = new Paint();
    int left, right, top, bottom;
    boolean drawBox = false, highlighted = false;
    private TextView messageView;

    public FaceBoxView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.frame_layout_facebox, this);
        // FrameLayout skips onDraw by default, and without this the rectangle would never be
        // painted.
        setWillNotDraw(false);
        messageView = findViewById(R.id.tv_message);
    }

    public void setMessageVisible(boolean messageVisible) {
        if (messageVisible) {
            messageView.setVisibility(VISIBLE);
        } else {
            messageView.setVisibility(GONE);
        }
        invalidate();
    }

    public void setBox(int l, int t, int r, int b) {
        this.left = l;
        this.right = r;
        this.top = t;
        this.bottom = b;

        // measure(0, 0) is an UNSPECIFIED measure, so it gives the label's natural width before
        // layout. For example, a box from 100 to 300 with a 60 px label puts the label at x = 100
        // + (200 - 60) / 2 = 170, and 10 px below the bottom edge.
        messageView.measure(0, 0);
        int width = messageView.getMeasuredWidth();
        messageView.setX(l + ((r - l) - width) / 2);
        messageView.setY(b + 10);

        invalidate();
    }

    /**
     * The corners are returned in the order left, top, right, bottom.
     */
    public ArrayList<Integer> getPoints() {
        ArrayList<Integer> coordinates = new ArrayList<>();
        coordinates.add(this.left);
        coordinates.add(this.top);
        coordinates.add(this.right);
        coordinates.add(this.bottom);
        return coordinates;
    }

    public void setBoxEnabled(boolean enabled) {
        // A detached view ignores the request, so drawBox keeps its previous value.
        if (getParent() == null) {
            return;
        }
        drawBox = enabled;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!drawBox) {
            messageView.setVisibility(GONE);
            return;
        }
        paint.setColor(Color.parseColor("#99ca3e"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
