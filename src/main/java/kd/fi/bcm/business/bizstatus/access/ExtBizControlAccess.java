package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 扩展数据业务控制：扩展数据的汇总视图不可编辑。A view of extended data is controlled when its values are sums:
 * the org (fixed, as parent_org number) is a parent while the extension group takes part in merging, or the
 * cell's process or audit trail is a parent member.
 */
public class ExtBizControlAccess extends AbstractBizStatusAccess {

    private boolean sumOrg;

    public ExtBizControlAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        IDNumberTreeNode org = getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber());
        sumOrg = _ctx.getQueryCommandInfo().isBizGroupInMerge() && isParent(org);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        return sumOrg || isParent(getMember(DimTypesEnum.PROCESS.getNumber(), comb.get(DimTypesEnum.PROCESS.getNumber())))
                || isParent(getMember(DimTypesEnum.AUDITTRIAL.getNumber(), comb.get(DimTypesEnum.AUDITTRIAL.getNumber())));
    }

    private static boolean isParent(IDNumberTreeNode member) {
        return member != IDNumberTreeNode.NotFoundTreeNode && !member.isLeaf();
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode();
    }
}
