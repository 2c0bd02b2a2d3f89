// Stand-in for the platform's file service: files of the file store by URL.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.runner.Files;

public class FileService {
    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(Files.read(url));
    }
}
