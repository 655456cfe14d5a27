// Stand-in for the host platform (kd.bos.xdb.hint): the sharding hint for the statements run inside it; the stand-in database is not sharded, so the hint changes nothing.
package kd.bos.xdb.hint;

public final class ShardingHintContext implements AutoCloseable {

	private ShardingHintContext() {
	}

	public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
		return new ShardingHintContext();
	}

	@Override
	public void close() {
	}
}
