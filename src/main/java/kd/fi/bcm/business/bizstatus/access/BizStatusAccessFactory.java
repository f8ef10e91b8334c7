package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;

/**
 * The accesses of the status types a query asks for, in the order asked.
 */
public class BizStatusAccessFactory {

    /**
     * The business statuses (locks) of a cell, each with its code and the color its cells are shown in. Only the
     * statuses with an access (a function making it) are checked by this build; the others are known by their codes
     * (lock messages).
     */
    public enum StatusCodeEnum {
        RootEntity(1, "#D9D9D9", null),
        ValidEntityControl(2, "#D9D9D9", null),
        ValidCrossControl(3, "#D9D9D9", null),
        NoPermControl(4, "#D9D9D9", null),
        MemberSelfControl(5, "#D9D9D9", null),
        ValidCalAccControl(6, "#D9D9D9", null),
        InnerLogicGenerate(7, "#D9D9D9", null),
        PCControl(8, "#D9D9D9", null),
        BLFYControl(9, "#D9D9D9", null),
        InitPeriodControl(10, "#D9D9D9", null),
        PeriodManageControl(11, "#D9D9D9", null),
        AdjustPeriodControl(12, "#D9D9D9", null),
        DataFlowControl(13, "#C5D9F1", DataFlowControlStatusAccess::new),
        DataStageArchiveAccess(14, "#808080", kd.fi.bcm.business.bizstatus.access.DataStageArchiveAccess::new),
        DataStageStatusAccess(15, "#C5D9F1", kd.fi.bcm.business.bizstatus.access.DataStageStatusAccess::new),
        ReportStatusControl(16, "#D9D9D9", null),
        InputMemberControl(17, "#D9D9D9", null),
        OnlyReadTemplate(18, "#D9D9D9", null),
        LockInTemplateStyle(19, "#D9D9D9", null),
        PermissionControl(20, "#D9D9D9", null),
        ICVersionControlAccess(21, "#D9D9D9", kd.fi.bcm.business.bizstatus.access.ICVersionControlAccess::new),
        RedirectMemberAccess(22, "", null),
        ExtBizControl(23, "#D9D9D9", ExtBizControlAccess::new);

        private final int code;
        private final String color;
        private final Function<BizStatusContext, IBizStatusAccess> maker;

        StatusCodeEnum(int code, String color, Function<BizStatusContext, IBizStatusAccess> maker) {
            this.code = code;
            this.color = color;
            this.maker = maker;
        }

        public int getCode() {
            return code;
        }

        public String getColor() {
            return color;
        }

        public static StatusCodeEnum of(int code) {
            for (StatusCodeEnum e : values()) {
                if (e.code == code) {
                    return e;
                }
            }
            throw new IllegalArgumentException("no business status " + code);
        }
    }

    private BizStatusAccessFactory() {
    }

    /** The accesses of the query's status types that this build checks, in the order of the types. */
    public static List<IBizStatusAccess> getAccessService(BizStatusContext ctx) {
        List<IBizStatusAccess> accesses = new ArrayList<>();
        for (Integer code : ctx.getQueryCommandInfo().getBizStatusQueryTypes()) {
            StatusCodeEnum type = StatusCodeEnum.of(code);
            if (type.maker != null) {
                accesses.add(type.maker.apply(ctx));
            }
        }
        return accesses;
    }
}
