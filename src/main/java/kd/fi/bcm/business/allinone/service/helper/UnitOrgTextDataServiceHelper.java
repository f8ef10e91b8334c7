/*
 * Writes stored text-entry records back into the OLAP cube for one slice of organization,
 * scenario, year, period and currency. resetTextDataById turns member ids into numbers and hands
 * them to resetTextDataByNumber, which reads the matching bcm_datacoverrecord rows. Each row's
 * JSON maps dimension numbers to members; a dimension missing from it gets its short number plus
 * "None". All rows become cells for one OlapSaveBuilder save, with the five slice dimensions fixed
 * and the rest as cross dimensions. A row with blank JSON, or with a dimension that has neither a
 * value nor a short number, is dropped; if no cell is left, nothing is saved.
 */
package kd.fi.bcm.business.allinone.service.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 组织文本分录数据同步
 */
public class UnitOrgTextDataServiceHelper {

    private static final Log logger = LogFactory.getLog(UnitOrgTextDataServiceHelper.class);

    /**
     * All six lookups run before any check. The currency is looked up by cube number, not model
     * id. The first member not found is logged and stops the reset, so nothing is written.
     */
    public static void resetTextDataById(Long modelId, Long orgId, Long sceneId, Long yearId, Long periodId, Long currencyId) {
        // 将id数据换为Number数据放入后续方法
        String cubeNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(cubeNumber, currencyId);
        // 空校验
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
            logger.error("resetTextData orgNode is null, modelId = {}, id = {}", modelId, orgId);
            return;
        }
        if (sceneNode == IDNumberTreeNode.NotFoundTreeNode) {
            logger.error("resetTextData sceneNode is null, modelId = {}, id = {}", modelId, sceneId);
            return;
        }
        if (yearNode == IDNumberTreeNode.NotFoundTreeNode) {
            logger.error("resetTextData yearNode is null, modelId = {}, id = {}", modelId, yearId);
            return;
        }
        if (periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            logger.error("resetTextData periodNode is null, modelId = {}, id = {}", modelId, periodId);
            return;
        }
        if (currencyNode == IDNumberTreeNode.NotFoundTreeNode) {
            logger.error("resetTextData currencyNode is null, modelId = {}, id = {}", modelId, currencyId);
            return;
        }
        resetTextDataByNumber(modelId, orgNode.getNumber(),
                sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), currencyNode.getNumber());
    }

    public static void resetTextDataByNumber(Long modelId, String orgNumber, String sceneNumber, String yearNumber, String periodNumber, String currencyNumber) {
        //1：数据重置
        String cubeNumber = MemberReader.findModelNumberById(modelId);
        // The record fields are matched by member numbers, not ids, which is why the id variant
        // converts first.
        QFilter filter = new QFilter("cube", "=", cubeNumber);
        filter.and("org", "=", orgNumber);
        filter.and("scene", "=", sceneNumber);
        filter.and("year", "=", yearNumber);
        filter.and("period", "=", periodNumber);
        filter.and("currency", "=", currencyNumber);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_datacoverrecord", "id,json,data", filter.toArray());
        // No matching records means no builder is created and the cube is left unchanged.
        if(!doc.isEmpty()) {
            OlapSaveBuilder saveBuilder = new OlapSaveBuilder(cubeNumber);
            saveBuilder.setSourceEnum(OlapSourceEnum.C1);
            saveBuilder.setNeedMonitorDataStatus(false);
            saveBuilder.setMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            saveBuilder.addFixedDimension("Entity", orgNumber);
            saveBuilder.addFixedDimension("Scenario", sceneNumber);
            saveBuilder.addFixedDimension("Year", yearNumber);
            saveBuilder.addFixedDimension("Period", periodNumber);
            saveBuilder.addFixedDimension("Currency", currencyNumber);
            // Removing the five fixed dimensions leaves the cross dimensions in the order
            // getAllDim returns. That same order is used both for setCrossDimensions and for
            // building each cell key, so the two must stay aligned.
            List<String> seq_dims = DimensionServiceHelper.getAllDim(modelId);
            seq_dims.remove("Entity");
            seq_dims.remove("Scenario");
            seq_dims.remove("Year");
            seq_dims.remove("Period");
            seq_dims.remove("Currency");
            saveBuilder.setCrossDimensions(seq_dims.toArray(new String[0]));
            Collection<Pair<String[], Object>> cellSet = new ArrayList<>(16);
            for (DynamicObject textData : doc) {
                String json = textData.getString("json");
                String textValue = textData.getString("data");
                if (!StringUtils.isBlank(json)) {
                    // Values are fetched by dimension number, not by position, so the key order in
                    // the stored JSON does not affect the cell key.
                    JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(json);
                    List<String> crossDimValue = new ArrayList<>(seq_dims.size());
                    for (String seqDim : seq_dims) {
                        String dimValue = jsonObject.getString(seqDim);
                        if (!StringUtils.isBlank(dimValue)) {
                            crossDimValue.add(dimValue);
                        } else {
                            // 缺少该维度成员时取维度默认的None成员
                            String defaultNoneMember = getDimensionDefaultNoneMember(cubeNumber, seqDim);
                            if (StringUtils.isBlank(defaultNoneMember)) {
                                logger.error("dim：{} is not exist short number", seqDim);
                                // Breaking leaves crossDimValue shorter than seq_dims, so the size
                                // check below drops this row; the loop still goes on to the
                                // remaining rows.
                                break;
                            } else {
                                crossDimValue.add(defaultNoneMember);
                            }
                        }
                    }
                    if (seq_dims.size() == crossDimValue.size()) {
                        // The stored text value becomes the cell value as is.
                        cellSet.add(Pair.onePair(crossDimValue.toArray(new String[0]),textValue));
                    }
                }
            }
            if(!cellSet.isEmpty()) {
                saveBuilder.setCellSet(cellSet);
                // All surviving rows are written in a single save with source C1 and data-status
                // monitoring turned off.
                saveBuilder.doSave();
            }
        }
    }

    /**
     * Scans the short-number-to-dimension-number map and returns the first key whose value is
     * dimNumber, with "None" appended. It returns an empty string when no entry matches, which the
     * caller treats as blank.
     */
    private static String getDimensionDefaultNoneMember(String cubeNumber, String dimNumber) {
        String memberNumber = "";
        Map<String, String> shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(cubeNumber);
        for (Map.Entry<String, String> entry : shortNumber2NumberMap.entrySet()) {
            if (dimNumber.equals(entry.getValue())) {
                return entry.getKey() + "None";
            }
        }
        return memberNumber;
    }
}
