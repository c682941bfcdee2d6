// Stand-in for the platform's tab control: its pages, and the page shown.
package kd.bos.form.container;

public class Tab extends Container {
    public void activeTab(String pageKey) {
        record("active " + pageKey);
    }
}
