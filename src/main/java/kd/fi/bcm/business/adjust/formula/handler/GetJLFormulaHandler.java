/*
 * Fills in defaults for the GETJLENTRY formula's parameters before calculation. The positions come
 * from GetJLEntryCalculate.indexMap, and a blank or "$Cur" value is replaced by a value from the
 * current entry. The dimension-member parameter is expanded so that it names a member for every
 * scheme dimension, and is then joined back into one comma-separated string.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @desc GETJLENTRY 公式参数处理
 */
public class GetJLFormulaHandler extends AbstractFormulaHandler {

    // 处理所有参数默认值(需要补全所有取数相关维度)
    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
        ParamList params = f.getParamList();
        // Nothing is filled when the formula has fewer parameters than indexMap names, so the
        // indexed get calls below stay within the list.
        if (GetJLEntryCalculate.indexMap.size() > params.size())
            return;
        String val = null;
        ParamItem item = null;
        for (Map.Entry<String, Integer> entry : GetJLEntryCalculate.indexMap.entrySet()) {
            item = params.get(entry.getValue());
            if (item == null)
                continue;
            val = handelParam(item.getParam());
            switch (entry.getKey()) {
            case "merge":
                if (StringUtils.isEmpty(val)) {
                    // A blank merge parameter becomes the number of the line's unit org node.
                    // "$Cur" (ignoring case) becomes the current entry's Entity member.
                    params.set(entry.getValue(), new ParamItem(line.getUnitOrgTreeNode().getNumber()));
                } else if ("$Cur".equalsIgnoreCase(val)) {
                    params.set(entry.getValue(),
                            new ParamItem(AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, "Entity")));
                }
                break;
            case "mergescope":
                if (StringUtils.isEmpty(val)) {
                    // A blank merge scope defaults to the number of RangeEnum.VALUE_10.
                    params.set(entry.getValue(), new ParamItem(RangeEnum.VALUE_10.getNumber()));
                }
                break;
            case "dimensionMem":
                Map<String, String[]> paramItemMap = new LinkedHashMap<>(16);
                // Each comma-separated item is split into dimension and member and keyed by its
                // first part, so a repeated dimension keeps only its last item.
                for (String paramItemStr : StringUtils.isEmpty(val) ? new String[0] : val.split(",")) {
                    String[] paramItem = GetJLEntryFormula.splitDimAndMemb(handelParam(paramItemStr));
                    paramItemMap.put(paramItem[0], paramItem);
                }
                SchemeContext _sctx = AdjustFormulaParseHelper.getSctx(_ctx.getModelId());
                String dimMemStr = null;
                for (Dimension dim : _sctx.getDimensions()) {
                    String[] paramItem = paramItemMap.get(dim.getShortnum());
                    // A scheme dimension the user omitted is appended with the current entry's
                    // member. Members containing a dot are bracketed so the later join on "."
                    // stays parseable.
                    if (paramItem == null) {
                        // 增加当前维度成员参数
                        dimMemStr = AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dim.getNumber());
                        paramItemMap.put(dim.getShortnum(), new String[] { dim.getShortnum(),
                                dimMemStr.contains(".") ? "[" + dimMemStr + "]" : dimMemStr });
                    } else {
                        // 替换当前维度成员参数$Cur
                        for (int i = 0; i < paramItem.length; i++) {
                            dimMemStr = handelParam(paramItem[i]);
                            // A "$Cur" element is resolved against the dimension named by the
                            // element before it. For example, "A.$Cur" asks for the current
                            // entry's member of dimension A.
                            if (i != 0 && "$Cur".equalsIgnoreCase(dimMemStr)) {
                                Dimension dimension = _sctx.getDimensionByShortNum(handelParam(paramItem[i - 1]));
                                if (dimension != null) {
                                    dimMemStr = AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dimension.getNumber());
                                }
                            }
                            if (dimMemStr != null) {
                                // Every element, including the dimension part, is rewritten after
                                // handelParam, and it is bracketed when it contains a dot.
                                paramItem[i] = dimMemStr.contains(".") ? "[" + dimMemStr + "]" : dimMemStr;
                            }
                        }
                    }
                }

                // The items are joined as "dim.member" and separated by commas, in the user's
                // order followed by the appended dimensions.
                StringJoiner sj = new StringJoiner(",");
                paramItemMap.values().forEach(paramItemVal -> {
                    sj.add(String.join(".", paramItemVal));
                });
                params.set(entry.getValue(), new ParamItem(sj.toString()));
                break;
            case "computetype":
                if (StringUtils.isEmpty(val)) {
                    // A blank compute type defaults to "-".
                    params.set(entry.getValue(), new ParamItem("-"));
                }
                break;
            }
        }
    }

    @Override
    public String getName() {
        return "GETJLENTRY";
    }
}
