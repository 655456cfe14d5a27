// Stand-in for the host platform (kd.bos.algo): a function the engine calls once per group with that group's rows.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

	public abstract RowMeta getResultRowMeta();
}
