/*
 * Clips the ImageView's normal drawing to a rounded rectangle covering the whole view. Corner
 * radii start at 5 dp each and are converted to pixels in init. The XML attributes roundWidth and
 * roundHeight replace them when given. onDraw rebuilds the clip path at the current size each
 * time.
 */
package onez.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import onez.app.R;

/**
 * An ImageView drawn with rounded corners of roundWidth by roundHeight.
 */
public class RoundAngleImageView extends ImageView {
    private float roundWidth = 5, roundHeight = 5;
    private Path path = new Path();

    public RoundAngleImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        float density = context.getResources().getDisplayMetrics().density;
        // Defaults are scaled before the attributes are read. So a default of 5 becomes 15 px on a
        // density-3 screen, while an XML value, already in pixels from getDimension, is used as
        // is.
        roundWidth = roundWidth * density;
        roundHeight = roundHeight * density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
            roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, roundWidth);
            roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, roundHeight);
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), roundWidth, roundHeight, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
