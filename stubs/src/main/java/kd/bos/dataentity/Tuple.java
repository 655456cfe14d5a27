// Stand-in for the host platform (kd.bos.dataentity): an immutable pair with public fields.
package kd.bos.dataentity;

public class Tuple<A, B> {

	public final A item1;
	public final B item2;

	private Tuple(A item1, B item2) {
		this.item1 = item1;
		this.item2 = item2;
	}

	public static <A, B> Tuple<A, B> create(A item1, B item2) {
		return new Tuple<>(item1, item2);
	}
}
