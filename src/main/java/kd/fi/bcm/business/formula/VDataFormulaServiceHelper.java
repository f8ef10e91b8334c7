/*
 * Fetches budget dimensions, dimension member numbers and EPM data model descriptions from remote
 * business services. Each result is kept in ThreadCache under a key made of a fixed prefix
 * followed by the arguments. Every call sends its arguments as a map through
 * DispatchServiceHelper. The returned object is turned into the target type by serializing it to
 * JSON and parsing it back. A KDBizException is rethrown with its message, and any other exception
 * is replaced by a localized generic error.
 */
package kd.fi.bcm.business.formula;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.enums.DataSourceTypeEnum;
import kd.fi.bcm.business.vo.EPMDataVo;
import kd.fi.bcm.business.vo.EbDimVo;
import kd.fi.bcm.common.util.QFBuilder;

public class VDataFormulaServiceHelper {
    /**
     * Key prefixes; arguments are appended with no separator, so model "M1" with dataset "D1"
     * gives the dimension key "DIM_CACHEM1D1".
     */
    public static final String DIM_CACHE = "DIM_CACHE";
    public static final String MEM_CACHE = "MEM_CACHE";
    public static final String EPMDATAMODEL_CACHE = "getEPMDataModel";

    public static List<EbDimVo> getDim(String modelNum, String datasetNum) {
        // The lambda builds the request and runs the remote query; its result is what ThreadCache
        // returns for this key.
        return ThreadCache.get(DIM_CACHE + modelNum + datasetNum, () -> {
            Map<String, Object> map = new HashMap<>(16);
            map.put("modelNumber", modelNum);
            map.put("datasetNumber", datasetNum);
            try {
                Object returnValue = DispatchServiceHelper
                        .invokeBizService("epm", "eb", "DimensionService", "query", new Object[] {map});
                // Round-trips through a JSON string to turn the service's reply into typed EbDimVo
                // objects; the anonymous TypeReference keeps the List element type available at
                // runtime.
                return JSON.parseObject(JSON.toJSONString(returnValue), new TypeReference<List<EbDimVo>>() {
                }, new Feature[0]);
            } catch (KDBizException ex) {
                throw new KDBizException(ex.getMessage());
            } catch (Exception exc) {
                throw new KDBizException(
                        ResManager.loadKDString("获取预算维度异常。", "VDataFormulaServiceHelper_1", "fi-bcm-business"));
            }
        });

    }

    public static List<String> getDimMember(String modelNum, String datasetNum, String dimNum){
        return ThreadCache.get(MEM_CACHE + modelNum + datasetNum + dimNum, () -> {
            Map<String, Object> map = new HashMap<>(16);
            map.put("modelNumber", modelNum);
            map.put("datasetNumber", datasetNum);
            map.put("dimNumber", dimNum);
            try {
                Object returnValue = DispatchServiceHelper
                        .invokeBizService("epm", "eb", "MemberService", "queryByDataset", new Object[] {map});
                JSONArray array = JSONArray.parseArray(JSON.toJSONString(returnValue));
                // Each array element that is a JSON object yields its "number" value, and any
                // other element becomes an empty string, so the list keeps one entry per element
                // in order.
                return array.stream().map(ar -> ar instanceof JSONObject ? ((JSONObject) ar).getString("number") : "").collect(
                                Collectors.toList());
            } catch (KDBizException ex) {
                throw new KDBizException(ex.getMessage());
            } catch (Exception exc) {
                throw new KDBizException(
                        ResManager.loadKDString("获取预算维度异常。", "VDataFormulaServiceHelper_1", "fi-bcm-business"));
            }
        });

    }

    public static EPMDataVo getEPMDataModel(String number, String type) {
        return ThreadCache.get(EPMDATAMODEL_CACHE + number + type, () -> {
            // number must hold exactly two comma-separated parts, the record number and then its
            // catalog number: "M01,C01" splits into {"M01","C01"}, while "M01" or "a,b,c" fails
            // here.
            String[] splits = number.split(",");
            if (splits.length != 2) {
                throw new KDBizException(
                        ResManager.loadKDString("获取EPM数据模型异常。", "VDataFormulaServiceHelper_2", "fi-bcm-business"));
            }
            QFBuilder qfBuilder = new QFBuilder("number", "=", splits[0]);
            qfBuilder.add("catalog.number", "=", splits[1]);
            // The id and number read from the EPM data-manage form, not the caller's strings, go
            // into the service request.
            DynamicObject one = QueryServiceHelper
                    .queryOne(DataSourceTypeEnum.EPM_DATAMANAGE.getFormId(),"id,number", qfBuilder.toArray());
            if (one == null) {
                throw new KDBizException(
                        ResManager.loadKDString("获取EPM数据模型异常。", "VDataFormulaServiceHelper_2", "fi-bcm-business"));
            }
            Map<String, Object> map = new HashMap<>(16);
            Object id = one.get("id");
            Object newNum = one.get("number");
            map.put("id", id);
            map.put("number", newNum);
            // The type is prefixed, so type "Cube" is sent as "DataModel.Cube".
            map.put("type", "DataModel." + type);
            try {
                Object returnValue = DispatchServiceHelper
                        .invokeBizService("epm", "epdm", "DataModelService", "query", new Object[] {map});
                // This null-reply error is thrown inside the try, where the first catch rethrows
                // it with the same message.
                if (returnValue == null){
                    throw new KDBizException(
                            ResManager.loadKDString("获取EPM数据模型异常。", "VDataFormulaServiceHelper_2", "fi-bcm-business"));
                }
                return JSON.parseObject(JSON.toJSONString(returnValue), new TypeReference<EPMDataVo>() {
                }, new Feature[0]);
            } catch (KDBizException ex) {
                throw new KDBizException(ex.getMessage());
            } catch (Exception exc) {
                throw new KDBizException(
                        ResManager.loadKDString("获取EPM数据模型异常。", "VDataFormulaServiceHelper_2", "fi-bcm-business"));
            }
        });

    }
}
