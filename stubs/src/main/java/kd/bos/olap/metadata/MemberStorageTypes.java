// Stands in for the host platform: how a cube member holds its values.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    /** Values are stored. */
    Stored,
    /** Values are computed from the children when read. */
    DynamicCalc,
    /** The member is a shared copy of a member stored elsewhere in the dimension. */
    Shared
}
