// Stand-in for the host platform (kd.bos.algo): entry point of the in-memory data-set engine.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.ListDataSet;

public class Algo {

	private Algo() {
	}

	/** The name only labels the caller's data sets. */
	public static Algo create(String name) {
		return new Algo();
	}

	public static AlgoContext newContext() {
		return new AlgoContext();
	}

	/** The data set a service cached under the id that {@link CacheDataSet#cache(DataSet)} gave it. */
	public static CacheDataSet getCacheDataSet(String cacheId) {
		return CacheDataSet.get(cacheId);
	}

	public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
		List<Object[]> list = new ArrayList<>();
		rows.forEachRemaining(list::add);
		return new ListDataSet(meta, list);
	}
}
