// Stand-in for the platform's event after a list export wrote its file.
package kd.bos.form.events;

import java.io.File;

public class ExportFileEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String fileName;
    private final transient File file;

    public ExportFileEvent(Object source, String fileName, File file) {
        super(source);
        this.fileName = fileName;
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }
}
