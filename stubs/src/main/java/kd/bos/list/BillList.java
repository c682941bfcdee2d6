// Stand-in for the platform's bill list control: the listed entity and the rows a person selected. On a
// form it is a list of its own: refresh reads the rows of its entity (id and the entity's listColumns)
// that pass its filters and those of its set-filter listeners, through the data provider its listeners
// may install; a person's selection is told to its row-click listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import standin.Metadata;

public class BillList extends Control {
    /** Whether all rows of the list are selected. */
    public static class EntryState {
        private boolean selectAllRows;

        public boolean isSelectAllRows() {
            return selectAllRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }
    }

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final EntryState entryState = new EntryState();
    private String billFormId;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<Consumer<EventObject>> selectAllListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public MainEntityType getEntityType() {
        return Metadata.entityType(billFormId != null ? billFormId : ((ListShowParameter) getView().getFormShowParameter()).getBillFormId());
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addListRowSelectAllListeners(Consumer<EventObject> listener) {
        selectAllListeners.add(listener);
    }

    /** The stand-in's requests never clear a selection by themselves: the listeners hear nothing. */
    public void addClearSelectionListener(Consumer<EventObject> listener) {
    }

    /** The host tells a clicked toolbar item to the form's plug-ins. */
    public void addItemClickListener(ItemClickListener listener) {
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** The rows the list shows. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void refresh() {
        SetFilterEvent filters = new SetFilterEvent(this);
        filters.getQFilters().addAll(filterParameter.getQFilters());
        setFilterListeners.forEach(l -> l.setFilter(filters));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        providerListeners.forEach(l -> l.createListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setQuery(billFormId, "id," + String.join(",", Metadata.of(billFormId).listColumns), filters.getQFilters(), false);
        rows = provider.getData(0, Integer.MAX_VALUE);
        List<Object> pks = new ArrayList<>();
        rows.forEach(r -> pks.add(r.get("id")));
        record("rows " + pks);
    }

    /** A person selects rows by index (all rows with null): the row-click or select-all listeners hear it. */
    public void select(int[] indexes) {
        selectedRows.clear();
        for (int i = 0; i < rows.size(); i++) {
            for (int index : indexes == null ? new int[] {i} : indexes) {
                if (index == i) {
                    selectedRows.add(new ListSelectedRow(rows.get(i).get("id")));
                }
            }
        }
        if (indexes == null) {
            selectAllListeners.forEach(l -> l.accept(new EventObject(this)));
        } else {
            rowClickListeners.forEach(l -> l.listRowClick(new ListRowClickEvent(this)));
        }
    }

    /** The shown rows that are selected, with their cells by column. */
    public QueryResult getSelectedRowDatas(List<?> fields, ListSelectedRowCollection selected) {
        DynamicObjectCollection datas = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        List<FormatRowData> cells = new ArrayList<>();
        List<Object> pks = java.util.Arrays.asList(selected.getPrimaryKeyValues());
        for (DynamicObject row : rows) {
            if (pks.contains(row.get("id"))) {
                datas.add(row);
                FormatRowData rowCells = new FormatRowData();
                for (String column : Metadata.of(billFormId).listColumns) {
                    rowCells.put(column, new FormatFieldData(row.get(column), row.get(column)));
                }
                cells.add(rowCells);
            }
        }
        return new QueryResult(datas, cells);
    }
}
