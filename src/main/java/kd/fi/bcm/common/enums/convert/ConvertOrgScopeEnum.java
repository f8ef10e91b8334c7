/*
 * Holds the string codes for conversion scopes that reach below the chosen organization: 1 for
 * direct children and 2 for all descendants.
 */
package kd.fi.bcm.common.enums.convert;

/**
 * 折算的组织范围。这两种之外的范围都只折算所选组织本身。
 */
public enum ConvertOrgScopeEnum {
    /**
     * 所选组织及其直接下级。
     */
    DIRECT_SUB_ORG("1"),
    /**
     * 所选组织及其全部下级。
     */
    ALL_SUB_ORG("2");

    private final String scope;

    ConvertOrgScopeEnum(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }
}
