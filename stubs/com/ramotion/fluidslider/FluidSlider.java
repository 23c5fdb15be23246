// Stand-in for com.ramotion.fluidslider.FluidSlider (a Kotlin library): a horizontal slider view with a bubble showing
// bubbleText at position (0..1) and start/end texts; dragging sets position; listeners are Kotlin function types.
package com.ramotion.fluidslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Draws a plain bar with end labels and a flat round bubble at the position; the library's bubble
 * rises out of the bar in an animation while it is dragged.
 */
public class FluidSlider extends View {
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG), bubble = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private float position = 0.5f;
    private String bubbleText, endText = "100";
    private Function0<Unit> beginTrackingListener, endTrackingListener;
    private Function1<Float, Unit> positionListener;

    /**
     * Colours and sizes are fixed here and attrs is only passed on, whereas the library reads them
     * from its own XML attributes.
     */
    public FluidSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        bar.setColor(0xff6168e7);
        bubble.setColor(Color.WHITE);
        text.setTextSize(12 * dp);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public float getPosition() { return position; }

    /** Clamped to 0..1; tells the position listener. */
    public void setPosition(float value) {
        position = Math.max(0f, Math.min(1f, value));
        invalidate();
        if (positionListener != null) positionListener.invoke(position);
    }

    public String getBubbleText() { return bubbleText; }
    public void setBubbleText(String value) { bubbleText = value; invalidate(); }

    public void setEndText(String value) { endText = value; invalidate(); }

    public Function0<Unit> getBeginTrackingListener() { return beginTrackingListener; }
    public void setBeginTrackingListener(Function0<Unit> l) { beginTrackingListener = l; }
    public Function0<Unit> getEndTrackingListener() { return endTrackingListener; }
    public void setEndTrackingListener(Function0<Unit> l) { endTrackingListener = l; }
    public Function1<Float, Unit> getPositionListener() { return positionListener; }
    public void setPositionListener(Function1<Float, Unit> l) { positionListener = l; }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize((int) (56 * dp), heightSpec));
    }

    private float radius() { return getHeight() / 2f - 4 * dp; }

    @Override protected void onDraw(Canvas canvas) {
        float r = radius(), cy = getHeight() / 2f, x = r + position * (getWidth() - 2 * r), baseline = cy - (text.descent() + text.ascent()) / 2;
        canvas.drawRoundRect(0, cy - r, getWidth(), cy + r, r, r, bar);
        text.setColor(Color.WHITE);
        // The start label is always "0" here; the library also lets the start text be set.
        canvas.drawText("0", r, baseline, text);
        canvas.drawText(endText, getWidth() - r, baseline, text);
        canvas.drawCircle(x, cy, r - 2 * dp, bubble);
        text.setColor(Color.BLACK);
        if (bubbleText != null) canvas.drawText(bubbleText, x, baseline, text);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float r = radius(), track = getWidth() - 2 * r;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (beginTrackingListener != null) beginTrackingListener.invoke();
                // fall through: the touch point is the first position
            case MotionEvent.ACTION_MOVE:
                if (track > 0) setPosition((e.getX() - r) / track);
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (endTrackingListener != null) endTrackingListener.invoke();
                return true;
            default:
                return false;
        }
    }
}
