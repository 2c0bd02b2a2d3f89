// Stand-in for the platform's URL service: file service URLs are already full (file:).
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        return url;
    }
}
