// Stand-in for the host platform (kd.bos.entity): the type of an entity, read from the entity schema; finds properties on the header and its entries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.OrmSchema;

public class MainEntityType implements IDataEntityType {

	private final OrmSchema.Node node;

	public MainEntityType(String entityName) {
		this.node = OrmSchema.entity(entityName);
	}

	@Override
	public String getName() {
		return node.getName();
	}

	/** The property of this name on the header or an entry, or null when there is none. */
	public IDataEntityProperty findProperty(String name) {
		return find(node, this, name);
	}

	private static IDataEntityProperty find(OrmSchema.Node n, IDataEntityType owner, String name) {
		if (n.type(name) != null) {
			String propName = name.toLowerCase();
			return new IDataEntityProperty() {
				@Override
				public String getName() {
					return propName;
				}

				@Override
				public IDataEntityType getParent() {
					return owner;
				}
			};
		}
		for (OrmSchema.Node entry : n.entries()) {
			IDataEntityProperty p = find(entry, new EntryType(entry.getName()), name);
			if (p != null) {
				return p;
			}
		}
		return null;
	}
}
