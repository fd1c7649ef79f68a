/*
 * Records a touch point together with the wall-clock time it was created, so that distance and
 * speed between successive points can be computed.
 */
package com.quasadex.pdf.seal.written.utils;

/**
 * 带时间的点
 */
public class TimedPoint {
    public final float x;
    public final float y;
    public final long timestamp;

    public TimedPoint(float x, float y) {
        this.x = x;
        this.y = y;
        // The time is taken at construction, so a point's speed reflects when it was created, not
        // when the touch happened.
        this.timestamp = System.currentTimeMillis();
    }

    /** 从start到此点的速度（像素/毫秒） */
    public float velocityFrom(TimedPoint start) {
        long time = this.timestamp - start.timestamp;
        // A zero time gap is treated as 1 ms to avoid dividing by zero; for example, 6 px apart in
        // 0 ms gives 6 px/ms.
        float velocity = distanceTo(start) / (time == 0 ? 1 : time);
        return velocity;
    }

    public float distanceTo(TimedPoint point) {
        return (float) Math.sqrt(Math.pow(point.x - this.x, 2) + Math.pow(point.y - this.y, 2));
    }
}
