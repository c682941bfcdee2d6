// Stand-in for the platform's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    /** The language of the signed-in user. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
