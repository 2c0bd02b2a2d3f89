// Stand-in for the platform's file name utilities.
package kd.bos.util;

public class FileNameUtils {
    /** The storage path of an attachment: tenant/account/folder/name. */
    public static String getAttachmentFileName(String tenantId, String accountId, String folder, String fileName) {
        return tenantId + "/" + accountId + "/" + folder + "/" + fileName;
    }
}
