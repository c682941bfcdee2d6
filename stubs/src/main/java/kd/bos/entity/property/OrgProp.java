// Stand-in for the platform's organization field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
