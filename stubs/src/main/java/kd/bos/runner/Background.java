// Stand-in internals: the thread pools' executor; the runner waits for the background work of each step.
package kd.bos.runner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public final class Background {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "background");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> PENDING = new CopyOnWriteArrayList<>();

    private Background() {
    }

    /** Runs the task on a worker thread with a copy of the caller's request context. */
    public static Future<?> submit(Runnable task) {
        RequestContext context = RequestContext.get().copy();
        Future<?> f = POOL.submit(() -> {
            RequestContext.set(context);
            task.run();
        });
        PENDING.add(f);
        return f;
    }

    /** Waits until every task submitted so far (and those they submit) has ended. */
    public static void await() {
        while (!PENDING.isEmpty()) {
            Future<?> f = PENDING.get(0);
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                System.err.println("background task failed: " + e.getCause());
                e.getCause().printStackTrace();
            }
            PENDING.remove(f);
        }
    }
}
