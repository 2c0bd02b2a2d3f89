// Stand-in for the platform's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /**
     * This stub always returns zh_CN, whereas the platform returns the language of the current
     * context.
     */
    public static Lang get() {
        return zh_CN;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }

    public String getLocale() {
        return name();
    }
}
