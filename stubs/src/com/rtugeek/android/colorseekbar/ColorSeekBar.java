// Stand-in for com.rtugeek.android.colorseekbar.ColorSeekBar (the ColorSeekBar library, which cannot
// be had here). Only the members the app calls: a hue bar (positions 0..100) and, when shown, an
// alpha bar below it (positions 0..255, 0 = opaque) that the user drags.
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {
    private static int[] spectrum = new int[7];

    static {
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
    }

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private OnColorChangeListener listener;
    private int colorBarPosition;
    private int alphaBarPosition;
    private boolean showAlphaBar;
    private float density = getResources().getDisplayMetrics().density;
    private float barHeight = 4 * density;
    private float thumbHeight = 20 * density;
    private boolean laidOut;
    private boolean draggingAlpha;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSeekBar(Context context) {
        super(context);
    }

    /**
     * Reads none of the custom XML attributes that the library defines for this view, so the bar's
     * look and whether the alpha bar shows come only from the defaults and the setters.
     */
    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = position;
        changed();
    }

    public void setShowAlphaBar(boolean show) {
        showAlphaBar = show;
        invalidate();
    }

    public void setBarHeight(float dp) {
        barHeight = dp * density;
        invalidate();
    }

    public void setThumbHeight(float dp) {
        thumbHeight = dp * density;
        invalidate();
    }

    // The hue at the colour bar position, with alpha 255 - alpha bar position.
    public int getColor() {
        int color = Color.HSVToColor(new float[]{colorBarPosition * 3.6f, 1f, 1f});
        return (color & 0x00FFFFFF) | ((255 - alphaBarPosition) << 24);
    }

    // True until the bar has been laid out, so callers can tell set-up calls from the user's.
    public boolean isFirstDraw() {
        return !laidOut;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        laidOut = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + thumbHeight / 2;
        float right = getWidth() - getPaddingRight() - thumbHeight / 2;
        int color = getColor();
        drawBar(canvas, 0, new LinearGradient(left, 0, right, 0, spectrum, null,
                Shader.TileMode.CLAMP), left + (right - left) * colorBarPosition / 100f, color | 0xFF000000);
        if (showAlphaBar) {
            drawBar(canvas, 1, new LinearGradient(left, 0, right, 0, color | 0xFF000000,
                    color & 0x00FFFFFF, Shader.TileMode.CLAMP),
                    left + (right - left) * alphaBarPosition / 255f, color);
        }
    }

    // Draws the bar of that row with its thumb at thumbX.
    private void drawBar(Canvas canvas, int row, Shader shader, float thumbX, int thumbColor) {
        float y = getPaddingTop() + thumbHeight * (row + 0.5f);
        paint.setShader(shader);
        canvas.drawRect(getPaddingLeft() + thumbHeight / 2, y - barHeight / 2,
                getWidth() - getPaddingRight() - thumbHeight / 2, y + barHeight / 2, paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, y, thumbHeight / 2, paint);
        paint.setColor(thumbColor);
        canvas.drawCircle(thumbX, y, thumbHeight * 0.4f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The bar touched first is the one dragged until the finger lifts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            draggingAlpha = showAlphaBar && event.getY() >= getPaddingTop() + thumbHeight;
        }
        float left = getPaddingLeft() + thumbHeight / 2;
        float right = getWidth() - getPaddingRight() - thumbHeight / 2;
        float fraction = Math.max(0f, Math.min(1f, (event.getX() - left) / (right - left)));
        int position = Math.round(fraction * (draggingAlpha ? 255 : 100));
        if (draggingAlpha && position != alphaBarPosition) {
            alphaBarPosition = position;
            changed();
        } else if (!draggingAlpha && position != colorBarPosition) {
            colorBarPosition = position;
            changed();
        }
        return true;
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
        }
    }
}
