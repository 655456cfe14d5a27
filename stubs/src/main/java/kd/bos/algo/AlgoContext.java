// Stand-in for the host platform (kd.bos.algo): a scope; the data sets made on this thread while it is open are released when it closes.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class AlgoContext implements AutoCloseable {

	private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();

	private final AlgoContext outer;
	private final List<DataSet> dataSets = new ArrayList<>();

	AlgoContext() {
		outer = CURRENT.get();
		CURRENT.set(this);
	}

	/** Called by the engine for each data set it makes. */
	public static void register(DataSet ds) {
		AlgoContext ctx = CURRENT.get();
		if (ctx != null) {
			ctx.dataSets.add(ds);
		}
	}

	@Override
	public void close() {
		for (DataSet ds : dataSets) {
			ds.close();
		}
		dataSets.clear();
		CURRENT.set(outer);
	}
}
