// Stand-in for the host platform (kd.bos.entity.datamodel): the rows selected in a list view.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
