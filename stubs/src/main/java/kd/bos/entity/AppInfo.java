// Stand-in for the platform's information of an app: its id and organization function.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String orgFunc;

    public AppInfo(String id, String orgFunc) {
        this.id = id;
        this.orgFunc = orgFunc;
    }

    public String getId() {
        return id;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
