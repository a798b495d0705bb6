/*
 * Runs Callables on one background thread, so tasks execute one at a time, and posts each result
 * to its callback on the Android main thread. A null callback is allowed. If a task throws, the
 * stack trace is printed and the callback is not called.
 */
package com.ixveza.teoscontrol;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskRunner {
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());

  public interface Callback<R> {
    void onComplete(R result);
  }

  public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
    executor.execute(() -> {
      try {
        final R result = callable.call();
        if (callback != null) {
          handler.post(() -> callback.onComplete(result));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }

  /**
   * The delay is counted from this call; delayed and immediate tasks share the same single thread.
   */
  public <R> void executeAsyncDelayed(Callable<R> callable, Callback<R> callback, long delayMillis) {
    executor.schedule(() -> {
      try {
        final R result = callable.call();
        if (callback != null) {
          handler.post(() -> callback.onComplete(result));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }, delayMillis, TimeUnit.MILLISECONDS);
  }
}
