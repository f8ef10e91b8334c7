// Stands in for the host platform: a piece of entity metadata (a property or an entry) known by its name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
