// Stand-in for the platform's edit of a flex (auxiliary property) field: its F7 asks its listeners.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class FlexEdit extends BasedataEdit {
    public void registerBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addBeforeF7SelectListener(listener);
    }
}
