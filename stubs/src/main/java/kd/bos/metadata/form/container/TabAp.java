// Stand-in for the platform's design-time tab container.
package kd.bos.metadata.form.container;

public class TabAp extends ContainerAp {
    public void setTabStyle(int tabStyle) {
        properties.put("tabStyle", tabStyle);
    }
}
