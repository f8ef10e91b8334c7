package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.csl.AbstractCslExecuteService;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.csl.MergeOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.ProgressStatusEnum;

/**
 * The one-key merge from the context's org: the orgs below it (all levels when merging all, else its direct
 * children) that take part in the merge structure are run bottom up: a detail org calculates and translates, a merge
 * node merges its children and translates; the org itself is merged last. Ends the progress record and sends the
 * merge notice.
 */
public class CslServiceDispatcher {

    public void dispatchService(ExecuteContext ctx) {
        OrgNode root = buildTree(ctx);
        boolean aborted = runTree(ctx, root);
        finish(ctx, aborted);
    }

    /** The merge tree under the context's org: the orgs of the run, each under its parent. */
    protected OrgNode buildTree(ExecuteContext ctx) {
        long modelId = ctx.getModel().getId();
        long orgId = ctx.getOrg().getId();
        DynamicObjectCollection orgs = ctx.isMergeAll() ? OrgServiceHelper.getAllOrgChildren(modelId, orgId, true)
                : OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, ctx.getScenario().getId(), ctx.getFy().getNumber(),
                ctx.getPeriod().getId()), orgs);
        orgs.removeAll(OrgServiceHelper.getNoMergeOrgList(orgs, modelId, ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId()));
        Map<Long, OrgNode> nodes = new HashMap<>(orgs.size());
        for (DynamicObject org : orgs) {
            nodes.put(org.getLong("id"), new OrgNode(modelId, org.getLong("id")));
        }
        OrgNode root = nodes.computeIfAbsent(orgId, id -> new OrgNode(modelId, id));
        for (DynamicObject org : orgs) {
            OrgNode parent = nodes.get(org.getLong("parent"));
            if (parent != null && org.getLong("id") != orgId) {
                parent.addChild(nodes.get(org.getLong("id")));
            }
        }
        return root;
    }

    /** Runs the node after its children; returns true when the run was aborted. */
    protected boolean runTree(ExecuteContext ctx, OrgNode node) {
        for (OrgNode child : node.getChildren()) {
            if (runTree(ctx, child)) {
                return true;
            }
        }
        return runOrg(ctx, node);
    }

    /** Runs one org of the tree; returns true when the run was aborted before it. */
    protected boolean runOrg(ExecuteContext ctx, OrgNode node) {
        if (AbortThreadHelper.isAbortMergerProcess(ctx.getProgressId())) {
            return true;
        }
        ExecuteContext orgCtx = ctx.copyForOrg(SimpleItem.newOne(node.getId(), node.getNumber()));
        AbstractCslExecuteService service = node.getChildren().isEmpty() && node.isLeaf()
                ? new DetailOrgCslExecuteService(node) : new MergeOrgCslExecuteService(node);
        service.executeService(orgCtx);
        ProgressCacheHelper.addFinished(ctx.getProgressId());
        MergeControlService.getInstance().saveOrgCacheByCalc(ctx.getProgressId(), node.getNumber(), ctx.getModel().getId());
        return false;
    }

    protected void finish(ExecuteContext ctx, boolean aborted) {
        AbstractMcDispatcher.closeProgress(ctx.getProgressId(), aborted ? ProgressStatusEnum.TERMINATION : ProgressStatusEnum.SUCCESS);
        FixedItem item = new FixedItem(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod(), ctx.getOrg());
        MergeControlService.getInstance().sendMessageByCalc(ctx.getProgressId(), ctx.getEntryOrgId(), item);
    }

    static List<OrgNode> level(List<OrgNode> nodes) {
        List<OrgNode> children = new ArrayList<>();
        nodes.forEach(n -> children.addAll(n.getChildren()));
        return children;
    }
}
