// Stand-in for a sibling module's strategy of a column tree that offers the fields of the sample's type.
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TypeSelectStategy extends DefaultSelectStrategy {
    private final IDataEntityProperty sample;

    public TypeSelectStategy(IDataEntityProperty sample) {
        this.sample = sample;
    }

    @Override
    public boolean isShowField(String fieldKey, IDataEntityProperty property) {
        return sample.getClass() == property.getClass();
    }
}
