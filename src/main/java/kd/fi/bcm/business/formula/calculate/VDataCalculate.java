/*
 * Evaluates V_DATA formulas one at a time. Each formula's parameters are parsed into a query
 * object, and any single $Cur member selection is replaced by a concrete member number. Data is
 * then fetched and written back as the formula's value. When some column is a floating row, the
 * fetch is widened to many rows and the result becomes a map from the JSON text of each row's
 * return-dimension values to that row's value; otherwise one value is returned. A failure is
 * stored on that formula and the loop moves on to the next one.
 */
package kd.fi.bcm.business.formula.calculate;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.NumberUtils;

public class VDataCalculate extends AbstractCalculate<VDataFormula> {
    /**
     * Member number that is swapped, before any data fetch, for a concrete number taken from the
     * page dimensions, a context variable or the formula's own map.
     */
    public static final String CUR = "$Cur";
    @Override
    protected void initFormula() {

    }

    @Override
    protected void execCalculate(List<VDataFormula> formulas) {
        // Labeled so the dimension loops below can drop the current formula and go straight to the
        // next one.
        nextFormula:
        for (VDataFormula formula : formulas) {
            // Parameters are read by position, so every formula needs at least five; the one at
            // index 3 is passed straight to the parser without a local name.
            String source = formula.getParamList().get(0).toString();
            String model = formula.getParamList().get(1).toString();
            String defaultValue = formula.getParamList().get(2).toString();
            String returnValue = formula.getParamList().get(4).toString();
            Object object = null;//结果值
            try {
                VDataFormulaVo formulaVo = VDataFormulaUtils.parseVDataParam(source, model, defaultValue, formula.getParamList().get(3).toString(), returnValue);
                // One floating column is enough to switch this formula to the multi-row path.
                boolean match = formulaVo.getColumnVos().stream().anyMatch(VDataRowVo::isFloat);
                if (match) {
                    //浮动行
                    Map<String,String> javaVariableMap=(Map<String, String>) _ctx.getProperty("v_data_variable_dims");
                    // Page dimension values are stored per template id; a missing property or
                    // template gives an empty map, so lookup falls through to the context
                    // variables.
                    Map<String, String> pageDims = _ctx.getProperty("v_data_page_dims") == null ? Collections.emptyMap() : ((Map<Long, Map<String, String>>) _ctx.getProperty("v_data_page_dims")).getOrDefault((Long) _ctx.getProperty("templateId"), Collections.emptyMap());
                    for (VDataRowVo columnVo : formulaVo.getColumnVos()) {
                        //维度行
                        if (columnVo instanceof VDataDimNodeVo && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList() != null && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().size() == 1) {
                            MultiF7Result multiF7Result = ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().get(0);
                            //Cur转换列
                            if (multiF7Result != null && multiF7Result.getScope() == 10 && CUR.equals(multiF7Result.getNumber())) {
                                String dimNum = columnVo.getDimNum();
                                if (pageDims.containsKey(dimNum)) {
                                    multiF7Result.setNumber(pageDims.get(dimNum));
                                } else if(javaVariableMap!=null&&javaVariableMap.containsKey(dimNum.toLowerCase())){
                                    multiF7Result.setNumber((String)_ctx.getProperty(dimNum.toLowerCase()));
                                } else {
                                    formula.setException(new KDBizException(String.format(ResManager.loadKDString("页面维中不存在维度“%s”，请检查公式设置。", "VDataCalculate_0", "fi-bcm-business", new Object[0]), columnVo.getDimNum())));
                                    // Skipping here leaves the formula holding only the exception,
                                    // because the fillBack at the end of the loop body is never
                                    // reached.
                                    continue nextFormula;
                                }
                            }
                        }
                    }
                    // Filled below by inverting the cube's short-number-to-number map, so it maps
                    // full numbers back to short numbers.
                    Map<String, String> shortMap = new HashMap<String, String>(16);
                    //公式编码转数据建模处理
                    Map<String, String> numberMap = MemberReader.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber());
                    numberMap.forEach((k, v) -> shortMap.put(v, k));
                    // Must be present in the context; if it is null the loop below throws, and the
                    // catch records the error on the formula.
                    Map<String, Set<String>> refParam = (Map<String, Set<String>>) _ctx.getProperty("is_calc_collect_ref_param");
                    Map<String, JSONArray> jsonArrayMap = new HashMap<>(16);
                    for (Map.Entry<String, Set<String>> entry : refParam.entrySet()) {
                        // Each referenced dimension is keyed by its short number when one is
                        // known, otherwise by the key as given, with its member set copied into a
                        // JSON array.
                        jsonArrayMap.put(shortMap.getOrDefault(entry.getKey(), entry.getKey()), new JSONArray(new ArrayList<>(entry.getValue())));
                    }
                    //浮动行编码转数据建模
                    Map<String, String> floatMap = new HashMap<>(16);
                    // Maps each floating column, keyed by the full number of its float mapping (or
                    // by its own number if that mapping is unknown), to the field name the fetched
                    // rows use for it.
                    formulaVo.getColumnVos().stream().filter(VDataRowVo::isFloat).forEach(vo -> {
                        //存数建模（报表模型）
                        if (formulaVo.getType() == VDataTypeEnum.CM || formulaVo.getType() == VDataTypeEnum.CM_ETX || formulaVo.getType() == VDataTypeEnum.RPT) {
                            // For these model types the field is the full number found in the
                            // referenced model's short-number map, falling back to the column's
                            // own number.
                            String modelNum = MemberReader.findModelNumberByShowNum(formulaVo.getModelNum());
                            Map<String, String> short2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
                            floatMap.put(numberMap.getOrDefault(vo.getFloatMapping(), vo.getNumber()), short2NumberMap.getOrDefault(vo.getNumber(), vo.getNumber()));
                        }else {
                            //数据建模
                            floatMap.put(numberMap.getOrDefault(vo.getFloatMapping(), vo.getNumber()), vo.getNumber());
                        }
                    });
                    VDataFormulaVo multiVo = VDataFormulaUtils.transferMultiRow(formulaVo, jsonArrayMap);
                    VDataFormulaUtils.hasPermission(multiVo);//权限校验
                    Object res = VDataFormulaUtils.getDataResult(multiVo.toFetchDataString());

                    // A non-list or empty result gives an empty map rather than null, so the
                    // formula is still filled back.
                    if (res instanceof List && (!((List<?>) res).isEmpty())) {
                        Map<String, Object> result = new HashMap<>();
                        List<String> returnDims = (List<String>) _ctx.getProperty("v_data_return_dims");
                        // For example, with return dims [A, B] mapped to fields fa and fb and a
                        // row {fa: x, fb: null, amt: "12.5"}, the key is the JSON text of [x, ""]
                        // and the value is BigDecimal 12.5; a later row with the same key
                        // overwrites it.
                        for (Map<String, Object> row : (List<Map<String, Object>>) res) {
                            List<String> returnFields = new ArrayList<>(row.keySet());
                            JSONArray array = new JSONArray();
                            for (String returnDim : returnDims) {
                                final String field = floatMap.getOrDefault(returnDim, returnDim);
                                array.add(row.get(field) == null ? "" : row.get(field));
                                // Removing every return field leaves only the value columns; the
                                // first of those in the row's key order becomes the row's value.
                                returnFields.remove(field);
                            }
                            // A row made up only of return fields adds nothing to the result.
                            if (!returnFields.isEmpty()) {
                                Object value = row.get(returnFields.get(0));
                                if (value instanceof String && NumberUtils.isNumber((String) value)) {
                                    value = new BigDecimal((String) value);//返回数值
                                }
                                result.put(JSONArray.toJSONString(array), value);
                            }
                        }
                        object = result;
                    } else {
                        object = Collections.emptyMap();//空
                    }

                } else {
                    // The single-value path resolves $Cur only from the formula's own map, keyed
                    // by the lower-cased dimension number; a null or missing map entry fails the
                    // formula.
                    for (VDataRowVo columnVo : formulaVo.getColumnVos()) {
                        //维度行
                        if (columnVo instanceof VDataDimNodeVo && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList() != null && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().size() == 1) {
                            MultiF7Result multiF7Result = ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().get(0);
                            //Cur转换列
                            if (multiF7Result != null && multiF7Result.getScope() == 10 && CUR.equals(multiF7Result.getNumber())) {
                                String dimNum = columnVo.getDimNum();
                                if (formula.getDimNumMap() == null || !formula.getDimNumMap().containsKey(dimNum.toLowerCase())) {
                                    formula.setException(new KDBizException(String.format(ResManager.loadKDString("页面维中不存在维度“%s”，请检查公式设置。", "VDataCalculate_0", "fi-bcm-business", new Object[0]), columnVo.getDimNum())));
                                    continue nextFormula;
                                }
                                multiF7Result.setNumber(formula.getDimNumMap().get(dimNum.toLowerCase()));
                            }
                        }
                    }
                    Object value = VDataFormulaUtils.getDataResult(formulaVo.toFetchDataString());
                    // Numeric strings become BigDecimal; anything else, null included, is kept as
                    // fetched.
                    if (value instanceof String && NumberUtils.isNumber((String) value)) {
                        value = new BigDecimal((String) value);
                    }
                    object = value;
                }
            } catch (Exception e) {
                // object is still null at this point, so a failed formula gets no value filled
                // back.
                formula.setException(e);
                log.error(String.format("VDData formulat: %s, error: %s", formula, Arrays.toString(e.getStackTrace())));
            }
            // A null fetch result also leaves the formula's value untouched.
            if (object != null) {
                formula.fillBack(object);
            }
        }

    }
}
