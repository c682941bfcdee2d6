// Stand-in for the supply-chain extension's plug-in that gives the stock query its final filter.
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IQueryMaterialFilterPlugin {
    QFilter getExpandFilter(IFormView view, QFilter filter);
}
