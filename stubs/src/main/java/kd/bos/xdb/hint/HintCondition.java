// Stand-in for the host platform (kd.bos.xdb.hint): one sharding condition (column, operator, value) of a hint; the stand-in database is not sharded, so it is not kept.
package kd.bos.xdb.hint;

public class HintCondition {

	public HintCondition(String column, String op, Object value) {
	}
}
