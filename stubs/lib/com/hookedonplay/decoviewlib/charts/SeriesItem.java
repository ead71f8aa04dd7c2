// Stand-in for the DecoView chart library (not served by any registry): one ring of a DecoView,
// with its colour (or start/end gradient colours), its range and its current value.
package com.hookedonplay.decoviewlib.charts;

public class SeriesItem {

    private final int mStartColor;
    private final int mEndColor;
    private final float mMin;
    private final float mMax;
    private final float mInitialValue;
    private final boolean mInitialVisibility;

    private SeriesItem(Builder builder) {
        mStartColor = builder.mStartColor;
        mEndColor = builder.mEndColor;
        mMin = builder.mMin;
        mMax = builder.mMax;
        mInitialValue = builder.mInitialValue;
        mInitialVisibility = builder.mInitialVisibility;
    }

    public int getStartColor() {
        return mStartColor;
    }

    public int getEndColor() {
        return mEndColor;
    }

    public float getMin() {
        return mMin;
    }

    public float getMax() {
        return mMax;
    }

    public float getInitialValue() {
        return mInitialValue;
    }

    public boolean getInitialVisibility() {
        return mInitialVisibility;
    }

    public static class Builder {

        private final int mStartColor;
        private final int mEndColor;
        private float mMin = 0;
        private float mMax = 100;
        private float mInitialValue = 0;
        /**
         * Visibility defaults to false in this stub, so a series stays hidden unless
         * setInitialVisibility(true) is called, whereas the DecoView library's builder makes a
         * series visible by default.
         */
        private boolean mInitialVisibility;

        public Builder(int color) {
            this(color, color);
        }

        public Builder(int startColor, int endColor) {
            mStartColor = startColor;
            mEndColor = endColor;
        }

        public Builder setRange(float min, float max, float initialValue) {
            mMin = min;
            mMax = max;
            mInitialValue = initialValue;
            return this;
        }

        public Builder setInitialVisibility(boolean visible) {
            mInitialVisibility = visible;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}
