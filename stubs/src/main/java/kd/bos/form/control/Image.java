// Stand-in for the platform's image control, with its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The registered listeners (stand-in internals). */
    public List<UploadListener> uploadListeners() {
        return uploadListeners;
    }
}
