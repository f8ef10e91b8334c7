package kd.fi.bcm.common.enums.dimension;

import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * The system dimensions of a model: dimension number, member-tree entity and the sign (field name) under which
 * data rows (extended data, multi-dimensional data) carry the dimension's member number.
 */
public enum SysDimensionEnum {

    Entity(DimEntityNumEnum.ENTITY, "entity"),
    Account(DimEntityNumEnum.ACCOUNT, "account"),
    Period(DimEntityNumEnum.PERIOD, "period"),
    Year(DimEntityNumEnum.YEAR, "fy"),
    Scenario(DimEntityNumEnum.SCENARIO, "scenario"),
    Currency(DimEntityNumEnum.CURRENCY, "currency"),
    Process(DimEntityNumEnum.PROCESS, "process"),
    AuditTrail(DimEntityNumEnum.AUDITTRIAL, "audittrail"),
    ChangeType(DimEntityNumEnum.CHANGETYPE, "changetype"),
    InternalCompany(DimEntityNumEnum.INTERCOMPANY, "internalcompany"),
    MyCompany(DimEntityNumEnum.MYCOMPANY, "mycompany"),
    DataSort(DimEntityNumEnum.DATASORT, "datasort"),
    MultiGAAP(DimEntityNumEnum.MULTIGAAP, "multigaap");

    private final DimEntityNumEnum dim;
    private final String sign;

    SysDimensionEnum(DimEntityNumEnum dim, String sign) {
        this.dim = dim;
        this.sign = sign;
    }

    public String getNumber() {
        return dim.getNumber();
    }

    /** The member-tree entity. */
    public String getMemberTreemodel() {
        return dim.getEntityNum();
    }

    /** The entity the members are read from: the member tree itself. */
    public String getMemberTreefrom() {
        return dim.getEntityNum();
    }

    public String getSign() {
        return sign;
    }

    /** The system dimension of a number (case ignored), or null for a user-defined dimension. */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum e : values()) {
            if (e.getNumber().equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
