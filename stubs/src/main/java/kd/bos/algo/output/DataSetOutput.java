// Stand-in for the host platform (kd.bos.algo.output): a sink whose rows the job session keeps under a unique id.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput extends Output {

	private final String id = UUID.randomUUID().toString();
	private final RowMeta rowMeta;

	public DataSetOutput(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public String getId() {
		return id;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
