// Stand-in for the host platform (kd.bos.algo): a grouping being built; the aggregates add to this builder.
package kd.bos.algo;

public interface GroupbyDataSet {

	GroupbyDataSet sum(String field);

	GroupbyDataSet max(String field);

	DataSet finish();

	DataSet reduceGroup(ReduceGroupFunction f);
}
