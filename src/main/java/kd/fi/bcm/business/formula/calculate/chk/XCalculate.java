/*
 * Computes the X check formula as a column sum over an extension data model. For each formula the
 * first parameter is deserialized into a formula model. Dimension members are then gathered from
 * the page context, from process-prefixed string parameters and from members fixed in the model,
 * with currency derived from the process and audit trial defaulting to ATTotal. The model is
 * written back into the first parameter. Its model, field and scope conditions, together with the
 * resolved members, are passed to getColSum, and the sum is filled back; errors are logged and
 * stored on the formula.
 */
package kd.fi.bcm.business.formula.calculate.chk;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.chk.XFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections.CollectionUtils;

public class XCalculate extends AbstractCalculate<XFormula> {

    @Override
    protected void initFormula() {

    }

    @Override
    protected void execCalculate(List<XFormula> f) {
        f.forEach(formula -> {
            Map<String, Object> params = putDefaultParams();
            ParamList paramList = formula.getParamList();
            // The first parameter holds the model as a serialized string; every later step reads
            // its conditions and fixed dimensions.
            CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(paramList.get(0).toString());
            String script = (String) xdmFormulaBuilder.getCondition("extendsFormula");
            if (paramList.size() > 1) {
                for (ParamItem paramItem : paramList) {
                    if (paramItem.getParam() instanceof StringExpr) {
                        String value = ((StringExpr) paramItem.getParam()).getValue();
                        // The limit of 2 splits only at the first dot, so "AB.C.D" gives ["AB",
                        // "C.D"] and the member number keeps any later dots.
                        String[] split = value.split("\\.", 2);
                        if (DimTypesEnum.PROCESS.getShortNumber().equals(split[0])) {
                            String processNumber = split[split.length - 1];
                            // A process given in the parameters replaces the one from the context;
                            // the member must exist in the cube, because its id is read directly.
                            params.put(DimTypesEnum.PROCESS.getNumber(), Pair.onePair(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), DimTypesEnum.PROCESS.getNumber(), processNumber).getId(), processNumber));
                        }
                    }
                }
            }
            // Currency is derived only when the context gave none and a process pair was resolved;
            // the instanceof test also rules out a null process.
            if (params.get(DimTypesEnum.CURRENCY.getNumber()) == null && params.get(DimTypesEnum.PROCESS.getNumber()) != null && params.get(DimTypesEnum.PROCESS.getNumber()) instanceof Pair) {
                String currency = ChkCheckServiceHelper.getCurrency(_ctx, (String) ((Pair) params.get(DimTypesEnum.PROCESS.getNumber())).p2,null);
                params.put(DimTypesEnum.CURRENCY.getNumber(), Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), currency).getId(), currency));
            }
            // Audit trial falls back to the ATTotal member when the context left it absent or
            // null.
            if (params.get(DimTypesEnum.AUDITTRIAL.getNumber()) == null) {
                params.put(DimTypesEnum.AUDITTRIAL.getNumber(), Pair.onePair(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),"ATTotal").getId(), "ATTotal"));
            }

            // Only dimensions already in params can be overridden by the model; replacing the
            // value of an existing key does not change the map's structure, so the iteration stays
            // valid.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (StringUtils.isNotEmpty(xdmFormulaBuilder.getDim(entry.getKey()))) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(_ctx.getCubeNumber(), entry.getKey(), xdmFormulaBuilder.getDim(entry.getKey()));
                    params.put(entry.getKey(), Pair.onePair(node.getId(), node.getNumber()));
                }
            }
            xdmFormulaBuilder.addCondition("extendsFormula",script);
            // The model, with extendsFormula set back to the script read at the start, is
            // serialized into the first parameter again.
            paramList.get(0).fixParam(ObjectSerialUtil.toByteSerialized(xdmFormulaBuilder));
            try {
                //执行XCalculate
                String cube = _ctx.getCubeNumber();
                String dataModel = (String) xdmFormulaBuilder.getCondition("extendsmodel");
                String fieldNumber = (String) xdmFormulaBuilder.getCondition("extendsfield");
                List<Tuple<String, String, String>> extendsMdFieldsValue = (List<Tuple<String, String, String>>) xdmFormulaBuilder.getCondition("extendsmdfieldvalue");

                Map<String, String> dimScope=new HashMap<>();
                if (CollectionUtils.isNotEmpty(extendsMdFieldsValue)) {
                    Map<String, Tuple<String, String, String>> dimensionsInfo = QueryDimensionServiceHelper.getDimensionsInfo(MemberReader.findModelIdByNum(cube));
                    for (Tuple<String, String, String> tuple : extendsMdFieldsValue) {
                        // Drops the first twelve characters of the field key to get the dimension
                        // number; a shorter key throws, and the catch records that on the formula.
                        String lowerDimNumber = tuple.p1.substring(12);
                        if (tuple.p3 == null){
                            continue;
                        }
                        // Matched without regard to case, but the scope is keyed by the
                        // dimension's own spelling; entries with no matching dimension or with a
                        // null value are skipped.
                        Optional<Tuple<String, String, String>> optional = dimensionsInfo.values().stream().filter(dim -> dim.p1.equalsIgnoreCase(lowerDimNumber)).findFirst();
                        optional.ifPresent(dimInfo -> dimScope.put(dimInfo.p1, tuple.p3));
                    }
                }
                List<String> extScope = (List<String>) xdmFormulaBuilder.getCondition("entryconditions");
                Map<String, Pair<Long,String>> methodParams =new HashMap<>();
                // Only resolved pairs are passed on, so context dimensions left null are not sent
                // to the sum.
                params.forEach((key,val)->{
                    if (val instanceof Pair){
                        methodParams.put(key, (Pair<Long,String>)val);
                    }
                });
                BigDecimal result = ScriptBuiltinExtHelper.getColSum(cube, dataModel, fieldNumber, methodParams, dimScope, extScope);
                // Any zero, such as 0.00, is normalized to BigDecimal.ZERO, so the scale it
                // carried is dropped.
                if (BigDecimal.ZERO.compareTo(result) == 0){
                    result = BigDecimal.ZERO;
                }
                formula.fillBack(result);
            } catch (Exception e) {
                log.error(String.format("excuteScript error![%s]", script), e);
                formula.setException(e);
            }
        });
    }

    private String formatDim(String dim, String dimNumber) {
        return String.format("%s['%s']", dim, dimNumber);
    }

    /**
     * For each context dimension, the entity uses the real org id with the context org number.
     * Every other dimension reads the context property named by its lower-cased number,
     * lower-cased with the English locale. A missing value is stored as null; otherwise the
     * dimension gets a pair of the member id and the member number.
     */
    private Map<String, Object> putDefaultParams() {
        Map<String, Object> params = new HashMap<>(16);
        for (DimTypesEnum contextDimension : ParamConstant.CONTEXT_DIMENSIONS_ENUM) {
            String number = contextDimension.getNumber();
            if (contextDimension == DimTypesEnum.ENTITY) {
                String contextValue = _ctx.getOrg();
                params.put(contextDimension.getNumber(), Pair.onePair(ChkCheckServiceHelper.getRealOrgId(_ctx), contextValue));
            } else {
                String contextValue = (String) _ctx.getProperty(number.toLowerCase(Locale.ENGLISH));
                if (contextValue == null)
                    params.put(contextDimension.getNumber(), null);
                else
                    params.put(contextDimension.getNumber(), Pair.onePair(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), contextDimension.getNumber(), contextValue).getId(), contextValue));
            }
        }
        return params;
    }
}
