// Stand-in for the host platform (kd.bos.algox): receives the rows a GroupReduceFunction gives out.
package kd.bos.algox;

public interface Collector {

	void collect(RowX row);
}
