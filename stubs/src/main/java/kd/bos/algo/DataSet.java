// Stand-in for the host platform (kd.bos.algo): a data set of the in-memory engine, read once; every operation gives a new one.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

	RowMeta getRowMeta();

	DataSet copy();

	boolean isEmpty();

	DataSet filter(String expr);

	DataSet select(String commaSeparatedExprs);

	DataSet select(String[] exprs);

	DataSet addFields(String[] exprs, String[] names);

	DataSet removeFields(String[] names);

	DataSet distinct();

	DataSet union(DataSet other);

	DataSet orderBy(String[] items);

	GroupbyDataSet groupBy(String[] fields);

	JoinDataSet join(DataSet right);

	JoinDataSet join(DataSet right, JoinType type);

	JoinDataSet leftJoin(DataSet right);

	@Override
	void close();
}
