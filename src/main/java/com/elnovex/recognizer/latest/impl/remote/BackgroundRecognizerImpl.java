/*
 * Runs recognition on its own HandlerThread. The calling thread collects strokes; submit moves
 * them into a pending Session, whose constructor queues a message, and the worker later passes
 * that session's strokes to the wrapped recognizer and reports the result to the EventListener.
 * Strokes submitted before the worker reaches that message join the same session. Clear, cancel
 * and property changes go through the same handler, so they run in order with recognition, while
 * disposal jumps the queue; mCurrentSession is shared across threads and guarded by this.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.EventListener;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.helper.EmptyObject;
import com.elnovex.recognizer.latest.impl.FloatArrayRecognizerImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BackgroundRecognizerImpl extends FloatArrayRecognizerImpl implements
        BackgroundRecognizer {
    /**
     * Issues session ids; cancel reports whatever value it last issued.
     */
    private final IdGenerator mIdGenerator = new IdGenerator();
    private SimpleRecognizerImpl mActualRecognizer;

    /**
     * setEventListener maps null to this default, so the worker calls the listener without a null
     * check.
     */
    private EventListener mEventListener = EmptyObject.EMPTY_EVENT_LISTENER;
    private ServiceHandler mServiceHandler;

    /**
     * Session still open for more strokes; set by recognize and cleared either by endSession or on
     * the worker when its message is handled.
     */
    private Session mCurrentSession;

    private static final int MESSAGE_ADD_STROKES = 0;
    private static final int MESSAGE_CANCEL = 1;
    private static final int MESSAGE_CLEAR = 2;
    private static final int MESSAGE_DISPOSE = 3;

    public BackgroundRecognizerImpl(RecognizerFactoryImpl.FutureRecognizer futureIRecognizer) {
        mActualRecognizer = new SimpleRecognizerImpl(futureIRecognizer);
        final HandlerThread ht = new HandlerThread("BackgroundRecognizer");
        ht.start();
        mServiceHandler = new ServiceHandler(this, ht.getLooper());
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    public void cancel() {
        // Removing pending add-stroke messages drops queued sessions, and endSession makes the
        // next submit start a fresh one; the cancel message then reports the id last issued.
        mServiceHandler.removeMessages(MESSAGE_ADD_STROKES);
        clearStrokes();
        endSession();

        final Message msg = mServiceHandler.obtainMessage(MESSAGE_CANCEL);
        msg.arg1 = mIdGenerator.current();
        mServiceHandler.sendMessage(msg);
    }

    private void handleCancel(Message msg) {
        mEventListener.onCancel(getSessionId(msg));
    }

    private static int getSessionId(Message msg) {
        return msg.arg1;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = (eventListener == null) ? EmptyObject.EMPTY_EVENT_LISTENER
            : eventListener;
    }

    public int submit() {
        final int sessionId = super.submit();
        // The strokes now live in the session, so they are cleared here to keep the next submit
        // from sending them again.
        clearStrokes();
        return sessionId;
    }

    private void endSession() {
        synchronized (this) {
            mCurrentSession = null;
        }
    }

    protected int recognize(float[][] strokes) {
        int result;

        // Locked against handleAddStrokes, which detaches its session before reading the strokes,
        // so a session is only appended to while the worker has not yet taken it.
        synchronized (this) {
            if (mCurrentSession == null) {
                mCurrentSession = new Session();
            }

            // Each call gives the session a new id, so two submits before the worker runs return,
            // say, 4 then 5, and the single completion reports 5.
            result = mCurrentSession.addStrokes(strokes);
        }

        return result;
    }

    // onComplete will be invoked in internal thread.
    private void handleAddStrokes(Message msg) {
        Session session = (Session) msg.obj;

        synchronized (this) {
            // Only detach the session if it is still current; a newer one created after endSession
            // must stay open.
            if (mCurrentSession == session) {
                mCurrentSession = null;
            }
        }

        float[][] strokes = session.getStrokes();

        if (strokes.length == 0) {
            return;
        }

        int sessionId = session.getId();

        // All calls on the wrapped recognizer run on this one worker thread, so nothing can run
        // between recognize and getResult.
        mActualRecognizer.recognize(strokes);
        final Result result = mActualRecognizer.getResult();

        mEventListener.onComplete(sessionId, result);
    }

    public void clear() {
        // Ending the session first means strokes submitted after clear start a new session instead
        // of joining one already queued.
        endSession();

        super.clear();

        Message msg = mServiceHandler.obtainMessage(MESSAGE_CLEAR);
        mServiceHandler.sendMessage(msg);
    }

    public void setCharacterSet(final int characterSet) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setCharacterSet(characterSet);
            }
        });
    }

    public void setInputType(final int inputType) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setInputType(inputType);
            }
        });
    }

    public void dispose() {
        if (mServiceHandler != null) {
            Message msg = mServiceHandler.obtainMessage(MESSAGE_DISPOSE);
            msg.obj = mActualRecognizer;
            // Sent to the front so it runs before queued work; the recognizer rides in msg.obj so
            // it can still be disposed if this object has been collected by then. Nulling the
            // handler makes later calls, such as the one from finalize, do nothing.
            mServiceHandler.sendMessageAtFrontOfQueue(msg);
            mServiceHandler = null;
        }
    }

    private void handleDispose() {
        mActualRecognizer.dispose();
        mActualRecognizer = null;
        // This runs on the worker, so myLooper is its looper and quitting it ends the thread.
        Looper.myLooper().quit();
    }

    public void setLanguage(final int language) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setLanguage(language);
            }
        });
    }

    /**
     * Flushes pending strokes as their own session and clears the context before the change is
     * posted, so earlier strokes are recognized with the old setting and later ones with the new.
     */
    private void setProperty(Runnable runnable) {
        submit();
        clear();

        mServiceHandler.post(runnable);
    }

    public void setSentenceCandidateSize(final int size) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setSentenceCandidateSize(size);
            }
        });
    }

    public void setCharacterCandidateSize(final int size) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setCharacterCandidateSize(size);
            }
        });
    }

    private static class ServiceHandler extends Handler {
        /**
         * Weak, so queued messages do not keep the recognizer reachable; the dispose branch copes
         * with it being gone.
         */
        private final WeakReference<BackgroundRecognizerImpl> mRecognizer;

        public ServiceHandler(BackgroundRecognizerImpl recognizer, Looper looper) {
            super(looper);
            mRecognizer = new WeakReference<BackgroundRecognizerImpl>(recognizer);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_ADD_STROKES:
                mRecognizer.get().handleAddStrokes(msg);
                break;
            case MESSAGE_CANCEL:
                mRecognizer.get().handleCancel(msg);
                break;
            case MESSAGE_CLEAR:
                mRecognizer.get().mActualRecognizer.clear();
                break;
            case MESSAGE_DISPOSE:
                final BackgroundRecognizerImpl recognizer = mRecognizer.get();
                if (recognizer != null) {
                    recognizer.handleDispose();
                } else {
                    ((SimpleRecognizerImpl) msg.obj).dispose();
                    Looper.myLooper().quit();
                }
                break;
            }
        }
    }

    private class Session {
        private int mId;

        private final ArrayList<float[]> mWaitingStrokes = new ArrayList<float[]>();

        public Session() {
            // Post onComplete message so that it will be invoked next run of message loop.
            final Message msg = mServiceHandler.obtainMessage(MESSAGE_ADD_STROKES);
            msg.obj = this;
            mServiceHandler.sendMessage(msg);
        }

        public int addStrokes(float[][] strokes) {
            // Generate new session id during adding points. (allow passing
            // zero stroke)
            mId = mIdGenerator.next();

            for (int i = 0; i < strokes.length; ++i) {
                mWaitingStrokes.add(strokes[i]);
            }// for each strokes.length

            return mId;

        }// addStrokes

        public float[][] getStrokes() {
            return mWaitingStrokes.toArray(EmptyObject.EMPTY_FLOAT_ARRAY_ARRAY);
        }

        public int getId() {
            return mId;
        }
    }

    private class IdGenerator {
        private int mCurrentId = 0;

        // wrap id to prevent overflow
        private static final int MAX_COUNT = 1000000;
        private static final int MIN_COUNT = 1;

        public IdGenerator() {
        }

        public int next() {
            incrementCount();
            return mCurrentId;
        }

        public int current() {
            return mCurrentId;
        }

        private void incrementCount() {
            mCurrentId++;

            // Wraps from 999999 back to 1, so issued ids stay in 1..999999 and current() gives 0
            // only before the first one.
            if (mCurrentId == MAX_COUNT) {
                mCurrentId = MIN_COUNT;
            }
        }
    }
}
