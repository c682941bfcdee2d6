// Stand-in for the platform's list view class; the stand-in's views extend it.
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public abstract class ListView implements IListView {
}
