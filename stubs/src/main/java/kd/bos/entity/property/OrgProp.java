// Stand-in for the platform's organization field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private String orgFunc;

    /** The organization function the field's orgs have (metadata orgFuncs), or null. */
    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
