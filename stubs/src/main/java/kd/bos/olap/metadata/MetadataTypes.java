// Stands in for the host platform: the kinds of cube metadata a command works on.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    /** The cube itself (owner: the cube); dropping it removes its members, metadata and cells. */
    Cube,
    /** Members of a dimension (owner "cube.dimension"): storage type, aggregation factors, parent factor. */
    Member,
    /** Named scopes of locked data (owner: the cube). */
    LockDataScope,
    /** Named shield rules (owner: the cube): member combinations that hold no data. */
    ShieldRule,
    Dimension,
    Tag,
    CubeDataScope,
    PiecewiseExpression
}
