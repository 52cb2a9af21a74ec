// Stand-in for the real-time hub client library: the library itself cannot be had here; this holds
// only the members the app calls.
package microsoft.aspnet.signalr.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Result of an asynchronous hub operation, completed or failed once by the connection.
 */
public class SignalRFuture<V> implements Future<V> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile V result;
    private volatile Throwable error;
    private volatile boolean cancelled;
    private final List<Action<V>> doneActions = new CopyOnWriteArrayList<>();
    private final List<ErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();

    /** Completes with a value; later calls are ignored. */
    public synchronized void complete(V value) {
        if (done.getCount() == 0) {
            return;
        }
        result = value;
        done.countDown();
        for (Action<V> action : doneActions) {
            runAction(action);
        }
    }

    /** Fails with an error, which get() rethrows wrapped in an ExecutionException. */
    public synchronized void fail(Throwable t) {
        if (done.getCount() == 0) {
            return;
        }
        error = t;
        done.countDown();
        for (ErrorCallback callback : errorCallbacks) {
            callback.onError(t);
        }
    }

    /**
     * Runs the action with the value once the future completes: on the completing thread, or at
     * once on this one when it has completed already.
     */
    public synchronized SignalRFuture<V> done(Action<V> action) {
        doneActions.add(action);
        if (done.getCount() == 0 && error == null && !cancelled) {
            runAction(action);
        }
        return this;
    }

    /** Tells the callback the error once the future fails, as done() does for the value. */
    public synchronized SignalRFuture<V> onError(ErrorCallback callback) {
        errorCallbacks.add(callback);
        if (error != null) {
            callback.onError(error);
        }
        return this;
    }

    private void runAction(Action<V> action) {
        try {
            action.run(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (done.getCount() == 0) {
            return false;
        }
        cancelled = true;
        done.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        done.await();
        return report();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return report();
    }

    private V report() throws ExecutionException {
        if (cancelled) {
            throw new java.util.concurrent.CancellationException();
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }
}
