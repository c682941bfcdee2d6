// Stand-in for the platform's configuration of a form: the app it belongs to.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /** The form's caption: the stand-in's metadata gives none. */
    public LocaleString getCaption() {
        return null;
    }
}
