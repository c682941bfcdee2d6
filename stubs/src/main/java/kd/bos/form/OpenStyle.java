// Stand-in for the platform's open style of a form: how it is shown.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    /** The container a form shown InContainer goes into. */
    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
