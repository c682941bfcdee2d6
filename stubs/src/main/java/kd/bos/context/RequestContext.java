// Stand-in for the platform's request context: the signed-in user and the current organization.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private long orgId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    /** The language of the signed-in user (Chinese unless the sign-in names another). */
    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    /** The query string of the web request; the stand-in's requests have none. */
    public String getQueryString() {
        return null;
    }

    /** The stand-in's sign-in: who works, in which organization (in Chinese until the language is set). */
    public void signIn(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
        this.lang = Lang.zh_CN;
    }
}
