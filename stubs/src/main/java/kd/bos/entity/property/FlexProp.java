// Stand-in for the platform's flex (auxiliary property) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
