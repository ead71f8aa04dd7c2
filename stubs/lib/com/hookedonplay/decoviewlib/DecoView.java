// Stand-in for the DecoView chart library (not served by any registry): a View that draws its
// series as rings on one circle, each as an arc from the top, clockwise, whose
// length is the series' current value within its range; events move a series' value, animated
// over the event's duration.
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<Ring> mRings = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public DecoView(Context context) {
        this(context, null);
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Adds a ring drawn over the ones added before it; returns its index for events. */
    public int addSeries(SeriesItem item) {
        mRings.add(new Ring(item));
        invalidate();
        return mRings.size() - 1;
    }

    /** Moves the series at the event's index to the event's value. */
    public void addEvent(DecoEvent event) {
        final Ring ring = mRings.get(event.getIndex());
        ring.mVisible = true;
        if (ring.mAnimator != null) {
            ring.mAnimator.cancel();
            ring.mAnimator = null;
        }
        if (event.getDuration() <= 0) {
            ring.mValue = event.getEndPosition();
            invalidate();
            return;
        }
        ring.mAnimator = ValueAnimator.ofFloat(ring.mValue, event.getEndPosition());
        ring.mAnimator.setDuration(event.getDuration());
        ring.mAnimator.addUpdateListener(animation -> {
            ring.mValue = (Float) animation.getAnimatedValue();
            invalidate();
        });
        ring.mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        mBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setStrokeWidth(stroke);

        for (Ring ring : mRings) {
            SeriesItem item = ring.mItem;
            float fraction = Math.min(1f, (ring.mValue - item.getMin()) / (item.getMax() - item.getMin()));
            // Nothing is drawn for an empty ring, nor for a value that is no number.
            if (!ring.mVisible || !(fraction > 0)) {
                continue;
            }
            if (item.getStartColor() == item.getEndColor()) {
                mPaint.setShader(null);
                mPaint.setColor(item.getStartColor());
            } else {
                // The gradient runs from the start colour at the top to the end colour at the
                // arc's end.
                SweepGradient gradient = new SweepGradient(cx, cy,
                        new int[] { item.getStartColor(), item.getEndColor() },
                        new float[] { 0f, fraction });
                Matrix matrix = new Matrix();
                matrix.setRotate(-90, cx, cy);
                gradient.setLocalMatrix(matrix);
                mPaint.setShader(gradient);
            }
            canvas.drawArc(mBounds, -90, 360 * fraction, false, mPaint);
        }
    }

    private static class Ring {
        final SeriesItem mItem;
        float mValue;
        boolean mVisible;
        ValueAnimator mAnimator;

        Ring(SeriesItem item) {
            mItem = item;
            mValue = item.getInitialValue();
            mVisible = item.getInitialVisibility();
        }
    }
}
