// Stands in for the host platform: what a metadata command does to the cube's metadata.
package kd.bos.olap.common;

public enum CommandTypes {
    create,
    alter,
    drop
}
