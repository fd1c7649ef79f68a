/*
 * Holds the pair of timed control points, c1 and c2, that a Bezier curve segment bends toward.
 */
package com.quasadex.pdf.seal.written.utils;

/**
 * 贝塞尔曲线的两个控制点
 */
public class ControlTimedPoints {
    public TimedPoint c1;
    public TimedPoint c2;

    public ControlTimedPoints(TimedPoint c1, TimedPoint c2) {
        this.c1 = c1;
        this.c2 = c2;
    }
}
