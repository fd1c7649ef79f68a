/*
 * Provides an Executor whose tasks run on this IntentService's single worker thread. Each execute
 * call adds the Runnable to a static queue while holding the queue's lock, then starts the
 * service. onHandleIntent takes one task from the head of the queue and runs it after releasing
 * the lock. Because IntentService delivers intents one after another, tasks run one at a time in
 * submission order.
 */
package com.elnovex.utils.latest;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class AsyncService extends IntentService {
    private static final boolean DEBUG = false;
    private static final String TAG = "AsyncService";
    
    /**
     * Created on the first request and cached. It keeps the Context given at that time, so later
     * calls reuse that Context and ignore their own argument.
     */
    private static Executor sExecutor;
    /**
     * Shared by submitting threads and the worker thread, and every access locks on it.
     */
    private final static ArrayDeque<Runnable> sWorkQueue = new ArrayDeque<Runnable>();
    public static Executor getExecutor(final Context context) {
        if (sExecutor == null) {
            sExecutor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    AsyncService.execute(context, command);
                }
            };
        }
        
        return sExecutor;
    }
    
    private static void execute(Context context, Runnable command) {
        synchronized (sWorkQueue) {
            sWorkQueue.offer(command);
            sWorkQueue.notify();
        }
        
        Intent intent = new Intent(context, AsyncService.class);
        context.startService(intent);
    }  
    
    public AsyncService() {
        this("AsyncSaveService");
    }
    
    public AsyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // each queued task starts one service intent, so one task is run per intent
        Runnable work = null;
        synchronized (sWorkQueue) {
            do {
                if (sWorkQueue.size() == 0) {
                    // no more work
                    return;
                }
                
                work = sWorkQueue.poll();
            } while (work == null);
        }
        
        work.run();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        
        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
