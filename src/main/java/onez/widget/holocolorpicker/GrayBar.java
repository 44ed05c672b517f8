/*
 * Scales the brightness of a base colour by the pointer position and pushes the result to the
 * picker with setColor on each move. The base colour is white unless setColor changes it. The bar
 * starts at position 1, the base colour itself, with a gray ring.
 */
package onez.widget.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

/**
 * A brightness bar from black to its colour; a touch picks the brightness and gives that colour to
 * the ColorPicker (white gives a gray).
 */
public class GrayBar extends ColorBar {
    private int color = Color.WHITE;

    public GrayBar(Context context) {
        this(context, null);
    }

    public GrayBar(Context context, AttributeSet attrs) {
        super(context, attrs, 1, Color.GRAY);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setValue(float value) {
        position = value;
        invalidate();
    }

    private int colorOf(float value) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // White at position 0.5 gives an HSV value of 0.5, a mid gray; position 0 always gives
        // black.
        hsv[2] = hsv[2] * value;
        return Color.HSVToColor(hsv);
    }

    @Override
    Shader track(float x0, float x1) {
        return new LinearGradient(x0, 0, x1, 0, Color.BLACK, color, Shader.TileMode.CLAMP);
    }

    @Override
    int pointerColor() {
        return colorOf(position);
    }

    @Override
    void moved() {
        if (picker != null) picker.setColor(colorOf(position));
    }
}
