// Stand-in for the platform's value-by-conditions of a convert rule's field map; the stand-in's rules have none.
package kd.bos.entity.botp;

public class CRValByConditions {
}
