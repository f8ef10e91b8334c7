/*
 * Runs the detail-org consolidation service once for each direct child of the context's org. Each
 * run uses a copy of the context switched to that child with its csl flag set. Any child failure
 * is recorded as an error of this org, so afterExecuteService reports this org as failed.
 */
package kd.fi.bcm.business.allinone.service.mc;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;

/**
 * The contribution of a parent org: each of its children runs its parent/child rules in the parent's currency
 * (when the model's isContribution parameter is on).
 */
public class McContributionExecuteService extends AbstractMcExecuteService {

    @Override
    protected void doExecuteService() {
        // Only the direct children ids of the entity member are visited. An org without children
        // runs nothing and counts as a success.
        for (Long childId : MemberReader.findEntityMemberById(_ctx.getModel().getId(), orgNode.getId()).getChildrenIds()) {
            OrgNode child = new OrgNode(_ctx.getModel().getId(), childId);
            ExecuteContext childCtx = _ctx.copyForOrg(SimpleItem.newOne(childId, child.getNumber()));
            childCtx.setCsl(true);
            DetailOrgCslExecuteService service = new DetailOrgCslExecuteService(child);
            service.executeService(childCtx);
            // A failed child does not stop the loop. Its whole log becomes one entry of this org's
            // logCollector, and collectLog prefixes it with this org's number.
            if (!service.isSuccess()) {
                collectLog(new IllegalStateException(service.getLog()));
            }
        }
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CONTRIBUTION.getName();
    }
}
