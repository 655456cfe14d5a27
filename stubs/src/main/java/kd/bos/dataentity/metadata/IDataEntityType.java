// Stand-in for the host platform (kd.bos.dataentity.metadata): the type of an entity or entry.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

	String getName();
}
