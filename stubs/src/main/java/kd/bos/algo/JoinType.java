// Stand-in for the host platform (kd.bos.algo): the kinds of join of the in-memory engine.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT, RIGHT
}
