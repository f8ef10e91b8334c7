/*
 * Provides static operations on investment extension data. Two methods fetch sheet extension
 * members, cached per thread and indexed by id or by number. queryData fills an InvEDResultSet
 * from a query description. The save paths first validate and normalise the relation type,
 * throwing KDBizException before any write. The batch save then matches each column against a
 * thread-cached result table of existing rows and copies existing primary keys onto the columns
 * before delegating to InvExtDataSaveService. Deletes also delegate to that service, and
 * isExtModelExistData checks bcm_extenddata_inv for rows.
 */
package kd.fi.bcm.business.invest.extdim;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

public class InvExtDataServiceHelper {

    //将查询出来的数据存入Map中方便取数做处理
    public static Map<Long, DynamicObject> getSheetExtMemberByExtModel(long modelId, Long extModelId) {
        // Cached under this name plus modelId and extModelId for the current thread. When two
        // members share an id, the first one is kept.
        return (Map<Long, DynamicObject>) BcmThreadCache.get("getSheetExtMemberByTemplate",modelId, extModelId, ()->
            ExtDimensionHelper.getSheetExtMemberByExtModel(modelId, null, extModelId).stream()
                    .collect(Collectors.toMap(p -> p.getLong("id"), p -> p, (v1, v2) -> v1))
        );
    }

    public static Map<String, DynamicObject> getSheetExtMemberByExtModelByNumber(long modelId, Long extModelId) {
        // Uses its own cache name, so the by-number map and the by-id map for the same models are
        // cached separately; on duplicate numbers the first member wins.
        return (Map<String, DynamicObject>) BcmThreadCache.get("getSheetExtMemberByExtModelByNumber",modelId, extModelId, ()->
                ExtDimensionHelper.getSheetExtMemberByExtModel(modelId, null, extModelId).stream()
                        .collect(Collectors.toMap(p -> p.getString("number"), p -> p, (v1, v2) -> v1))
        );
    }

    /**
     * 查询数据，返回数据表
     *
     * @param edCommandInfo EdQueryComInfo 查询信息
     * @return InvEDResultSet 查询结果
     */
    public static InvEDResultSet queryData(EdQueryComInfo edCommandInfo) {
        InvEDResultSet re = new InvEDResultSet();
        // populate runs the query described by edCommandInfo and fills the result set.
        re.populate(edCommandInfo);
        return re;
    }

    /**
     * 保存数据
     *
     * @param saveComInfo InvEDSaveComInfo 保存信息
     * @return Object[] 保存结果
     */
    public static Object[] saveData(InvEDSaveComInfo saveComInfo) {
        // Validation runs first and throws on a bad relation type, so nothing is saved in that
        // case.
        cvtRelationType(saveComInfo);
        InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
        return extDataSaveService.saveData(saveComInfo);
    }

    /**
     * 校验以及转换股比类型以及股比类别
     *
     * @param saveComInfo 描述信息
     */
    private static void cvtRelationType(InvEDSaveComInfo saveComInfo) {
        // 校验股比类型是否规范
        String relationType = saveComInfo.getRelationType();
        // An error is raised only when both the relation type and its category are blank. A
        // relation type that is an enum code and whose category is the relation catalog is
        // rewritten to the enum's type. Any other value must exist in bcm_invrelatype for the
        // model as a change-type entry.
        String categorized = saveComInfo.getCategorized();
        StringBuilder msgSb = new StringBuilder();
        if (StringUtils.isBlank(relationType) && StringUtils.isBlank(categorized)) {
            msgSb.append(ResManager.loadKDString("股比类型或类型分类不能为空！", "InvExtDataServiceHelper_1", "fi-bcm-business", new Object[0]));
        } else {
            // 把保存信息中的股比信息，统一成可以落地扩展表的信息
            Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
            // 枚举中的股比类型，使用枚举类型更新数据
            if (code2InvRelaTypeEnum.containsKey(relationType) && InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
                saveComInfo.setRelationType(code2InvRelaTypeEnum.get(relationType).getType());
            } else {
                // 非枚举类型的股比，校验体系中是否存在
                Long modelId = MemberReader.findModelIdByNum(saveComInfo.getModelNum());
                // The model id is resolved from the model number carried by the save info.
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("number", "=", relationType);
                qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
                if (!QueryServiceHelper.exists("bcm_invrelatype", new QFilter[]{qFilter})){
                    msgSb.append(String.format(ResManager.loadKDString("当前体系不包含%s股比类型!", "InvExtDataServiceHelper_2", "fi-bcm-business", new Object[0]), relationType));
                }
            }
        }
        // Messages collect in msgSb and are thrown together as one KDBizException.
        if (!StringUtils.isBlank(msgSb.toString())) {
            throw new KDBizException(msgSb.toString());
        }
    }

    /**
     * 保存数据
     *
     * @param saveComInfos List<InvEDSaveComInfo> 保存信息集合
     * @return Object[] 保存结果
     */
    public static Object[] saveData(List<InvEDSaveComInfo> saveComInfos) {
        // 查询出主键，存到saveComInfo
        saveComInfos.forEach(saveComInfo -> {
            // Conversion must come before the key lookup, because updateExtDataId builds keys from
            // the relation type that cvtRelationType may have rewritten.
            cvtRelationType(saveComInfo);
            // 更新id
            updateExtDataId(saveComInfo, getCalValueTable(saveComInfo));
        });
        InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
        return extDataSaveService.saveData(saveComInfos);
    }


    /**
     * (更新主键)根据查询信息中的派生维度值+主体+关系类型+分类更新col中的id
     *
     * @param saveComInfo  保存信息
     * @param calValueTable 查询要更新的数据集
     */
    private static void updateExtDataId(InvEDSaveComInfo saveComInfo, InvEDResultCellTable calValueTable) {
        // Each column's key combines its member name with the owning org, merge org, holding
        // company, investee company, relation type and category. A column whose key finds no
        // existing row keeps the id it already had.
        String ownedOrg = saveComInfo.getBelongOrg();
        String mergeOrg = saveComInfo.getMerge();
        String holdCompanyNum = saveComInfo.getSharehold();
        String invCompanyNum = saveComInfo.getInvestOrg();
        String relationType = saveComInfo.getRelationType();
        String categorized = saveComInfo.getCategorized();
        // 更新保存信息中对应派生维度的主键
        EDColumn[] cols = saveComInfo.getCols();
        Arrays.stream(cols).forEach(col ->{
            Long pkId = calValueTable.getPkId(new ExtendExtUniqueKey(
                    col.getMdName(), ownedOrg, mergeOrg, holdCompanyNum, invCompanyNum, relationType, categorized));
            if (Objects.nonNull(pkId)){
                col.setId(pkId);
            }
        });
    }

    public static InvEDResultCellTable getCalValueTable(InvEDSaveComInfo saveComInfo) {
        String dataModel = saveComInfo.getDatamodel();
        String extGroup = saveComInfo.getExtGroup();
        String showNumber = saveComInfo.getShowNumber();
        String belongOrg = saveComInfo.getBelongOrg();
        // The fixed-dimension values are cast to String, so a non-string value fails with
        // ClassCastException.
        String scenario = (String) saveComInfo.getfixedDimension().get("Scenario");
        String year = (String) saveComInfo.getfixedDimension().get("Year");
        String period = (String) saveComInfo.getfixedDimension().get("Period");

        // Saves in one thread that share the show number, data model, scenario, year, period and
        // owning org reuse a single queried table. For example, a batch of ten rows for one org
        // and period triggers only one query.
        String key = showNumber + "_" + dataModel + "_" + scenario + "_" + year + "_" + period + "_" + belongOrg;
        // The supplier runs only when no table is cached under the key for this thread.
        return (InvEDResultCellTable) ThreadCache.get(key, () -> {
            EdQueryComInfo edQueryComInfo = new EdQueryComInfo(showNumber, extGroup, dataModel);
            // Selects the fixed field set from InvExtDataConstant and filters by scenario, year,
            // period and the org column.
            edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
            edQueryComInfo.addDimFilter("Scenario", scenario);
            edQueryComInfo.addDimFilter("Year", year);
            edQueryComInfo.addDimFilter("Period", period);
            edQueryComInfo.addFilter("org", belongOrg);
            return getCalValueTable(edQueryComInfo);
        });

    }

    public static InvEDResultCellTable getCalValueTable(EdQueryComInfo edQueryComInfo) {
        InvEDResultCellTable cellTable = new InvEDResultCellTable();
        // Runs queryData and indexes its rows into the cell table for primary-key lookups.
        cellTable.populate(queryData(edQueryComInfo));
        return cellTable;
    }

	/**
	 * 删除bcm_extenddata_inv中的数据
	 * @param saveComInfo 信息
	 */
    public static int deleteDataBySaveInfo(InvEDSaveComInfo saveComInfo) {
        // Delegates deletion to a new InvExtDataSaveService and returns its result.
        InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
        return extDataSaveService.deleteDataBySaveInfo(saveComInfo);
    }

	/**
	 * 删除bcm_extenddata_inv中的数据
	 * @param pkIds pkId集合
	 * @return 影响数量
	 */
    public static int deleteDataBySaveInfo(Collection<Long> pkIds){
		InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
		return extDataSaveService.deleteDataBySaveInfo(pkIds);
	}

    public static Boolean isExtModelExistData(String modelNum, List<String> extModelNums){
        // 校验扩展模型是否存在数据
        QFBuilder qb = new QFBuilder("modelnumber", "=", modelNum)
                .add("datamodel", "in", extModelNums);
        // Returns true when at least one row of the model belongs to any of the listed extension
        // data models.
        return QueryServiceHelper.exists("bcm_extenddata_inv", qb.toArray());
    }
}
