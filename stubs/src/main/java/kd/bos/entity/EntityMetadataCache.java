// Stand-in for the host platform (kd.bos.entity): entity types by name, from the entity schema.
package kd.bos.entity;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entityName) {
		return new MainEntityType(entityName);
	}
}
