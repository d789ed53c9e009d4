/*
 * Tasks continuation that, once the task it is chained to finishes, hands that task and the latch
 * from the constructor to Utils.c.
 */
package app.crashlytics.report;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.common.Utils;

import java.util.concurrent.CountDownLatch;

public final class LatchCountDownContinuation implements Continuation {

    public final CountDownLatch latch;

    public LatchCountDownContinuation(CountDownLatch countDownLatch) {
        this.latch = countDownLatch;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        Utils.c(this.latch, task);
        // Returning null makes the task created by this continuation complete with a null result.
        return null;
    }
}
