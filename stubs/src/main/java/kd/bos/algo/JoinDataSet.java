// Stand-in for the host platform (kd.bos.algo): a join being built; on() adds a key pair to this builder.
package kd.bos.algo;

public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftSpecs, String[] rightSpecs);

	DataSet finish();
}
