/*
 * Shows a bitmap through an image matrix and lets gestures change it. init(Bitmap, Handler) must
 * be called before touches do anything; until then touches get the normal ImageView handling. fit,
 * zoom and the scroll handler all edit the one shared matrix and then call show. show pulls the
 * picture back into place, applies the matrix and sends a handler message whenever the zoomed
 * state flips. fitScale, set by fit, is both the lower bound of zoom and the unit of its upper
 * bound.
 */
package onez.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture of item_photoview. init shows it fitted; a pinch or a double tap zooms, a drag moves it
 * while zoomed. The handler gets what 1 on a single tap, what 3 on zooming in and what 2 when back at
 * fit.
 */
public class ScaleImage extends ImageView {
    private Bitmap bitmap;
    private Handler handler;
    private Matrix matrix = new Matrix();
    /**
     * Set only by fit; it stays 1 until a bitmap and a non-zero size are both known.
     */
    private float fitScale = 1;
    /**
     * Holds the last state show reported; double tap and drag read it.
     */
    private boolean zoomed = false;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ScaleImage(Context context) {
        super(context);
        init(context);
    }

    public ScaleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (handler != null) handler.sendEmptyMessage(1);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoomed) {
                    fit();
                } else {
                    // Doubles the current scale about the tapped point, still held within zoom's
                    // limits.
                    zoom(2, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoomed) {
                    // The detector reports the old position minus the new one, so the distances
                    // are negated to move the picture with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    show();
                }
                return true;
            }
        });
    }

    public void init(Bitmap bitmap, Handler handler) {
        this.bitmap = bitmap;
        this.handler = handler;
        setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refitting on every size change also covers init being called before layout, when fit
        // returned early for a zero size.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return super.onTouchEvent(event);
        // Both detectors see every event, so one move can both pinch and scroll.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    // Fits the whole picture in the view, centred.
    private void fit() {
        // Without a bitmap, or before layout, there is nothing to fit and the call does nothing.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // For a 1000 × 500 view and a 2000 × 2000 bitmap, fitScale is min(0.5, 0.25) = 0.25. The
        // picture is then 500 × 500 and is shifted 250 right and 0 down.
        fitScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * fitScale) / 2, (getHeight() - bitmap.getHeight() * fitScale) / 2);
        show();
    }

    // Zooms by factor about (x, y), between fit and four times fit.
    private void zoom(float factor, float x, float y) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only MSCALE_X is read because every change scales x and y by the same amount.
        float scale = values[Matrix.MSCALE_X];
        // factor becomes the step that lands the new scale inside the range. At fitScale 0.25 and
        // a current scale of 0.8, a pinch of 2 would give 1.6, which is capped at 1.0, so the step
        // becomes 1.25.
        factor = Math.max(fitScale, Math.min(fitScale * 4, scale * factor)) / scale;
        matrix.postScale(factor, factor, x, y);
        show();
    }

    // Keeps the picture over the view (centred where smaller), shows it and reports a change of zoom.
    private void show() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        // A dimension no larger than the view is centred. A larger one is moved only as far as
        // needed to close a gap at either edge. For example, width 800 in a 600 view with left at
        // 50 gives dx = min(0, -50) + max(0, 600 - 850) = -50, bringing the left edge to 0.
        float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
                : Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
        float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
                : Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
        // The 1% margin keeps rounding at fit scale from counting as zoomed.
        boolean zoomedNow = rect.width() > getWidth() * 1.01f || rect.height() > getHeight() * 1.01f;
        if (zoomedNow != zoomed) {
            zoomed = zoomedNow;
            // Only a change is reported, so repeated gestures in the same state send nothing.
            if (handler != null) handler.sendEmptyMessage(zoomed ? 3 : 2);
        }
    }
}
