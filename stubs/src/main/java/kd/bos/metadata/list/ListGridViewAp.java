// Stand-in for the platform's design of a list grid: its columns.
package kd.bos.metadata.list;

import kd.bos.metadata.form.container.ContainerAp;

public class ListGridViewAp extends ContainerAp<Object> {
}
