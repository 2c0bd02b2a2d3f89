// Stand-in for the platform's cache factory: the temporary file cache writes to the file store.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.runner.Files;

public class CacheFactory {
    public static CacheFactory getCommonCacheFactory() {
        return new CacheFactory();
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public static class TempFileCache {
        /**
         * Stub ignores the timeout; platform files expire.
         */
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            try {
                return Files.put("tempfile/" + System.nanoTime() + "/" + name, in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
