// Stand-in for the platform's event before an upload.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private final java.util.List<java.util.Map<String, Object>> attachInfos;

    public BeforeUploadEvent(Object source, java.util.List<java.util.Map<String, Object>> attachInfos) {
        super(source);
        this.attachInfos = attachInfos;
    }

    /** Name, url and size of each file to upload. */
    public java.util.List<java.util.Map<String, Object>> getAttachInfos() {
        return attachInfos;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
