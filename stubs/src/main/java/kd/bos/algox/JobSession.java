// Stand-in for the host platform (kd.bos.algox): a job of the in-memory engine; steps are planned at once, and commit runs every registered output in one thread.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.algo.impl.Values;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.Output;
import kd.bos.servicehelper.QueryServiceHelper;

public class JobSession {

	private final List<DataSetX> sources = new ArrayList<>();
	private final List<DataSetX> outputSets = new ArrayList<>();
	private final List<Output> outputs = new ArrayList<>();
	private final Map<String, DataSetX> results = new HashMap<>();

	JobSession() {
	}

	/** The rows of all inputs, one after another (by position). */
	public DataSetX fromInput(Input... inputs) {
		DataSetX result = null;
		for (Input in : inputs) {
			DataSetX x = fromInput(in);
			sources.add(x);
			result = result == null ? x : result.union(x);
		}
		return result;
	}

	private DataSetX fromInput(Input in) {
		if (in instanceof DataSetInput) {
			DataSet ds = ((DataSetInput) in).getDataSet();
			List<Object[]> rows = DataSetX.rowsOf(ds);
			return new DataSetX(this, ds.getRowMeta(), () -> rows);
		}
		OrmInput orm = (OrmInput) in;
		RowMeta meta = orm.getRowMeta() != null ? orm.getRowMeta() : query(orm).getRowMeta();
		return new DataSetX(this, meta, () -> {
			DataSet ds = query(orm);
			List<Object[]> rows = DataSetX.rowsOf(ds);
			if (orm.getRowMeta() == null) {
				return rows;
			}
			// The given columns, in their order and with their types.
			int[] idx = new int[meta.getFieldCount()];
			for (int i = 0; i < idx.length; i++) {
				idx[i] = ds.getRowMeta().getFieldIndex(meta.getField(i).getName());
			}
			List<Object[]> out = new ArrayList<>(rows.size());
			for (Object[] r : rows) {
				Object[] o = new Object[idx.length];
				for (int i = 0; i < idx.length; i++) {
					o[i] = Values.convert(r[idx[i]], meta.getField(i).getDataType());
				}
				out.add(o);
			}
			return out;
		});
	}

	private static DataSet query(OrmInput orm) {
		return QueryServiceHelper.queryDataSet(orm.getAlgoKey(), orm.getEntityName(), orm.getSelectFields(), orm.getFilters(), null);
	}

	void addOutput(DataSetX set, Output output) {
		outputSets.add(set);
		outputs.add(output);
	}

	/** Reads every input, then makes the rows of every registered output (side effects of functions included). */
	public void commit(long timeout, TimeUnit unit) {
		for (DataSetX source : sources) {
			source.rows();
		}
		for (int i = 0; i < outputs.size(); i++) {
			DataSetX set = outputSets.get(i);
			set.rows();
			if (outputs.get(i) instanceof DataSetOutput) {
				results.put(((DataSetOutput) outputs.get(i)).getId(), set);
			}
		}
	}

	/** The rows of a DataSetOutput, in the order the job gave them. */
	public DataSet readDataSet(String outputId) {
		DataSetX set = results.get(outputId);
		return new ListDataSet(set.getRowMeta(), new ArrayList<>(set.rows()));
	}
}
