// Stands in for the base layer: the clouds whose database routes the base layer names.
package kd.epm.epbs.common.enums;

/**
 * A cloud; its name is the database route of the cloud's tables ({@code DBRoute.of(EPM.name())}).
 */
public enum CloudTypeEnum {
    EPM
}
