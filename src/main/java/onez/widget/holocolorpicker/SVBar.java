package onez.widget.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

/**
 * The saturation/value bar of a ColorPicker: from white on the left through the picker's hue in the
 * middle to black on the right.
 */
public class SVBar extends ColorBar {

    public SVBar(Context context) {
        this(context, null);
    }

    public SVBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0.5f, Color.WHITE);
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

    private float hue() {
        return picker != null ? picker.getHue() : 0;
    }

    @Override
    Shader track(float x0, float x1) {
        return new LinearGradient(x0, 0, x1, 0,
                new int[] {Color.WHITE, Color.HSVToColor(new float[] {hue(), 1, 1}), Color.BLACK}, null, Shader.TileMode.CLAMP);
    }

    @Override
    int pointerColor() {
        return colorOf(hue());
    }

    @Override
    void moved() {
        if (picker != null) picker.changeColor();
    }
}
