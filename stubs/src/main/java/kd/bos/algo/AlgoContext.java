// Stand-in for the host platform (kd.bos.algo): a scope for the data sets made inside it; the in-memory data sets hold nothing to release, so closing it does nothing.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

	AlgoContext() {
	}

	@Override
	public void close() {
	}
}
