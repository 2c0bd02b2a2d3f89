// Stand-in for the platform's design-time tab page.
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp extends ContainerAp {
    public void setName(LocaleString name) {
        properties.put("name", name == null ? null : name.toString());
    }

    public void setBackColor(String backColor) {
        properties.put("backColor", backColor);
    }

    public void setFontSize(int fontSize) {
        properties.put("fontSize", fontSize);
    }
}
