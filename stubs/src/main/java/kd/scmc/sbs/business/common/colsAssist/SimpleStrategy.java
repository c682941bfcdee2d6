// Stand-in for a sibling module's plain strategy of a column tree: the whole entity.
package kd.scmc.sbs.business.common.colsAssist;

public class SimpleStrategy extends DefaultSelectStrategy {
}
