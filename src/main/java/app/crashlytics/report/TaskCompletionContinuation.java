/*
 * Tasks continuation that, once the task it is chained to finishes, passes that task together with
 * the TaskCompletionSource from the constructor to Utils.d.
 */
package app.crashlytics.report;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.internal.common.Utils;

public final class TaskCompletionContinuation implements Continuation {

    public final TaskCompletionSource completionSource;

    public TaskCompletionContinuation(TaskCompletionSource taskCompletionSource) {
        this.completionSource = taskCompletionSource;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        Utils.d(this.completionSource, task);
        // Returning null makes the task created by this continuation complete with a null result.
        return null;
    }
}
