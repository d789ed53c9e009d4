// Stand-in for firebase-crashlytics internals (not served): the task continuations' helpers.
package com.google.firebase.crashlytics.internal.common;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.CountDownLatch;

public final class Utils {
    private Utils() {
    }

    /** The task finished: release whoever waits on the latch. */
    public static void c(CountDownLatch latch, Task<?> task) {
        latch.countDown();
    }

    /** Completes the source as the task completed: with its result, or its exception. */
    @SuppressWarnings("unchecked")
    public static void d(TaskCompletionSource source, Task<?> task) {
        if (task.isSuccessful()) {
            source.trySetResult(task.getResult());
        } else if (task.getException() != null) {
            source.trySetException(task.getException());
        }
    }
}
