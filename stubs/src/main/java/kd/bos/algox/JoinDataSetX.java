// Stand-in for the host platform (kd.bos.algox): a join of two job steps being built; on() adds a key pair, select() gives the joined step (done by the data-set engine's join at commit).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ListDataSet;

public class JoinDataSetX {

	private final DataSetX left;
	private final DataSetX right;
	private final JoinType type;
	private final List<String[]> keys = new ArrayList<>();

	JoinDataSetX(DataSetX left, DataSetX right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public JoinDataSetX on(String leftField, String rightField) {
		keys.add(new String[] { leftField, rightField });
		return this;
	}

	public DataSetX select(String[] leftSpecs, String[] rightSpecs) {
		List<String[]> on = new ArrayList<>(keys);
		// The joined columns are those the engine gives two empty sets.
		RowMeta meta = join(Collections.emptyList(), Collections.emptyList(), on, leftSpecs, rightSpecs).getRowMeta();
		return new DataSetX(left.session(), meta,
				() -> DataSetX.rowsOf(join(left.rows(), right.rows(), on, leftSpecs, rightSpecs)));
	}

	private DataSet join(List<Object[]> leftRows, List<Object[]> rightRows, List<String[]> on, String[] leftSpecs, String[] rightSpecs) {
		JoinDataSet j = new ListDataSet(left.getRowMeta(), new ArrayList<>(leftRows))
				.join(new ListDataSet(right.getRowMeta(), new ArrayList<>(rightRows)), type);
		for (String[] k : on) {
			j = j.on(k[0], k[1]);
		}
		return j.select(leftSpecs, rightSpecs).finish();
	}
}
