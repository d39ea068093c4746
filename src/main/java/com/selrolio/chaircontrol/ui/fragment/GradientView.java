package com.selrolio.chaircontrol.ui.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour bar picked by touch. A view given a brightness view picks a hue across its width and
 * hands the colour to it; the brightness view, whose bar runs from black to that colour, picks the
 * colour's brightness. A touch reports the colour picked to the view's listener.
 */
public class GradientView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(GradientView view, int color);
    }

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint mPaint = new Paint();
    private final Paint mMarkerPaint = new Paint();
    @Nullable private GradientView mBrightnessView;
    @Nullable private OnColorChangedListener mListener;
    /**
     * True for the brightness bar: it is the view some hue view was given.
     */
    private boolean mPicksBrightness;
    /**
     * Hue, saturation and value of the colour picked.
     */
    private final float[] mHsv = {0f, 1f, 1f};

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mMarkerPaint.setColor(Color.WHITE);
    }

    public void setBrightnessGradientView(@NonNull GradientView brightnessView) {
        mBrightnessView = brightnessView;
        brightnessView.mPicksBrightness = true;
        brightnessView.setColor(getColor());
    }

    public void setOnColorChangedListener(@Nullable OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Shows the colour as picked; a hue view hands it on to its brightness view. Nothing is
     * reported to the listener.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, mHsv);
        if (!mPicksBrightness) {
            mHsv[2] = 1f;
        }
        if (mBrightnessView != null) {
            mBrightnessView.setColor(color);
        }
        invalidate();
    }

    private int getColor() {
        return Color.HSVToColor(mHsv);
    }

    /**
     * Where the colour picked stands along the bar, from 0 at the left to 1 at the right.
     */
    private float getPosition() {
        return mPicksBrightness ? mHsv[2] : mHsv[0] / 360f;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                final float position = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
                if (mPicksBrightness) {
                    mHsv[2] = position;
                } else {
                    mHsv[0] = position * 360f;
                    if (mBrightnessView != null) {
                        mBrightnessView.mHsv[0] = mHsv[0];
                        mBrightnessView.mHsv[1] = mHsv[1];
                        mBrightnessView.invalidate();
                    }
                }
                invalidate();
                if (mListener != null) {
                    mListener.onColorChanged(this, getColor());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int[] colors;
        if (mPicksBrightness) {
            colors = new int[]{Color.BLACK, Color.HSVToColor(new float[]{mHsv[0], mHsv[1], 1f})};
        } else {
            colors = HUES;
        }
        mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        final float x = getPosition() * getWidth();
        canvas.drawLine(x, 0, x, getHeight(), mMarkerPaint);
    }
}
