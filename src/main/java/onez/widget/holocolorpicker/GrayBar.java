package onez.widget.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A brightness bar from black to its colour; a touch picks the brightness and gives that colour to
 * the ColorPicker (white gives a gray).
 */
public class GrayBar extends View {
    private int color = Color.WHITE;
    private float value = 1;
    private ColorPicker picker;
    private float density;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GrayBar(Context context) {
        this(context, null);
    }

    public GrayBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setColorPicker(ColorPicker picker) {
        this.picker = picker;
    }

    private int colorOf(float value) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * value;
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight() / 2f, r = h * 0.8f;
        paint.setShader(new LinearGradient(r, 0, getWidth() - r, 0, Color.BLACK, color, Shader.TileMode.CLAMP));
        canvas.drawRect(r, h - h / 3, getWidth() - r, h + h / 3, paint);
        paint.setShader(null);
        float x = r + value * (getWidth() - 2 * r);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(x, h, r, paint);
        paint.setColor(colorOf(value));
        canvas.drawCircle(x, h, r * 0.7f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
            float r = getHeight() / 2f * 0.8f;
            value = Math.max(0, Math.min(1, (event.getX() - r) / (getWidth() - 2 * r)));
            invalidate();
            if (picker != null) picker.setColor(colorOf(value));
        }
        return true;
    }
}
