// Stand-in for the host platform (kd.bos.algo): a data set kept in a static registry under an id, so a service can hand it to its caller.
package kd.bos.algo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.impl.ListDataSet;

public class CacheDataSet {

	private static final Map<String, CacheDataSet> CACHE = new ConcurrentHashMap<>();

	private final String id;
	private final RowMeta meta;
	private final List<Object[]> rows;

	private CacheDataSet(String id, RowMeta meta, List<Object[]> rows) {
		this.id = id;
		this.meta = meta;
		this.rows = rows;
	}

	/**
	 * Reads the given data set into the registry and returns its cache id, which
	 * {@link Algo#getCacheDataSet(String)} takes (used by the fi/cal stand-in services that return a cache id).
	 */
	public static String cache(DataSet ds) {
		ListDataSet list = (ListDataSet) ds;
		String id = UUID.randomUUID().toString();
		CACHE.put(id, new CacheDataSet(id, list.getRowMeta(), list.rows()));
		ds.close();
		return id;
	}

	static CacheDataSet get(String cacheId) {
		CacheDataSet c = CACHE.get(cacheId);
		if (c == null) {
			throw new IllegalArgumentException("no cached data set: " + cacheId);
		}
		return c;
	}

	/** A data set of the cached rows; with release, the cache entry is dropped once it is handed out. */
	public DataSet toDataSet(Algo algo, boolean release) {
		if (release) {
			CACHE.remove(id);
		}
		return new ListDataSet(meta, rows);
	}
}
