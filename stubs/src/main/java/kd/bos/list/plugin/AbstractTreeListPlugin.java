// Stand-in for the platform's plug-in of a list with a tree beside it; the stand-in's lists show no tree.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin extends AbstractListPlugin {
}
