/*
 * Runs callables one at a time on a single background thread shared by every instance, and posts
 * each result to the main thread through that instance's handler.
 */
package co.ixtara.reader.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a task off the main thread and hands its result to the callback on the main thread. A task
 * that throws hands on null.
 */
public class TaskRunner {
    /**
     * Static and single-threaded, so tasks from all runners run and finish in the order they were
     * submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<R> {
        void onComplete(R result);
    }

    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception ignored) {
            }
            // The lambda below needs an effectively final variable, so the result is copied once
            // the try block is done with it.
            final R done = result;
            handler.post(() -> callback.onComplete(done));
        });
    }
}
