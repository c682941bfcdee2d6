// Stand-in for the extension point of the stock query: a filter an extension adds to the query.
package kd.sdk.scmc.im.extpoint;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IInvQueryExpand {
    QFilter getExpandFilterFromQueryView(IFormView view);
}
