/*
 * Base of the picker's bars: draws a gradient strip with a round pointer and turns touches into
 * position. Subclasses supply the strip's shader, the pointer's fill and what a move does. picker
 * is set through setColorPicker and may stay null. The strip is inset by the pointer radius at
 * each end so the pointer never runs off the view. onDraw and onTouchEvent use the same inset to
 * map between x and position.
 */
package onez.widget.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * What SVBar and GrayBar share: a horizontal gradient bar whose pointer a touch moves; position runs
 * from 0 (left) to 1 (right).
 */
abstract class ColorBar extends View {
    /**
     * Subclasses also write it directly and then invalidate.
     */
    protected float position;
    protected ColorPicker picker;
    private final int ringColor;
    private float density;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ColorBar(Context context, AttributeSet attrs, float position, int ringColor) {
        super(context, attrs);
        this.position = position;
        this.ringColor = ringColor;
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setColorPicker(ColorPicker picker) {
        this.picker = picker;
    }

    /** The bar's gradient from x0 to x1. */
    abstract Shader track(float x0, float x1);

    /** The colour shown inside the pointer. */
    abstract int pointerColor();

    /** Called after a touch has moved the pointer. */
    abstract void moved();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 200 × 30 dp unless the parent's spec fixes or caps the size.
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pointer radius is 80% of half the height. The strip reaches a third of half the
        // height above and below the centre line.
        float h = getHeight() / 2f, r = h * 0.8f;
        paint.setShader(track(r, getWidth() - r));
        canvas.drawRect(r, h - h / 3, getWidth() - r, h + h / 3, paint);
        paint.setShader(null);
        // For example, width 300 and height 30 give r = 12, so position 0.5 puts the pointer at x
        // = 12 + 0.5 × 276 = 150.
        float x = r + position * (getWidth() - 2 * r);
        paint.setColor(ringColor);
        canvas.drawCircle(x, h, r, paint);
        paint.setColor(pointerColor());
        canvas.drawCircle(x, h, r * 0.7f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Keeps a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            float r = getHeight() / 2f * 0.8f;
            // Clamped, so a touch past either end pins the pointer there.
            position = Math.max(0, Math.min(1, (event.getX() - r) / (getWidth() - 2 * r)));
            invalidate();
            moved();
        }
        return true;
    }
}
