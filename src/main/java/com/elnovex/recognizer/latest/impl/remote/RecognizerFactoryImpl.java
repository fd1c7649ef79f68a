/*
 * Binds, on the client side, to a recognition service in another package and hands out local
 * wrappers whose remote counterparts are created asynchronously. installEngine and uninstallEngine
 * are reference counted. Only the first install binds the service and starts a single-thread
 * executor, and only the last uninstall shuts these down. Each wrapper holds a FutureRemoteObject
 * whose task, run on that executor, waits on the factory's monitor until the binder arrives, then
 * asks the remote factory for its object and runs an optional initializer. The monitor guards the
 * binder, the list of living objects and each object's state. After an unexpected disconnect every
 * living object is reset and a thread retries binding each second.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.SimpleRecognizer;
import com.elnovex.recognizer.latest.impl.remote.search.IIndexBuilder;
import com.elnovex.recognizer.latest.impl.remote.search.ISearcher;
import com.elnovex.recognizer.latest.impl.remote.search.IndexBuilderImpl;
import com.elnovex.recognizer.latest.impl.remote.search.SearcherImpl;
import com.elnovex.recognizer.latest.search.IndexBuilder;
import com.elnovex.recognizer.latest.search.Searcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RecognizerFactoryImpl implements RecognizerFactory {
    /**
     * Shared instance, bound with this intent action. Other instances can be built with a
     * different action.
     */
    private static RecognizerFactory instance = new RecognizerFactoryImpl("elnovex.intent.action.GET_RECOGNIZER");

    /**
     * Milliseconds between bind attempts in the reconnect loop.
     */
    protected static final long BIND_RETRY_INTERVAL = 1000;

    private static final boolean DEBUG = false;
    private static final String TAG = "RemoteRecognizerFactory";

    /**
     * Thread ids are compared. waitForReady uses this to refuse to block the main thread while no
     * binder is available.
     */
    private static boolean isMainThread() {
        long currentThreadId = Thread.currentThread().getId();
        long mainThreadId = Looper.getMainLooper().getThread().getId();
        return currentThreadId == mainThreadId;
    }

    private ExecutorService executorService;
    private IRecognizerFactory mRecognizerFactory;
    private Context mContext;
    private boolean mInstalled;
    private boolean mUninstalled;
    private final AtomicInteger referenceCount = new AtomicInteger();
    /**
     * Objects are added when constructed and removed on dispose. Every object still listed is
     * recreated after a reconnect.
     */
    private final ArrayList<FutureRemoteObject> livingRemoteObjects = new ArrayList<FutureRemoteObject>();
    private final String mGetServiceIntentAction;

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (RecognizerFactoryImpl.this) {
                // The notifyAll wakes creation tasks parked in the FutureRemoteObject task, which
                // then call the new proxy.
                mRecognizerFactory = IRecognizerFactory.Stub.asInterface(service);
                RecognizerFactoryImpl.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing mInstalled makes waitForReady throw ServiceNotReadyException until a rebind
            // succeeds. A disconnect after uninstallEngine leads to no rebind.
            mRecognizerFactory = null;
            mInstalled = false;
            if (!mUninstalled) {
                rebindRecognitionService();
            }
        }
    };

    /**
     * The executor's single thread runs one priority step below normal.
     */
    private final ThreadFactory recognizerThread = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            String name = "Recognition Client";
            Thread thread = new Thread(r, name);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    };

    public RecognizerFactoryImpl(String getServiceIntentAction) {
        this.mGetServiceIntentAction = getServiceIntentAction;
    }


    public static RecognizerFactory getInstance() {
        return instance;
    }

    private void rebindRecognitionService() {
        // Already connected again, so there is nothing to rebuild.
        if (mRecognizerFactory != null) {
            return;
        }
        // restart the creation of every living remote object
        synchronized (RecognizerFactoryImpl.this) {
            // reset cancels each object's old task and submits a new one, so each object is
            // created again on the new binder once it arrives.
            Iterator<FutureRemoteObject> i = livingRemoteObjects.iterator();
            while (i.hasNext()) {
                FutureRemoteObject obj = i.next();
                obj.reset();
            }
        }

        // bind to recognition service
        new Thread() {
            @Override
            public void run() {
                // reconnect recognition service
                while (!mUninstalled && mRecognizerFactory == null) {
                    bindRecognitionService();
                    try {
                        Thread.sleep(BIND_RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void installEngine(Context context) throws IOException {
        // Every call counts, even the early return below, so calls pair with uninstallEngine. For
        // example, two installs and one uninstall leave the count at 1 and the service stays
        // bound.
        referenceCount.incrementAndGet();
        if (mInstalled) {
            return;
        }
        mUninstalled = false;
        // The application context is kept so the binding is not tied to the caller's lifetime.
        mContext = context.getApplicationContext();
        executorService = Executors.newSingleThreadExecutor(recognizerThread);
        // mInstalled only records whether bindService accepted the request. The binder itself
        // arrives later on the connection callback.
        bindRecognitionService();
        if (!mInstalled) {
            Log.e(TAG, "Failed to connect to recognition service.");
        }
    }

    private void bindRecognitionService() {
        try {
            Intent serviceIntent = new Intent(mGetServiceIntentAction);
            serviceIntent.setPackage("com.elnovex.recognizer.vo.service");
            // The intent is limited to that package. BIND_AUTO_CREATE starts the service if it is
            // not running.
            mInstalled = mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }  catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public SimpleRecognizer createSimpleRecognizer() throws RemoteException {
        // checkConnection only logs. The wrapper is returned anyway, and its remote object is
        // created once a binder is available.
        checkConnection();
        return new SimpleRecognizerImpl(new FutureRecognizer());
    }

    @Override
    public BackgroundRecognizer createBackgroundRecognizer() throws RemoteException {
        checkConnection();
        return new BackgroundRecognizerImpl(new FutureRecognizer());
    }

    @Override
    public IndexBuilder createIndexBuilder() throws RemoteException {
        checkConnection();
        return new IndexBuilderImpl(new FutureIndexBuilder());
    }

    @Override
    public Searcher createSearcher() throws RemoteException {
        checkConnection();
        return new SearcherImpl(new FutureSearcher());
    }

    private void checkConnection() {
        if (!mInstalled) {
            Log.e(TAG, "Please make sure the engine's been properly installed.");
        }
    }

    @Override
    public void uninstallEngine(Context context) {
        // Only the call that brings the count to zero tears down. Earlier calls just decrement.
        int count = referenceCount.decrementAndGet();
        if (count > 0) {
            return;
        }
        mInstalled = false;
        mUninstalled = true;
        // Creation tasks still waiting for a binder are woken, and fail: none will come now.
        synchronized (this) {
            notifyAll();
        }
        // Waits for the executor before dropping the binder and unbinding, so a running task is
        // not cut off halfway by the unbind.
        shutdownAndAwaitTermination(executorService);
        mRecognizerFactory = null;
        mContext.unbindService(mConnection);
    }

    /**
     * May block the caller for up to two 60-second waits. The first allows orderly completion, and
     * the second follows an interrupting shutdownNow.
     */
    private static void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(60, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Supplies the index builder case: created through the remote factory's createIndexBuilder,
     * and released through IIndexBuilder.dispose.
     */
    public class FutureIndexBuilder extends FutureRemoteObject {
        public FutureIndexBuilder() throws RemoteException {
            super();
        }

        @Override
        protected Object createRemoteObject() throws RemoteException {
            return mRecognizerFactory.createIndexBuilder();
        }

        @Override
        public IIndexBuilder getRemoteObject() throws Exception {
            return (IIndexBuilder) super.getRemoteObject();
        }

        @Override
        protected void disposeRemoteObject(Object remoteObject) throws RemoteException {
            IIndexBuilder stub = (IIndexBuilder) remoteObject;
            stub.dispose();
        }
    }

    /**
     * Supplies the searcher case: created through createSearcher, and released through
     * ISearcher.dispose.
     */
    public class FutureSearcher extends FutureRemoteObject {
        public FutureSearcher() throws RemoteException {
            super();
        }

        @Override
        protected Object createRemoteObject() throws RemoteException {
            return mRecognizerFactory.createSearcher();
        }

        @Override
        public ISearcher getRemoteObject() throws Exception {
            return (ISearcher) super.getRemoteObject();
        }

        @Override
        protected void disposeRemoteObject(Object remoteObject) throws RemoteException {
            ISearcher stub = (ISearcher) remoteObject;
            stub.dispose();
        }
    }

    /**
     * Supplies the recognizer case used by both simple and background recognizers: created through
     * createRecognizer, and released through IRecognizer.dispose.
     */
    class FutureRecognizer extends FutureRemoteObject {

        public FutureRecognizer() throws RemoteException {
            super();
        }

        @Override
        protected Object createRemoteObject() throws RemoteException {
            return mRecognizerFactory.createRecognizer();
        }

        @Override
        public IRecognizer getRemoteObject() throws Exception {
            return (IRecognizer) super.getRemoteObject();
        }

        @Override
        protected void disposeRemoteObject(Object remoteObject) throws RemoteException{
            IRecognizer stub = (IRecognizer) remoteObject;
            stub.dispose();
        }
    }

    /**
     * Holds one remote object that is created on the executor and can be re-created. mRemoteObject
     * is non-null exactly while the object is ready, and every state change happens under the
     * factory's monitor.
     */
    public abstract class FutureRemoteObject {
        private FutureTask<Object> futureTask;
        protected Object mRemoteObject;
        private Runnable mInitializer;

        public FutureRemoteObject() {
            // Setup and registration happen under the monitor, so a concurrent reconnect either
            // sees this object with its task already submitted or does not see it at all.
            synchronized (RecognizerFactoryImpl.this) {
                setup();
                livingRemoteObjects.add(this);
            }
        }

        private void setup() {
            futureTask = new FutureTask<Object>(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (RecognizerFactoryImpl.this) {
                            // Blocks on the factory monitor until onServiceConnected or
                            // uninstallEngine calls notifyAll.
                            if (mRecognizerFactory == null && !mUninstalled) {
                                RecognizerFactoryImpl.this.wait();
                            }
                        }
                        // A task cancelled by dispose or reset while it waited returns without
                        // creating anything.
                        if(futureTask.isCancelled()) {
                            return ;
                        }
                        FutureRemoteObject.this.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // the task fails with it, so waitForReady throws instead of returning
                        throw new RuntimeException(e);
                    }
                }
            }, null);
            // The executor has one thread, so creations run one at a time in submission order. A
            // task waiting for the binder holds up every later one.
            executorService.submit(futureTask);
        }

        /**
         * If the object is already ready the initializer runs at once. Otherwise run calls it
         * right after creation, still under the monitor.
         */
        public void setInitializer(Runnable initializer) {
            synchronized (RecognizerFactoryImpl.this) {
                mInitializer = initializer;
            }
            if (isReady()) {
                mInitializer.run();
            }
        }

        private void run() throws RemoteException {
            Object tmp = null;
            // The remote creation call is made before taking the monitor. Cancellation is checked
            // afterwards under the monitor.
            tmp = createRemoteObject();
            if (tmp == null) {
                Log.e(TAG, "RecognizerService create null");
            }
            synchronized (RecognizerFactoryImpl.this) {
                // If dispose or reset cancelled the task during creation, the new remote object is
                // released at once, so the service does not keep an object nobody holds.
                if(futureTask.isCancelled()) {
                    disposeRemoteObject(tmp);
                    return ;
                }
                mRemoteObject = tmp;
                // The initializer runs while the monitor is held, so property pushes cannot
                // interleave with dispose or reset.
                initialize();
            }
        }

        private void initialize() {
            if (mInitializer != null) {
                mInitializer.run();
            }
        }

        public Object getRemoteObject() throws Exception {
            waitForReady();
            return mRemoteObject;
        }

        protected abstract Object createRemoteObject() throws RemoteException;

        protected abstract void disposeRemoteObject(Object remoteObject) throws RemoteException;

        /**
         * Ready means creation finished and the object has not since been cleared.
         */
        public boolean isReady() {
            synchronized (RecognizerFactoryImpl.this) {
              return mRemoteObject != null;
            }
        }

        public void waitForReady() throws Exception {
            if (isReady()) {
                return;
            }
            synchronized (RecognizerFactoryImpl.this) {
              // The call fails fast when no binding exists, or when the caller is the main thread
              // and no binder has arrived yet. Otherwise futureTask.get blocks, and it throws if
              // the task failed or was cancelled.
              if (!mInstalled
                  || (isMainThread()&&mRecognizerFactory==null)) {
                  throw new ServiceNotReadyException("Recognition");
              }
            }
            futureTask.get();
        }

        /**
         * Removal from livingRemoteObjects keeps a later reconnect from recreating this object.
         * Remote errors during release are only logged.
         */
        public void dispose() {
            synchronized (RecognizerFactoryImpl.this) {
                livingRemoteObjects.remove(this);
                if (mRemoteObject != null) {
                    try {
                        disposeRemoteObject(mRemoteObject);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                clear();
            }
        }

        private void clear() {
            // cancel(true) interrupts a task still running on the executor. A task that completes
            // creation later sees isCancelled and releases its object.
            futureTask.cancel(true);
            synchronized (RecognizerFactoryImpl.this) {
                if (mRemoteObject != null) {
                    mRemoteObject = null;
                }
            }
        }

        /**
         * Used after a disconnect. The old task is cancelled and the old object forgotten without
         * a remote dispose, and a new creation task is submitted to the executor.
         */
        public void reset() {
            synchronized (RecognizerFactoryImpl.this) {
                this.clear();
                this.setup();
            }
        }
    }


}
