/*
 * Shared helpers for the extension-model script functions. existExtendModel finds a model per
 * thread and checkDim checks requested dimensions against it. getQueryCommand merges the script's
 * dimension filters with the outline's computing-context scope into a QueryCommand, which
 * queryData and queryDataSet then run. The investment ledger helpers do the same for ledger rows:
 * they fill scenario, year, period, entity and process from the scope (queryInvestData also takes
 * overrides from a map) and build either a cached query or a save command. Both ledger helpers
 * derive the owning and merge organisations in the same way.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 脚本函数公用算法
 */
public class ExtendService {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExtendService.class);

    public static final List<String> processByAdj = Lists.newArrayList("ADJ", "CADJ", "CCADJ", "EJE");

    public static final Set<String> processByRpt = Sets.newHashSet("ERpt", "EIRpt", "ERAdj");

    /**
     * 判断扩展模型是否存在
     * @param dmCode
     * @param modelNum
     * @return
     */
    public static ExtendsModel existExtendModel(String dmCode,String modelNum){
        // The per-thread cache key is modelNum followed directly by dmCode with no separator, so
        // "M1" plus "EX" gives "M1EX". Repeated calls in the same thread reuse the first lookup.
        // dmCode is matched against the extension model's number and modelNum against the owning
        // model's number.
        return (ExtendsModel) ThreadCache.get(modelNum + dmCode,()-> {
            String selectFields = "id,number,extendsgroup.number,extendsgroup.id,enable";
            QFBuilder qfBuilder = new QFBuilder("number", "=", dmCode).add("model.number", "=", modelNum);
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", selectFields, qfBuilder.toArray());
            // The first matching row wins and only its id is read to build the ExtendsModel. No
            // match yields null, so callers must test for null before use.
            return query.isEmpty() ? null : new ExtendsModel(query.get(0).getLong("id"));
        });

    }

    /**
     * 判断维度是否是模型中的维度
     * @param extendsModel
     * @param dims
     * @return
     */
    public static String checkDim(ExtendsModel extendsModel, Set<String> dims) {
        // Returns "" when every requested dimension is acceptable. It also returns "" when the
        // model has no dimension fields, because the loop below is then skipped entirely.
        String dim = "";
        List<DimFieldEntry> dimFieldEntries = extendsModel.getDimFieldEntry();
        if (!CollectionUtils.isEmpty(dimFieldEntries)) {
            Set<String> inDims = new HashSet<>(dimFieldEntries.size());
            for (DimFieldEntry modelDim : dimFieldEntries) {
                inDims.add(modelDim.getDimension().getNumber());
            }
            // Returns the first offending dimension in the set's iteration order, so with several
            // offenders which one is reported is not fixed. Example: dims {Entity, Account}
            // against a model holding Account gives "", while dims {Entity, Customer} gives
            // "Customer".
            for (String di : dims) {
                // These seven preset dimensions are accepted whether or not the model lists them
                // as dimension fields.
                List<String> defaultDims = Lists.newArrayList(DimTypesEnum.SCENARIO.getNumber(),
                        DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber(),
                        DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
                if (!defaultDims.contains(di) && !inDims.contains(di)) {
                    dim = di;
                    break;
                }
            }
        }
        return dim;
    }

    /**
     * Builds the command, runs it and wraps the command, model and raw result together so later
     * script calls can read rows with knowledge of the query that produced them.
     */
    public static ExtendResultSet queryData(ExtendsModel extendsModel, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline, QFilter xRunsQfilter) {
        QueryCommand queryCommand = getQueryCommand( extendsModel,  dimNumMap, dimQcpMap, outline,  xRunsQfilter);
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);
    }

    public static DataSet queryDataSet(ExtendsModel extendsModel, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline, QFilter xRunsQfilter) {
        QueryCommand queryCommand = getQueryCommand( extendsModel,  dimNumMap, dimQcpMap, outline,  xRunsQfilter);
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        // needSum is already decided inside getQueryCommand. Summing queries return null here, so
        // callers that may sum must use queryData instead.
        if (queryCommand.isNeedSum()) {
            // 需要汇总时不返回数据集
            return null;
        }
        return extDataQueryService.queryDataset(queryCommand);
    }

    public static QueryCommand getQueryCommand( ExtendsModel extendsModel, Map<String, String[]> dimNumMap,Map<String, String> dimQcpMap, IOutline outline,  QFilter xRunsQfilter){
        // The command is keyed by the model's show number, its extension group number and its own
        // number.
        QueryCommand queryCommand = new QueryCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());

        dimNumMap.forEach((dim, val) -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
                // Entity values such as "P01_E02" keep only the second segment ("E02"); values
                // without "_" pass unchanged. "A_B_C" would keep just "B".
                List<String> collect = Stream.of(val).map(v -> v.contains("_") ? v.split("_")[1] : v).collect(Collectors.toList());
                queryCommand.addDimFilter(dim, collect.toArray(new String[0]));
            } else {
                queryCommand.addDimFilter(dim, val);
            }

        });
        Map<String, String> fixDims = new HashMap<>(8);
        // Each scope item becomes a fixed dimension using its number (p2). Entity numbers are cut
        // the same way as the filters above, so the scope and the filters name organisations
        // consistently.
        outline.getComputingContext().getScopeItems().forEach((k, v) -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                fixDims.put(k, v.p2.contains("_") ? v.p2.split("_")[1] : v.p2);
            } else {
                fixDims.put(k, v.p2);
            }
        });
        queryCommand.setFixDims(fixDims);
        queryCommand.setDimQcpMap(dimQcpMap);
        queryCommand.setOutline(outline);
        // A null xRuns filter leaves the command's custom filter untouched rather than clearing
        // it.
        if (xRunsQfilter != null) {
            queryCommand.setCustomFilter(xRunsQfilter);
        }

        // Only the first entity value drives parent and main organisation, and it is used uncut.
        // For "P01_E02" the parent org is "P01" and the member is looked up by the full "P01_E02".
        // For "E02" the parent org is that member's parent number.
        if(dimNumMap.get(DimTypesEnum.ENTITY.getNumber()) != null){
            String entityNum = dimNumMap.get(DimTypesEnum.ENTITY.getNumber())[0];
            //这里获取单成员不用判断是视图还是维度，函数查找单成员不会去获取其子节点成员
            IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), entityNum);

            // 若维度为利润中心，主组织从MemberReader中获取并传递
            if(entityNum.contains("_")){
                queryCommand.setParentOrg(entityNum.split("_")[0]);
                queryCommand.setMainOrgId(treeNode.getId());
            }else{
                queryCommand.setParentOrg(treeNode.getParent().getNumber());
                queryCommand.setMainOrgId(treeNode.getId());
            }

        }

        // Must run after filters and fixed dimensions are set and before the select lists, because
        // the AuditTrial column below depends on the result.
        BizRuleUtil.updateQueryCommandNeedSum(queryCommand);
        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        List<String> extSelects = extFieldEntry.stream().map(extField -> extField.getExtField().getNumber()).collect(Collectors.toList());
        queryCommand.setExtselects(extSelects.toArray(new String[0]));
        List<String> dimSelects = dimFieldEntry.stream().map(dimEntry -> dimEntry.getDimension().getNumber()).collect(Collectors.toList());
        // Entity is always selected in addition to the model's own dimension fields. AuditTrial is
        // added only when rows are not summed, so summed results do not carry it.
        dimSelects.add(DimTypesEnum.ENTITY.getNumber());
        if(!queryCommand.isNeedSum()){
            dimSelects.add(DimTypesEnum.AUDITTRIAL.getNumber());
        }
        queryCommand.setDimselects(dimSelects.toArray(new String[0]));
        return queryCommand;
    }

  /**
   * Passes straight through to the data service and returns its int result unchanged.
   */
  public static int deleteDataBySaveInfo(Collection<Long> pkIds, SaveCommand saveComInfo){
      return ExtDataServiceHelper.deleteDataBySaveInfo(pkIds,saveComInfo);
  }
    
    /**
     * 禁止在合并主体上进行save
     * @param extGroupNumber
     * @param mainOrgId
     * @param modelId
     * @return
     */
    public static boolean checkMergeOrgSave(String extGroupNumber ,long mainOrgId,long modelId) {
        
        // A leaf entity may always be saved to. Only a non-leaf (merge) entity needs the extension
        // structure's isparticipmerge flag.
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, mainOrgId);
        boolean isLeaf = treeNode.isLeaf();
         if(!isLeaf){//若维度为合并主体则看方案中是否允许在合并主体上录入
             QFilter modelQF = new QFilter("model", "=", modelId);
             QFilter numQF = new QFilter("number", "=", extGroupNumber);
             DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge", new QFilter[]{modelQF,numQF});
             // A false flag for this model and group number blocks the save; otherwise saving on
             // the merge entity is allowed.
             if(!dy.getBoolean("isparticipmerge")){
               return false;
             }
         }
         return true;
    }
    
    /**
     * 查询投资台账数据
     *
     * @return 台账数据
     */
    public static InvEDResultSet queryInvestData(ExtendsModel extendsModel, IOutline outline, String investOrg, String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap, String mergeOrg){
        // Selects the fixed investment ledger fields rather than the model's own extension fields.
        QueryCommand edQueryComInfo = new QueryCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());

        edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
        // 指定功能场景
        String scenario = dimMap.containsKey(PresetConstant.SCENE_DIM) ? dimMap.get(PresetConstant.SCENE_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        String year = dimMap.containsKey(PresetConstant.FY_DIM) ? dimMap.get(PresetConstant.FY_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = dimMap.containsKey(PresetConstant.PERIOD_DIM) ? dimMap.get(PresetConstant.PERIOD_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        String org = dimMap.containsKey(PresetConstant.ENTITY_DIM) ? dimMap.get(PresetConstant.ENTITY_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        Long orgId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
        String process = dimMap.containsKey(PresetConstant.PROCESS_DIM) ? dimMap.get(PresetConstant.PROCESS_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;
        edQueryComInfo.addDimFilter("Scenario", scenario);
        edQueryComInfo.addDimFilter("Year", year);
        edQueryComInfo.addDimFilter("Period", period);
        // investOrg filters the internal company column and investedOrg the entity column. The
        // save command below stores them as shareholder and invest org respectively.
        QFilter customFilter = new QFilter("internalcompany", "=", investOrg);
        // 组织编码含"_"时取后半部分作为所属组织
        String belongOrg = org.split("_").length>1?org.split("_")[1]:org;
        customFilter.and(new QFilter("org", "=", belongOrg));
        // With no merge org given, a relation process uses the owning org itself. Any other
        // process uses the number of the parent of the scope entity in this model. Example: scope
        // entity E02 under G01 with a non-relation process gives merge "G01".
        if(StringUtils.isEmpty(mergeOrg)){
            mergeOrg = OrgRelaProcessMembPool.isRelaProcess(process) ?
                    belongOrg
                    :
                    MemberReader.findEntityMemberById(MemberReader.findModelIdByNum(outline.getModelNum()), orgId).getParent().getNumber();
        }
        customFilter.and(new QFilter("merge", "=", mergeOrg));
        customFilter.and("entity", "=", investedOrg);
        // Custom types filter on the change-type category with ownType as given. Otherwise the
        // relation category is used and ownType is mapped to its relation type; an unknown ownType
        // leaves relation type unfiltered instead of failing.
        if (isCustomed) {
            customFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            customFilter.and("relationtype", "=", ownType);
        } else {
            customFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            InvRelaTypeEnum invRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(ownType);
            if(invRelaTypeEnum!= null){
                customFilter.and("relationtype", "=", invRelaTypeEnum.getType());
            }

        }
        edQueryComInfo.setCustomFilter(customFilter);
        // Results are cached per thread on these ten values joined by |, for example
        // M|S|FY|P|E|G|A|B|T|C. Any new input that changes the filter must be added to the key, or
        // calls that differ only in that input will share one result.
        String key = new StringJoiner("|").add(outline.getModelNum()).add(scenario).add(year).add(period)
                .add(org).add(mergeOrg).add(investOrg).add(investedOrg).add(ownType).add(String.valueOf(isCustomed)).toString();
        // The query runs only on the first call for a key within the thread. Later calls receive
        // the cached result set and the filter built above goes unused.
        return (InvEDResultSet) ThreadCache.get(key,()->InvExtDataServiceHelper.queryData( edQueryComInfo));
    }
    
    
    /**
     * 构建投资台账保存参数
     *
     * @return 保存参数
     */
    public static InvEDSaveComInfo getInvestSaveCommand(ExtendsModel extendsModel, IOutline outline, String investOrg, String investedOrg, String ownType, boolean isCustomed, String mergeOrg){
        // Unlike queryInvestData, every dimension here comes from the scope; there is no override
        // map.
        InvEDSaveComInfo edSaveComInfo = new InvEDSaveComInfo(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        // 指定功能场景
        String scenario = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        String org = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        Long orgId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
        
        String year = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        String process = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;

         // Scenario, year and period are fixed for every row written through this command.
         edSaveComInfo.addfixedDimension("Scenario", scenario);
         edSaveComInfo.addfixedDimension("Year", year);
         edSaveComInfo.addfixedDimension("Period", period);
        // 指定关系类型
        edSaveComInfo.setRelationType(ownType);
        // 组织编码含"_"时取后半部分作为所属组织
        String belongOrg = org.split("_").length>1?org.split("_")[1]:org;
        // Owning and merge organisations are derived exactly as in queryInvestData, so saved rows
        // match what that query reads back.
        edSaveComInfo.setBelongOrg(belongOrg);
        if(StringUtils.isEmpty(mergeOrg)){
            mergeOrg = OrgRelaProcessMembPool.isRelaProcess(process) ?
                    belongOrg
                    :
                    MemberReader.findEntityMemberById(MemberReader.findModelIdByNum(outline.getModelNum()), orgId).getParent().getNumber();
        }
        edSaveComInfo.setMerge(mergeOrg);

        edSaveComInfo.setSharehold(investOrg);
        edSaveComInfo.setInvestOrg(investedOrg);
        // The template number comes from the builtin arguments and falls back to "" when absent.
        Object paperTemplate = outline.getBuiltin().getArgs().get("paperTemplateNumber");
        edSaveComInfo.setTemplateNumber(paperTemplate==null?"":paperTemplate.toString());
        
        // Custom types are stored without validation. Non-custom types must exist in the
        // relation-type map, or a BizRuleException naming ownType is thrown before anything is
        // saved.
        if (isCustomed) {
            edSaveComInfo.setCategorized(InvRelationTypeConstant.CatalogEnum.change_type.getCode());
        } else {
            Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
            if (!code2InvRelaTypeEnum.containsKey(ownType)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("当前体系不包含%s股比类型!","InvExtDataServiceHelper_2", "fi-bcm-business", new Object[0]), ownType));
            }
            edSaveComInfo.setCategorized(InvRelationTypeConstant.CatalogEnum.relation.getCode());
        }
        return edSaveComInfo;
    }
}
