// Stand-in for the host platform (kd.bos.algo.output): a sink whose rows the job session keeps under a unique id.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput extends Output {

	private final String id = UUID.randomUUID().toString();

	/** The rows are kept as the job step gives them, so the meta is not needed. */
	public DataSetOutput(RowMeta rowMeta) {
	}

	public String getId() {
		return id;
	}
}
