/*
 * Holds the four points of one cubic Bezier segment and estimates its length by sampling; point
 * evaluates one coordinate of the curve, and length calls it for x and y at each sample.
 */
package com.quasadex.pdf.seal.written.utils;

/**
 * 贝塞尔曲线类
 */
public class Bezier {
    public TimedPoint startPoint, control1, control2, endPoint;

    public Bezier(TimedPoint startPoint, TimedPoint control1, TimedPoint control2, TimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    /**
     * 计算贝塞尔曲线的长度
     *
     * @return the estimated length of this curve segment
     */
    public float length() {
        // Ten chords join eleven samples at t = 0, 0.1, ..., 1, and their sum is never longer than
        // the true arc. A straight segment from (0,0) to (10,0) with controls on the line gives
        // exactly 10.
        int steps = 10;
        float length = 0;
        double px = 0;
        double py = 0;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            double cx = point(t, startPoint.x, control1.x, control2.x, endPoint.x);
            double cy = point(t, startPoint.y, control1.y, control2.y, endPoint.y);
            if (i > 0) {
                double xdiff = cx - px;
                double ydiff = cy - py;
                length += Math.sqrt(xdiff * xdiff + ydiff * ydiff);
            }
            px = cx;
            py = cy;
        }
        return length;
    }

    /**
     * Cubic Bernstein form: t = 0 gives start and t = 1 gives end, while the two controls only
     * pull the curve in between.
     */
    public double point(float t, float start, float c1, float c2, float end) {
        return start * (1.0 - t) * (1.0 - t) * (1.0 - t)
                + 3.0 * c1 * (1.0 - t) * (1.0 - t) * t
                + 3.0 * c2 * (1.0 - t) * t * t
                + end * t * t * t;
    }
}
