// Stand-in for the platform's binding context of a control: the data entity it shows.
package kd.bos.form;

public class BindingContext {
    private final Object dataEntity;

    public BindingContext(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
