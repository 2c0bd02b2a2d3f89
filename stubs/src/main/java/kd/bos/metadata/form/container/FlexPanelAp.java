// Stand-in for the platform's design-time flex panel.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
}
