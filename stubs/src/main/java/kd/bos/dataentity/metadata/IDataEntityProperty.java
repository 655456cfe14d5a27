// Stand-in for the host platform (kd.bos.dataentity.metadata): a property of an entity or entry type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

	String getName();

	/** The entity or entry type that holds the property. */
	IDataEntityType getParent();
}
