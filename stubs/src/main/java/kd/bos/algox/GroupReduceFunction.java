// Stand-in for the host platform (kd.bos.algox): a per-group function of a job; the engine sets sourceRowMeta before it asks for the result meta.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	protected RowMeta sourceRowMeta;

	public RowMeta getSourceRowMeta() {
		return sourceRowMeta;
	}

	public abstract RowMeta getResultRowMeta();

	public abstract void reduce(Iterable<RowX> rows, Collector out);
}
