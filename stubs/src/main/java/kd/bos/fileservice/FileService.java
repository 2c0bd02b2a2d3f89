// Stand-in for the platform's file service.
package kd.bos.fileservice;

public interface FileService {
    /** Stores the item's content under its path; returns the stored file's path. */
    String upload(FileItem item);
}
