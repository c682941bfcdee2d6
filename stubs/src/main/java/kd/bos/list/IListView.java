// Stand-in for the platform's list view.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

/**
 * Adds control filters, main-org choice, selected rows and refresh to a form view.
 */
public interface IListView extends IFormView {
    ControlFilters getControlFilters();

    void setSelectedMainOrgIds(List<Long> orgIds);

    ListSelectedRowCollection getSelectedRows();

    void refresh();
}
