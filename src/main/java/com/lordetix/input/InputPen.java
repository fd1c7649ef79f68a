/*
 * Turns raw Linux input events from a pen digitizer into queued PenEvent objects in screen
 * coordinates. getEvent stores the tool, touch key, position and pressure in instance fields, and
 * each EV_SYN makes processEvent build at most one PenEvent. That event is mapped with transform
 * or transform1, using the device model picked when the class loads, then appended to a locked
 * list, and a Handler message is posted. A consumer is woken by that message and pulls events with
 * getPenEvent, which returns null when the queue is empty. start opens the native reader once,
 * tracked in a static flag, and stop closes it and drops any queued events.
 */
package com.lordetix.input;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.util.PDFConstant;

import java.util.LinkedList;

/**
 * @Info : 获取笔触摸事件InputPen类主要用于捕获笔触摸事件并转换成DisplayMetrics坐标系，
 *         单例模式。
 */
public class InputPen {
    /**
     * Linux input key codes. The tool-pen and tool-rubber keys report 1 when that tool comes into
     * range and 0 when it leaves; getEvent records the tool and copies the touch key into _bintouch.
     */
    private static final int BTN_TOOL_PEN = 0x140;
    private static final int BTN_TOOL_RUBBER = 0x141; // 这两个值分别代表笔和橡皮擦
    private static final int BTN_TOUCH = 0x14a; // 代表笔有触摸

    private static final int ABS_X = 0;
    private static final int ABS_Y = 1;
    /**
     * Axis and pressure codes from the same input-event numbering; getEvent ignores every other
     * ABS code.
     */
    private static final int ABS_PRESSURE = 24;
    // _x,_y代表笔的坐标，0x140代表笔的类型，pressure代表笔的压力
    private static float MAX_X_STANDARD = PDFConstant.screenHeight;
    private static float MAX_Y_STANDARD = PDFConstant.screenWidth;
    /**
     * Raw digitizer ranges used by the D1B mapping; the static block assigns the same values again
     * for D1B.
     */
    private static float MAX_X_TOUCHED = 10206;
    private static float MAX_Y_TOUCHED = 7422;
    /**
     * Divisor that turns raw pressure into a fraction, so raw 4095 gives 1.0. The static block
     * sets it to 3071 for EBEN T7.
     */
    private static float MAX_PRESSURE = 4095F;

    /**
     * Receives only a wake-up message for each queued event; the event itself must be taken with
     * getPenEvent.
     */
    private Handler mHandler = null;
    /**
     * FIFO queue filled by processEvent and drained by getPenEvent. It has no size limit, so
     * entries leave only through getPenEvent or stop.
     */
    private LinkedList<PenEvent> mEventList = new LinkedList<>();
    /**
     * Guards every access to mEventList in this class.
     */
    private Object mListLock = new Object();

    // input event codes
    private static final int EV_SYN = 0x00;
    private static final int EV_KEY = 0x01;
    private static final int EV_ABS = 0x03;

    // true if the device is already open
    private static boolean mStarted = false;

    /**
     * Selects the mapping branch in transform and transform1 (0 default, 1 DVK3, 2 EBEN T7, 3
     * D1B); it is set once in the static block.
     */
    private static int mModelType;

    /**
     * Last values seen for each axis and for pressure. They persist across frames, so a frame that
     * reports only X reuses the previous Y; -1 means no value has arrived yet.
     */
    private int _x = -1;
    private int _y = -1;
    private int _pressure = -1;
    /**
     * The touch key as last reported, and as it was at the previous EV_SYN; comparing the two
     * tells processEvent whether contact began, ended or continued. _lastBinTouch is shared by pen
     * and rubber, so switching tools during a contact does not start a new one.
     */
    private int _bintouch = 0;
    private int _lastBinTouch = 0;
    // 0 笔 1 橡皮擦 默认是笔
    private int _inputType = 0;

    // singleton unique instance
    private static InputPen instance = null;

    static {
        // A failed library load is only printed, and class setup still goes on to the model
        // checks.
        try {
            System.loadLibrary("native-lib");
            class_init_native();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // 根据设备型号选择坐标转换方式
        if (PDFApplication.model.equals("D1B")) {
            MAX_X_TOUCHED = 10206;
            MAX_Y_TOUCHED = 7422;
            mModelType = 3;
        } else if (PDFApplication.model.equals("EBEN T7")) {
            mModelType = 2;
            MAX_PRESSURE = 3071F;
        } else if (PDFApplication.model.equals("DVK3")) {
            mModelType = 1;
            MAX_PRESSURE = 4095F;
            // Only DVK3 points the native reader at a fixed device node.
            native_set_event_path("/dev/input/event4");
        } else {
            mModelType = 0;
        }
    }

    private InputPen() {}

    /**
     * Creates the single instance lazily; synchronized so that concurrent first calls share one
     * object.
     */
    public static synchronized InputPen getInstance() {
        if (instance == null) {
            instance = new InputPen();
        }
        return instance;
    }

    /**
     * The message carries no coordinates: what is 0, and arg1 is 0 for pen or 1 for rubber. When
     * no handler is set nothing is sent, but the event has already been queued.
     */
    private void onPenTouch() {
        if (mHandler != null) {
            Message m = new Message();
            m.arg1 = 0;
            m.what = 0;
            mHandler.sendMessage(m);
        }
    }

    private void onRubberTouch() {
        if (mHandler != null) {
            Message m = new Message();
            m.arg1 = 1;
            m.what = 0;
            mHandler.sendMessage(m);
        }
    }

    // message需要调用方自己写
    public void setHandler(Handler h) {
        mHandler = h;
    }

    // 放入笔事件
    private void addPenEvent(PenEvent evt) {
        synchronized (mListLock) {
            mEventList.add(evt);
        }
    }

    // 取出最早的笔事件，没有则返回null
    public PenEvent getPenEvent() {
        PenEvent evt = null;
        synchronized (mListLock) {
            if (mEventList.size() > 0) {
                evt = mEventList.removeFirst();
            }
        }
        return evt;
    }

    // 将input-device的event转换成DisplayMetrics（displayWidth,displayHeight）
    protected void transform(PenEvent event) {

        // Fills the event from the current _x, _y and _pressure. Pressure uses float division, so
        // raw 2048 over 4095 gives about 0.5. For a mModelType outside 0 to 3, no setter is
        // called.
        float x = 0, y = 0;
        switch (mModelType) {
            case 0:// 默认
                event.setX(_x);
                event.setY(_y);
                event.setPressure(_pressure / MAX_PRESSURE);
                return;

            case 1:// DVK3
                event.setX(_y);
                event.setY(_x);
                event.setPressure(_pressure / MAX_PRESSURE);
                return;
            case 2:// EBEN T7
                // The arithmetic is integer and happens before the float assignment: _x = 8240
                // gives 1024*8240/16480 = 512, plus 18 gives 530. Remainders are dropped.
                x = 1024 * _x / 16480 + 18;
                y = 768 * _y / 12410 + 5;
                event.setY(y);

                event.setX(x);
                event.setPressure(_pressure / MAX_PRESSURE);
                return;
            case 3:// D1B
                // Raw Y is flipped into screen X, so _y = 0 gives MAX_X_STANDARD and _y = 7422
                // gives 0. Raw X scales directly into screen Y, so 10206 maps to MAX_Y_STANDARD.
                x = (float) ((MAX_Y_TOUCHED - _y) * MAX_X_STANDARD)
                        / MAX_Y_TOUCHED;
                y = (float) (_x * MAX_Y_STANDARD) / MAX_X_TOUCHED;

                event.setX(x);
                event.setY(y);
                event.setPressure(_pressure / MAX_PRESSURE);
                return;
        }
    }

    /**
     * Rubber variant of transform. It matches transform except in the D1B branch, which multiplies
     * X by 1.03 and always reports pressure as 1.
     */
    protected void transform1(PenEvent event) {
        float x = 0, y = 0;
        float j = 0;
        switch (mModelType) {
            case 0:// 默认
                event.setX(_x);
                event.setY(_y);
                event.setPressure(_pressure / MAX_PRESSURE);
                return;

            case 1:// DVK3
                event.setX(_y);
                event.setY(_x);
                event.setPressure(_pressure / MAX_PRESSURE);
                return;
            case 2:// EBEN T7
                x = 1024 * _x / 16480 + 18;
                y = 768 * _y / 12410 + 5;
                event.setY(y);
                event.setX(x);
                event.setPressure(_pressure / MAX_PRESSURE);
                return;
            case 3:// D1B
                j = 1.03F;
                x = (float) ((MAX_Y_TOUCHED - _y) * MAX_X_STANDARD * j)
                        / MAX_Y_TOUCHED;
                y = (float) (_x * MAX_Y_STANDARD) / MAX_X_TOUCHED;

                event.setX(x);
                event.setY(y);
                event.setPressure(1);
                return;
        }
    }

    /**
     * Called on each EV_SYN. Emits action 0 on the frame where the touch key goes to 1, 1 when it
     * goes to 0, and 2 on every later frame while it stays 1; nothing is emitted while it stays 0.
     * Pen frames use transform and onPenTouch, rubber frames use transform1 and onRubberTouch.
     */
    protected void processEvent() {
        // The pen and rubber branches differ only in the mapping they call and the arg1 of the
        // message.
        if (_inputType == 0) {
            // 如果当前触点绑定的值不等于上一个该值
            if (_bintouch != _lastBinTouch) {
                _lastBinTouch = _bintouch;
                // 如果有触点
                if (_bintouch == 1) {
                    PenEvent evt = new PenEvent();
                    evt.setAction(0);
                    this.transform(evt);
                    addPenEvent(evt);
                    onPenTouch();
                } else {
                    PenEvent evt = new PenEvent();
                    evt.setAction(1);
                    this.transform(evt);
                    addPenEvent(evt);
                    onPenTouch();
                }
            } else {
                if (_bintouch == 1) {
                    PenEvent evt = new PenEvent();
                    evt.setAction(2);
                    this.transform(evt);
                    addPenEvent(evt);
                    onPenTouch();
                }
            }
        } else {
            // 如果当前触点绑定的值不等于上一个该值
            if (_bintouch != _lastBinTouch) {
                _lastBinTouch = _bintouch;
                // 如果有触点
                if (_bintouch == 1) {
                    PenEvent evt = new PenEvent();
                    evt.setAction(0);
                    this.transform1(evt);
                    addPenEvent(evt);
                    onRubberTouch();
                } else {
                    PenEvent evt = new PenEvent();
                    evt.setAction(1);
                    this.transform1(evt);
                    addPenEvent(evt);
                    onRubberTouch();
                }
            } else {
                if (_bintouch == 1) {
                    PenEvent evt = new PenEvent();
                    evt.setAction(2);
                    this.transform1(evt);
                    addPenEvent(evt);
                    onRubberTouch();
                }
            }
        }
    }

    /**
     * Records one raw event; nothing is emitted until EV_SYN arrives. A tool key sets the tool
     * whatever its value, so releasing the rubber key leaves _inputType at 1 until a pen key comes
     * in.
     */
    protected void getEvent(int type, int code, int value) {
        switch (type) {
            case EV_SYN:
                processEvent();
                break;
            case EV_KEY:
                if (code == BTN_TOOL_PEN) {
                    _inputType = 0;
                } else if (code == BTN_TOOL_RUBBER) {
                    _inputType = 1;
                } else if (code == BTN_TOUCH) {
                    _bintouch = value;
                }
                break;
            case EV_ABS:
                if (code == ABS_X) {
                    _x = value;
                } else if (code == ABS_Y) {
                    _y = value;
                } else if (code == ABS_PRESSURE) {
                    _pressure = value;
                }
                break;
            default:
                break;
        }
    }

    // 开启支持手写笔
    public boolean start() {
        // mStarted is static, so a second start returns true without calling native init again. If
        // init fails, the flag stays false and a later call tries again.
        if (!mStarted) {
            if (native_input_pen_init()) {
                mStarted = true;
                Log.e("InputPen", "支持手写笔");
                return true;
            } else {
                Log.e("InputPen", "不支持手写笔");
                return false;
            }
        } else {
            Log.i("InputPen", "支持手写笔");
            return true;
        }

    }

    /**
     * Acts only when started: it closes the native reader, clears the flag and drops queued
     * events, so a restart begins with an empty queue.
     */
    protected void stop() {
        if (mStarted) {
            native_input_pen_exit();
            Log.e("InputPen", "手写笔取消");
            mStarted = false;
            synchronized (mListLock) {
                mEventList.clear();
            }
        }
    }

    // 释放
    public void dispose() {
        stop();
    }

    /**
     * The static instance field keeps the singleton reachable, so this runs only once that
     * reference is gone; dispose is the direct way to stop.
     */
    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    // native methods
    protected static native void native_set_event_path(String path);

    protected native boolean native_input_pen_init();

    protected native void native_input_pen_exit();

    /**
     * Called from the static block right after the library loads.
     */
    protected static native void class_init_native();
}
