// Stand-in for the host platform (kd.bos.dataentity.entity): a list of data objects, the rows of an entry or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.orm.impl.OrmSchema;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;

	private final transient OrmSchema.Node type;

	/** The rows of a query. */
	public DynamicObjectCollection() {
		this(null);
	}

	/** The rows of an entry (or sub-entry) of the schema. */
	public DynamicObjectCollection(OrmSchema.Node type) {
		this.type = type;
	}

	/** Adds a new row of the entry and gives it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}
}
