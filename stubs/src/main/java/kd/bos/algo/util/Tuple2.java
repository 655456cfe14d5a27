// Stand-in for the host platform (kd.bos.algo.util): an immutable pair with public fields.
package kd.bos.algo.util;

public class Tuple2<T1, T2> {

	public final T1 t1;
	public final T2 t2;

	public Tuple2(T1 t1, T2 t2) {
		this.t1 = t1;
		this.t2 = t2;
	}
}
