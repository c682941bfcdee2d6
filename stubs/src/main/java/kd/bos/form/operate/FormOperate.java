// Stand-in for the platform's operation run from a form, with its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final OperateOption option;

    public FormOperate(String operateKey) {
        this(operateKey, new OperateOption());
    }

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey);
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
