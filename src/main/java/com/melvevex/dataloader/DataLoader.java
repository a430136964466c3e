package com.melvevex.dataloader;

import android.os.Handler;
import android.os.Looper;

import com.melvevex.apphelpers.MyLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask-like loader: preExecute() on the calling thread, doInBackground() on a shared worker pool,
 * then postExecute() on the main thread. cancel() in preExecute stops it before the background step;
 * later it only sets `cancelled`, which doInBackground and postExecute check themselves.
 */
public abstract class DataLoader {
    /**
     * A cached pool starts a new thread whenever none is idle, so any number of loaders can run at
     * once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is volatile so that a cancel() from the main thread is seen by the worker running
     * doInBackground.
     */
    protected volatile boolean cancelled = false;

    public void preExecute() {
    }

    public abstract void doInBackground();

    public void postExecute() {
    }

    public void onProgressUpdate() {
    }

    public void execute() {
        preExecute();
        if (cancelled) return;
        executor.execute(() -> {
            try {
                doInBackground();
            } catch (Exception e) {
                MyLog.log(e);
            }
            // postExecute is posted even when doInBackground threw or cancel() was called. A
            // subclass always gets its main-thread step and has to check cancelled there itself.
            mainHandler.post(this::postExecute);
        });
    }

    public void load() {
        execute();
    }

    public void cancel() {
        cancelled = true;
    }

    /** Called from doInBackground: runs onProgressUpdate() on the main thread. */
    public void progressUpdate() {
        mainHandler.post(this::onProgressUpdate);
    }

    public void publishProgress() {
        progressUpdate();
    }

    public void runOnUiThread(Runnable r) {
        mainHandler.post(r);
    }
}
