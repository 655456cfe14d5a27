// Stand-in for the host platform (kd.bos.algo.input): a job input holding an ORM query (entity, select, filters, optional column types).
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {

	private final String algoKey;
	private final String entityName;
	private final String selectFields;
	private final QFilter[] filters;
	private final RowMeta rowMeta;

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		this(algoKey, entityName, selectFields, filters, null);
	}

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
		this.algoKey = algoKey;
		this.entityName = entityName;
		this.selectFields = selectFields;
		this.filters = filters;
		this.rowMeta = rowMeta;
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public QFilter[] getFilters() {
		return filters;
	}

	/** The column order and types to give the result, or null to take them from the query. */
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
