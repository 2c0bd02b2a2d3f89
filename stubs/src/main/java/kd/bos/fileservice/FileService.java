// Stand-in for the platform's file service: files of the file store by URL.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.runner.Files;

public class FileService {
    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(Files.read(url));
    }

    /** Stores the item's content under its path; returns the stored file's URL. */
    public String upload(FileItem item) {
        try {
            return Files.put(item.getPath(), item.getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
