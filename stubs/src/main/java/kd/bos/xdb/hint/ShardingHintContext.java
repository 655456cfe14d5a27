// Stand-in for the host platform (kd.bos.xdb.hint): the sharding hint set for the current thread while the statements inside run; the stand-in database is not sharded, so the hint only scopes them.
package kd.bos.xdb.hint;

import java.util.Arrays;
import java.util.List;

public final class ShardingHintContext implements AutoCloseable {

	private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

	private final String table;
	private final List<HintCondition> conditions;
	private final ShardingHintContext previous;

	private ShardingHintContext(String table, HintCondition[] conditions, ShardingHintContext previous) {
		this.table = table;
		this.conditions = Arrays.asList(conditions);
		this.previous = previous;
	}

	public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
		ShardingHintContext ctx = new ShardingHintContext(table, conditions, CURRENT.get());
		CURRENT.set(ctx);
		return ctx;
	}

	@Override
	public void close() {
		if (previous == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(previous);
		}
	}

	@Override
	public String toString() {
		return table + " " + conditions;
	}
}
