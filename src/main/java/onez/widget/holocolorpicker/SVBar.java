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
 * The saturation/value bar of a ColorPicker: from white on the left through the picker's hue in the
 * middle to black on the right.
 */
public class SVBar extends View {
    private float position = 0.5f;
    private ColorPicker picker;
    private float density;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SVBar(Context context) {
        this(context, null);
    }

    public SVBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    void setColorPicker(ColorPicker picker) {
        this.picker = picker;
    }

    // Places the pointer for a saturation and value: the left half is the saturation at full value,
    // the right half the value at full saturation.
    void setSV(float saturation, float value) {
        position = value >= 1 ? saturation / 2 : 1 - value / 2;
        invalidate();
    }

    int colorOf(float hue) {
        float s = position <= 0.5f ? position * 2 : 1;
        float v = position <= 0.5f ? 1 : (1 - position) * 2;
        return Color.HSVToColor(new float[] {hue, s, v});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float hue = picker != null ? picker.getHue() : 0;
        float h = getHeight() / 2f, r = h * 0.8f;
        paint.setShader(new LinearGradient(r, 0, getWidth() - r, 0,
                new int[] {Color.WHITE, Color.HSVToColor(new float[] {hue, 1, 1}), Color.BLACK}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(r, h - h / 3, getWidth() - r, h + h / 3, paint);
        paint.setShader(null);
        float x = r + position * (getWidth() - 2 * r);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, h, r, paint);
        paint.setColor(colorOf(hue));
        canvas.drawCircle(x, h, r * 0.7f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
            float r = getHeight() / 2f * 0.8f;
            position = Math.max(0, Math.min(1, (event.getX() - r) / (getWidth() - 2 * r)));
            invalidate();
            if (picker != null) picker.changeColor();
        }
        return true;
    }
}
