/*
 * Runs a merge flow operation one organization level at a time. doSubmit stores the context and
 * builds the in-scope organizations grouped by their "level" field. Then, for each level in
 * ascending key order, it replaces sortOrg and calls the init, check and submit hooks that
 * subclasses override. The organization set starts from the context's org list, expanded by the
 * "includeson" option, then narrowed by merge structure, permission and, in quote scenarios, by
 * versioned organizations. Subclass state fields persist across all levels of one call; this class
 * only replaces sortOrg between levels.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

public abstract class AbstractMergeFlowExecutor implements IMergeExecutor {

    protected MergeControlService mergeService = MergeControlService.getInstance();

    /**
     * Set only at the start of doSubmit; getOrgGroup and the hooks read it, so they must not run
     * before doSubmit has assigned it.
     */
    protected McContext ctx;

    protected Map<Long, MergeData> mcDataMap = new HashMap<>();
    /**
     * Holds only the organizations of the level currently being processed; doSubmit overwrites it
     * before each init call.
     */
    protected List<DynamicObject> sortOrg = new ArrayList<>();
    protected Map<Long, DynamicObject> taskMap = new HashMap<>();

    protected List<DynamicObject> checkedList = new ArrayList<>();

    protected Set<String> dealOrgNumber = new HashSet<>();

    protected boolean OPEN_CM012 = false;
    protected Set<String> periodStatusOpenOrgNumbers = new HashSet<>();
    protected boolean checkReportSubmit = false;
    protected Set<String> notCheckReportSubmitOrgNumbers = new HashSet<>();

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        this.ctx = mcContext;
        ResultBox result = ResultBox.of();
        TreeMap<Integer, List<DynamicObject>> sortGroupMap = sortGroup();
        // TreeMap iteration follows ascending level order, so levels {3, 1, 2} are handled as 1,
        // then 2, then 3, each with its own init/check/submit round.
        sortGroupMap.forEach((l, d) -> {
            //save sort org
            this.sortOrg = d;

            init();

            // A failed check does not stop submit here; both run, and the check messages are
            // appended after the submit messages for that level.
            ResultBox checkResult = check();
            ResultBox saveResult = submit();
            saveResult.append(checkResult);
            result.append(saveResult);
        });
        return result;
    }

    /**
     * 前置操作
     */
    protected void init() {

    }

    /**
     * 前置检查
     */
    protected ResultBox check() {
        return ResultBox.of();
    }

    /**
     * 主执行方法
     */
    protected ResultBox submit() {
        return ResultBox.of();
    }

    /**
     * 按层次分组排序组织
     *
     */
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        // The level processing order comes from copying the grouped map into a TreeMap, because
        // groupingBy makes no ordering promise.
        return new TreeMap<>(getOrgGroup());
    }

    /**
     * 查询范围内的组织并按层次分组
     */
    protected Map<Integer, List<DynamicObject>> getOrgGroup() {
        // 范围内所有组织
        long modelId = this.ctx.getModelId();
        long scenarioId = this.ctx.getScenarioId();
        long periodId = this.ctx.getPeriodId();
        Collection<SimpleItem> orgList = this.ctx.getOrgList();
        List<Long> orgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toList());
        Map<String, Object> resultMap = this.ctx.getDataMap();
        String includeSon = (String) resultMap.get("includeson");
        // "includeson" is read as a String from the context data map; any value other than "1",
        // "2" or "3" makes the scope lookup throw KDBizException.
        List<DynamicObject> sortOrg = getSortOrgListByScope(modelId, orgIds, includeSon);
        // Unless the context says to ignore organization effect, the list first goes through the
        // merge-structure filter. Then the entity members that the permission service reports as
        // not permitted are removed.
        if (!this.ctx.isIgnoreOrgEffect()) {
            // check the dimemember has been effived
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, this.ctx.getFyNum(), periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, sortOrg);
            List<Long> allOrgId = sortOrg.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // 取没有权限的成员
            Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", allOrgId);
            sortOrg = sortOrg.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
        }
        if(MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId,ctx.getFyId(), ctx.getPeriodId());
            // An empty versioned set means no filtering, so every organization is kept rather than
            // none.
            if(!allVersionedOrgs.isEmpty()) {
                sortOrg = sortOrg.stream().filter(e -> allVersionedOrgs.contains(e.getString("number"))).collect(Collectors.toList());
            }
        }

        // 按组织层次分组
        return sortOrg.stream().collect(Collectors.groupingBy(o -> o.getInt("level")));
    }

    /**
     * Builds the id scope from the selected ids. With "1" the ids are kept as given. With "2" each
     * non-leaf is replaced by its direct children plus itself, and with "3" by all its descendants
     * plus itself. Leaves are kept alone, and ids whose tree node has id 0 or less are dropped.
     * Duplicates from overlapping selections are not removed here.
     */
    private DynamicObjectCollection getSortOrgListByScope(long modelId, List<Long> orgIds, String includeSon){
        List<Long> scopeOrgIds = new ArrayList<>(orgIds.size());
        if("1".equals(includeSon)){
            scopeOrgIds.addAll(orgIds);
        }else if("2".equals(includeSon) || "3".equals(includeSon)){
            orgIds.forEach(orgId ->{
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId,orgId);
                if(orgNode.getId() > 0){
                    if(orgNode.isLeaf()){
                        scopeOrgIds.add(orgId);
                    }else{
                        if("2".equals(includeSon)){
                            scopeOrgIds.addAll(orgNode.getChildrenIds());
                        }else{
                            scopeOrgIds.addAll(orgNode.getAllChildrenIds());
                        }
                        scopeOrgIds.add(orgId);
                    }
                }
            });
        }else{
            throw new KDBizException("Error include type");
        }

        return OrgServiceHelper.getOrgList(modelId, scopeOrgIds);
    }
}
