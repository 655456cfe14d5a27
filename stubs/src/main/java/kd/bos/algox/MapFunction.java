// Stand-in for the host platform (kd.bos.algox): a row-by-row function of a job; the engine sets sourceRowMeta before it asks for the result meta.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	protected RowMeta sourceRowMeta;

	public abstract RowMeta getResultRowMeta();

	public abstract RowX map(RowX row);
}
