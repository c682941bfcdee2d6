// Stand-in for the platform's form metadata cache: the app of a form comes from its metadata file.
package kd.bos.form;

import standin.Metadata;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(Metadata.of(formId).app);
    }
}
