/*
 * Runs a blocking task on a new background thread and then, unless abort has set the cancel flag,
 * posts the completion callback through a Handler. The three-argument constructor stores both
 * runnables and starts the first run at once. reRun and run each replace the one thread field, so
 * abort acts only on the thread started most recently.
 */
package dk.ralvotra.babyapp;

import android.content.Context;
import android.os.Handler;

public class SearchThread {
    private Runnable blockingRunnable;
    private Runnable onCompleteRunnable;
    /**
     * Created during construction, so completion callbacks are posted to the looper of the thread
     * that built this object.
     */
    private Handler handler = new Handler();
    private Thread thread;

    /**
     * Volatile so the worker thread sees a write made by abort on another thread. Nothing resets
     * it, so after abort every later reRun also skips the callback.
     */
    private volatile boolean isCanceled = false;

    public SearchThread(Context context, int resTitle) {
    }

    public SearchThread(Context context, String title) {
    }

    public SearchThread(Context context, Runnable blockingRunnable, Runnable onCompleteRunnable) {
        this.blockingRunnable = blockingRunnable;
        this.onCompleteRunnable = onCompleteRunnable;
        reRun();
    }

    public void reRun() {
        thread = new Thread(new Runnable(){

            @Override
            public void run() {
                blockingRunnable.run();
                if(isCanceled == false){
                    // Deliver the completion callback on the handler's thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCompleteRunnable.run();
                        }
                    });
                }
            }

        });
        thread.start();
    }

    public void run(final Runnable r) {
        thread = new Thread(new Runnable(){

            @Override
            public void run() {

                try{
                    r.run();
                }
                catch(Exception e){
                }

            }

        });
        thread.start();
    }

    public void abort() {
        try{
            isCanceled = true;
            thread.stop();
        }
        catch(Exception e){
        }

    }

}
