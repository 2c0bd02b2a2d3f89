// Stand-in for the platform's file service factory: files under the runner's temporary folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.runner.Files;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = item -> {
        try {
            return Files.put(item.getPath(), item.getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
