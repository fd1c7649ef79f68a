/*
 * Runs handwriting recognition end to end under Robolectric. The service that answers the
 * recogniser action is looked up through the package manager, created, and its binder registered
 * so that later binds with the same intent reach it. Only then is the engine installed through the
 * factory. A blocking recogniser and then a background one run on small stroke sets, and finally
 * the engine is installed and uninstalled again without idling, so that uninstall meets a creation
 * still waiting for its connection.
 */
package com.elnovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.EventListener;
import com.elnovex.recognizer.latest.InputRange;
import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.SimpleRecognizer;
import com.elnovex.recognizer.latest.helper.FloatArrayStroke;
import com.elnovex.recognizer.latest.impl.remote.RecognizerFactoryImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Handwriting recognised through the recognition service the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionJobsTest {
    private static final String ACTION = "elnovex.intent.action.GET_RECOGNIZER";

    @SuppressWarnings("unchecked")
    @Test
    public void recogniseBlockingAndInTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the service the action resolves to is created and bound.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(ACTION), 0);
        // Exactly one service must answer the action, since get(0) below takes the first match.
        assertEquals(1, found.size());
        String name = found.get(0).serviceInfo.name;
        // setupService creates the service and runs onCreate, so onBind is called on a live
        // instance.
        Service service = Robolectric.setupService((Class<Service>) Class.forName(name));
        Intent bind = new Intent(ACTION).setPackage("com.elnovex.recognizer.vo.service");
        IBinder binder = service.onBind(bind);
        // Maps the bind intent (action plus package) to this component and binder, so the
        // factory's later bindService with an equal intent gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, name), binder);

        RecognizerFactory factory = RecognizerFactoryImpl.getInstance();
        factory.installEngine(app);
        // Idling the main looper delivers the service connection to the factory before any
        // recogniser is created.
        shadowOf(Looper.getMainLooper()).idle();

        SimpleRecognizer recognizer = factory.createSimpleRecognizer();
        recognizer.setSentenceCandidateSize(2);
        recognizer.setCharacterCandidateSize(2);
        // Three strokes as x,y pairs: a horizontal line, a vertical line at x=40 from y=-10 to 10,
        // and a short horizontal at y=0 from x=32 to 48 crossing it; the expected reading keeps
        // the first stroke alone and joins the other two.
        FloatArrayStroke.addStrokesTo(recognizer, new float[][] {
                { 0, 0, 10, 0, 20, 0 }, { 40, -10, 40, 0, 40, 10 }, { 32, 0, 48, 0 } });
        // A return of 0 is what this run expects from the blocking submit, after which getResult
        // holds the reading.
        assertEquals(0, recognizer.submit());
        Result result = recognizer.getResult();
        assertEquals("-|", result.getBestCandidate());
        assertEquals(2, result.getSentenceCandidates().length);
        // Index 1 is the second character, whose two candidates are the vertical bar and the
        // backslash.
        assertArrayEquals(new String[] { "|", "\\" }, result.getCharCandidates()[1]);
        // The second character runs from stroke 1 to point 1 of stroke 2, the last of that
        // stroke's two points, so the crossing stroke belongs wholly to it.
        InputRange second = result.splitStrokesByCharacters()[1];
        assertEquals(1, second.getStartStroke(0));
        assertEquals(2, second.getEndStroke(0));
        assertEquals(1, second.getEndPoint(0));
        recognizer.dispose();

        BackgroundRecognizer background = factory.createBackgroundRecognizer();
        // Slots the listener fills: session id with best candidate, the calling thread's name, and
        // the cancelled session id.
        final String[] heard = new String[3];
        final CountDownLatch complete = new CountDownLatch(1);
        final CountDownLatch cancel = new CountDownLatch(1);
        // Callbacks run on another thread, so each writes its slot before counting down its latch;
        // the latch's await makes those writes visible to the test thread.
        background.setEventListener(new EventListener() {
            public void onComplete(int sessionId, Result r) {
                heard[0] = sessionId + ":" + r.getBestCandidate();
                heard[1] = Thread.currentThread().getName();
                complete.countDown();
            }

            public void onCancel(int sessionId) {
                heard[2] = String.valueOf(sessionId);
                cancel.countDown();
            }
        });
        // One diagonal stroke from (0,0) to (20,20), expected to read as a backslash.
        FloatArrayStroke.addStrokesTo(background, new float[][] { { 0, 0, 10, 10, 20, 20 } });
        int session = background.submit();
        assertTrue(complete.await(10, TimeUnit.SECONDS));
        assertEquals(session + ":\\", heard[0]);
        // The completion callback runs on a thread named BackgroundRecognizer, not on the test
        // thread.
        assertEquals("BackgroundRecognizer", heard[1]);
        // Cancelling after completion still reports onCancel with that same session id.
        background.cancel();
        assertTrue(cancel.await(10, TimeUnit.SECONDS));
        assertEquals(String.valueOf(session), heard[2]);
        background.dispose();
        factory.uninstallEngine(app);

        // installed again and left before the service answers: the creation waiting for it ends at once
        factory.installEngine(app);
        // The main looper is not idled after this install, so no service connection has arrived
        // when creation starts.
        factory.createSimpleRecognizer();
        long left = System.currentTimeMillis();
        factory.uninstallEngine(app);
        // Uninstall must return within ten seconds while that creation is still pending.
        assertTrue(System.currentTimeMillis() - left < 10000);
    }
}
