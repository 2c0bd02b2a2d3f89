// Stand-in internals: the file service's store, files under a temporary folder with file: URLs.
package kd.bos.runner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Files {
    private static Path root;

    private Files() {
    }

    public static synchronized Path root() {
        if (root == null) {
            try {
                root = java.nio.file.Files.createTempDirectory("hsas-files");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    /** Writes the bytes under the name (sub folders allowed) and returns the file's file: URL. */
    public static String put(String name, byte[] data) {
        try {
            Path target = root().resolve(name.replaceAll("^[/\\\\]+", ""));
            java.nio.file.Files.createDirectories(target.getParent());
            java.nio.file.Files.write(target, data);
            return "file:" + target;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file behind a file: URL (its name plain or encoded) or a path in the store. */
    public static Path path(String url) {
        if (!url.startsWith("file:")) {
            return root().resolve(url.replaceAll("^[/\\\\]+", ""));
        }
        try {
            return Paths.get(URI.create(url));
        } catch (IllegalArgumentException e) {
            return Paths.get(url.substring("file:".length()));
        }
    }

    public static byte[] read(String url) {
        try {
            return java.nio.file.Files.readAllBytes(path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
