// Stand-in for the platform's parameters of a list (or F7 list) to show.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private List<Object> linkQueryPkIdCollection = new ArrayList<>();
    private long useOrgId;
    private boolean lookUp;
    private boolean multiSelect;
    private int f7Style;

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The pks of the bills a link query opened the list with. */
    public List<Object> getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    /** The org whose base data the list shows. */
    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
