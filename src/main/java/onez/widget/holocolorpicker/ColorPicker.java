/*
 * Holds the selected colour and draws a hue ring with a marker, plus a two-half centre swatch. The
 * hue comes from touches on the ring. When an SVBar is attached, changeColor asks it to combine
 * that hue with its saturation and value, and the bar calls changeColor whenever it moves.
 * setColor goes the other way, splitting a colour into a hue for the ring and saturation and value
 * for the bar. GrayBar instead calls setColor directly.
 */
package onez.widget.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue wheel: a touch on the ring picks the hue; the SVBar gives saturation and value. The centre
 * shows the old colour on its left half and the new one on its right half.
 */
public class ColorPicker extends View {
    /**
     * Seven stops, from red round to red again, so the sweep closes without a seam; the stops sit
     * 60° apart like HSV hues.
     */
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    private float hue = 0;
    private int color = 0xFFFF0000, oldCenterColor = 0xFFFF0000, newCenterColor = 0xFFFF0000;
    private SVBar svBar;
    private float density;
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(24 * density);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        if (svBar != null) svBar.setSV(hsv[1], hsv[2]);
        // color is kept exactly as given, not rebuilt from the hue and the bar's position.
        this.color = color;
        newCenterColor = color;
        invalidate();
    }

    public void addSVBar(SVBar bar) {
        svBar = bar;
        bar.setColorPicker(this);
        // Re-applying the current colour moves the new bar's pointer to match it.
        setColor(color);
    }

    public void setOldCenterColor(int color) {
        oldCenterColor = color;
        invalidate();
    }

    public void setNewCenterColor(int color) {
        newCenterColor = color;
        invalidate();
    }

    float getHue() {
        return hue;
    }

    // The colour from the wheel's hue and the bar's saturation and value.
    void changeColor() {
        // Without a bar, the colour is the pure hue at full saturation and value.
        color = svBar != null ? svBar.colorOf(hue) : Color.HSVToColor(new float[] {hue, 1, 1});
        newCenterColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: 200 dp is asked for, then the smaller of the two resolved sides is used for
        // both.
        int size = (int) (200 * density);
        size = Math.min(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius leaves a full stroke width between the ring's centre line and the view's
        // edge.
        float r = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        // SweepGradient starts at 3 o'clock and runs clockwise on screen, the same angle
        // onTouchEvent derives with atan2, so the marker lands on its own hue.
        ringPaint.setShader(new SweepGradient(cx, cy, HUES, null));
        canvas.drawCircle(cx, cy, r, ringPaint);
        double a = Math.toRadians(hue);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), 14 * density, paint);
        paint.setColor(Color.HSVToColor(new float[] {hue, 1, 1}));
        canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), 10 * density, paint);
        RectF center = new RectF(cx - r / 2, cy - r / 2, cx + r / 2, cy + r / 2);
        paint.setColor(oldCenterColor);
        canvas.drawArc(center, 90, 180, true, paint);
        paint.setColor(newCenterColor);
        canvas.drawArc(center, 270, 180, true, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        // A down within a quarter of the smaller side from the centre is refused, so for a 400 px
        // view, touches within 100 px of the centre are not taken.
        if (event.getAction() == MotionEvent.ACTION_DOWN && Math.hypot(dx, dy) < Math.min(getWidth(), getHeight()) / 4f) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
            // atan2 gives -180 to 180 in screen coordinates; adding 360 and taking the remainder
            // maps it to 0 to 360, so -90 (straight up) becomes 270.
            hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            changeColor();
        }
        return true;
    }
}
