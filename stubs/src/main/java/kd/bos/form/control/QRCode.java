// Stand-in for the platform's QR code control.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class QRCode extends Control {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        ((FormView) view).journal().add(view, "qrcode", "control", key, "url", url);
    }
}
