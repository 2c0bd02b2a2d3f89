// Stand-in for the platform's runtime facts: the platform's own applications.
package kd.bos.entity;

public class BOSRuntime {
    public static boolean isBOSApp(String appId) {
        return appId != null && appId.startsWith("bos");
    }
}
