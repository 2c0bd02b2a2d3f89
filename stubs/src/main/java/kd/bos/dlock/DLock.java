// Stand-in for the platform's distributed lock: an in-JVM lock a key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks live only in this JVM, so other processes are not kept out, as they are by the platform's
 * distributed lock.
 */
public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static void forceUnlock(String key) {
        LOCKS.remove(key);
    }

    private ReentrantLock held() {
        return LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public void lock() {
        held().lock();
    }

    public boolean tryLock() {
        return held().tryLock();
    }

    public boolean tryLock(long millis) {
        try {
            return held().tryLock(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        ReentrantLock l = LOCKS.get(key);
        if (l != null && l.isHeldByCurrentThread()) {
            l.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
