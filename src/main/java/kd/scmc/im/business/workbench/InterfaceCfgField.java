/*
 * Plain bean for one field mapping read from an interface config row. WorkbenchServiceHelper fills
 * it from the config entry and also stores lists of it as JSON in the page cache, so the getter
 * and setter pairs define its serialized shape.
 */
package kd.scmc.im.business.workbench;

/**
 * 工作台界面配置的字段映射：接口字段（im_workbench_modal 的字段）对应目标单据字段（"字段" 或 "分录.字段"），所在页签及显示、锁定、必录
 */
public class InterfaceCfgField {
    private String interfaceField;
    /**
     * A header field name, "entry.field" for an entry field, or "entry.subentry.field"; the part
     * before the first dot names the target entry.
     */
    private String tarBillField;
    private String tab;
    private boolean show;
    /**
     * A true value disables the field in both setPageShowProperty and propertyChangeLock, whatever
     * the conditional lock rules say.
     */
    private boolean lock;
    private boolean mustInput;

    public String getInterfaceField() {
        return interfaceField;
    }

    public void setInterfaceField(String interfaceField) {
        this.interfaceField = interfaceField;
    }

    public String getTarBillField() {
        return tarBillField;
    }

    public void setTarBillField(String tarBillField) {
        this.tarBillField = tarBillField;
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean getLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
