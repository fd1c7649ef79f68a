package com.pelverix.pdf.reader.widget.tooglebutton.rebound;

/**
 * Implementation of {@link SpringLooper} that advances the simulation by the
 * interval passed to each call of {@link #step(long)}.
 */
public class SteppingLooper extends SpringLooper {

    private boolean mStarted;
    private long mLastTime;

    public SteppingLooper() {
    }

    /**
     * @inheritDoc
     */
    @Override
    public void start() {
        mStarted = true;
        mLastTime = 0;
    }

    public boolean step(long time) {
        if (mSpringSystem == null || !mStarted) {
            return false;
        }

        long lastTime = mLastTime + time;
        mSpringSystem.loop(lastTime);
        mLastTime = lastTime;

        return mSpringSystem.getIsIdle();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void stop() {
        mStarted = false;
    }
}
