// Stand-in for the platform's data model of a form: the bill being edited and its entry rows.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value, int row, int parentRow);

    int getEntryRowCount(String entryKey);

    /** The rows shown when the entry is filtered: the stand-in shows all rows, so a row's index is its key. */
    List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowKeys);

    int getFilterEntryRowCount(String entryKey);

    /** Fills the values of the row into the rows below it that the plug-ins let through; the count filled. */
    int batchFillEntry(String entryKey, int row, List<IDataEntityProperty> properties, Object[] values,
            boolean fillNull);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    /** Inserts rows after the row; their indexes. */
    int[] appendEntryRow(String entryKey, int row, int count);

    int insertEntryRow(String entryKey, int row);

    int createNewEntryRow(String entryKey, int row, DynamicObject data);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    boolean getDataChanged();
}
