package com.lordetix.input;

/**
 * One pen sample from InputPen: action 0 pen down, 1 pen up, 2 move; position and pressure 0..1.
 */
public class PenEvent {
    private int mAction;
    private float mX;
    private float mY;
    private float mPressure;

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        mAction = action;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }

    public float getPressure() {
        return mPressure;
    }

    public void setPressure(float pressure) {
        mPressure = pressure;
    }
}
