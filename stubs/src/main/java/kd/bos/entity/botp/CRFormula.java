// Stand-in for the platform's formula (or constant) of a convert rule's field map; the stand-in's rules have none.
package kd.bos.entity.botp;

public class CRFormula {
}
