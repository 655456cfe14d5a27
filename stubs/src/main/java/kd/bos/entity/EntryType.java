// Stand-in for the host platform (kd.bos.entity): the type of an entry (or sub-entry) of an entity in the schema.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType implements IDataEntityType {

	private final String name;

	public EntryType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
