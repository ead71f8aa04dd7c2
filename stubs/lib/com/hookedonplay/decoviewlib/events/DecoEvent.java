// Stand-in for the DecoView chart library (not served by any registry): an event that moves the
// series at an index of a DecoView to a value, over a duration in milliseconds.
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {

    private final float mEndPosition;
    private final int mIndex;
    private final long mDuration;

    private DecoEvent(Builder builder) {
        mEndPosition = builder.mEndPosition;
        mIndex = builder.mIndex;
        mDuration = builder.mDuration;
    }

    public float getEndPosition() {
        return mEndPosition;
    }

    public int getIndex() {
        return mIndex;
    }

    public long getDuration() {
        return mDuration;
    }

    public static class Builder {

        private final float mEndPosition;
        private int mIndex;
        private long mDuration;

        public Builder(float endPosition) {
            mEndPosition = endPosition;
        }

        public Builder setIndex(int index) {
            mIndex = index;
            return this;
        }

        public Builder setDuration(long duration) {
            mDuration = duration;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
