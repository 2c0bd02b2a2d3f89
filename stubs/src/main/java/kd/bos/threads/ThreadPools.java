// Stand-in for the platform's thread pools: java.util.concurrent executors.
package kd.bos.threads;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.ArrayList;

import kd.bos.runner.Background;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        Background.submit(task);
    }

    /** A pool whose tasks run in the background with the caller's request context. */
    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return Background::submit;
    }

    /** An executor whose tasks run in the background with the caller's request context. */
    public static ExecutorService newExecutorService(String name, int threads) {
        return new AbstractExecutorService() {
            private volatile boolean shutdown;

            @Override
            public void execute(Runnable command) {
                // Runs even after shutdown, where ExecutorService rejects tasks.
                Background.submit(command);
            }

            @Override
            public void shutdown() {
                shutdown = true;
            }

            @Override
            public List<Runnable> shutdownNow() {
                shutdown = true;
                return new ArrayList<>();
            }

            @Override
            public boolean isShutdown() {
                return shutdown;
            }

            @Override
            public boolean isTerminated() {
                return shutdown;
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                // Returns at once, where ExecutorService waits for tasks.
                return true;
            }
        };
    }
}
