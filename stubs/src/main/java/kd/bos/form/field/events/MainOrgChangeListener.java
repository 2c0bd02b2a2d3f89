// Stand-in for the platform's listener of main organization changes.
package kd.bos.form.field.events;

public interface MainOrgChangeListener {
    default void afterChangeMainOrg(AfterChangeMainOrgEventArgs e) {
    }
}
