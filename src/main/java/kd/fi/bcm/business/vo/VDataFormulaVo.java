/*
 * Holds the settings of one V_DATA or VS_DATA fetch formula and renders them as text in two forms.
 * toExcelFormula writes a complete function call for a cell, while toFetchDataString writes only
 * the quoted, comma-separated argument list for the fetch engine. Both call getConditionStr, which
 * turns each column vo into a field.condition term by its subclass. The fetch form can query
 * stored data to resolve an EPM model id or to add extension fields to the return list, so its
 * output depends on the database and it can throw.
 */
package kd.fi.bcm.business.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.enums.DataSourceTypeEnum;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class VDataFormulaVo {
    /**
     * 是否单次取数公式
     */
    private boolean isSingleFormula;

    /**
     * 源类型
     */
    private VDataTypeEnum type;

    /**
     * 源编码
     */
    private String modelNum;

    /**
     * 扩展字段模型编码
     */
    private String extNum;

    /**
     * 默认条件
     */
    private String defaultCon;

    /**
     * 取数维度
     */
    private List<VDataRowVo> columnVos;

    /**
     * 返回字段
     */
    private List<String> returnFields;

    /**
     * 文本取数字段
     */
    private List<String> txtFields;

    /**
     * 是否聚合处理
     */
    private boolean isAgg;

    public static final String V_DATA = "V_DATA";
    public static final String VS_DATA = "VS_DATA";
    public static final String LEFT_BRACKET = "{";
    public static final String RIGHT_BRACKET = "}";
    public static final String MIN_LEFT_BRACKET = "(";
    public static final String MIN_RIGHT_BRACKET = ")";

    public static final String C_LEFT_BRACKET = "[";
    public static final String C_RIGHT_BRACKET = "]";
    public static final String NO_CONDITION = "*";

    public static final String MUTI = "_MUTI";


    /**
     * The lists are stored as given, without copying, so later changes by the caller show up in
     * the generated strings.
     */
    public VDataFormulaVo(boolean isSingleFormula, VDataTypeEnum type, String modelNum, String extNum, String defaultCon,
                          List<VDataRowVo> columnVos, List<String> returnFields, List<String> txtFields, boolean isAgg) {
        this.isSingleFormula = isSingleFormula;
        this.type = type;
        this.modelNum = modelNum;
        this.extNum = extNum;
        this.defaultCon = defaultCon;
        this.columnVos = columnVos;
        this.returnFields = returnFields;
        this.txtFields = txtFields;
        this.isAgg = isAgg;
    }

    public boolean isSingleFormula() {
        return isSingleFormula;
    }

    public void setSingleFormula(boolean singleFormula) {
        isSingleFormula = singleFormula;
    }

    public VDataTypeEnum getType() {
        return type;
    }

    public void setType(VDataTypeEnum type) {
        this.type = type;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }


    public String getExtNum() {
        return extNum;
    }

    public void setExtNum(String extNum) {
        this.extNum = extNum;
    }

    public String getDefaultCon() {
        return defaultCon;
    }

    public void setDefaultCon(String defaultCon) {
        this.defaultCon = defaultCon;
    }

    public List<VDataRowVo> getColumnVos() {
        return columnVos;
    }

    public void setColumnVos(List<VDataRowVo> columnVos) {
        this.columnVos = columnVos;
    }

    public List<String> getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(List<String> returnFields) {
        this.returnFields = returnFields;
    }

    public List<String> getTxtFields() {
        return txtFields;
    }

    public void setTxtFields(List<String> txtFields) {
        this.txtFields = txtFields;
    }

    public boolean isAgg() {
        return isAgg;
    }

    public void setAgg(boolean agg) {
        isAgg = agg;
    }

    /**
     * Single fetch with type code T, modelNum M1, blank extNum, defaultCon D, one column giving
     * a.* and returnFields [f1] yields V_DATA("T","M1","D","a.*","f1"); a multi fetch drops the
     * default condition and ends with text fields and the isAgg flag, e.g.
     * VS_DATA("T","M1","a.*","f1","t1","false").
     */
    public String toExcelFormula() {
        StringBuilder formula = new StringBuilder();

        // 源编码拼接扩展模型编码
        String sourceModel = "";
        // The extension model code shares the same quoted argument as the model code, separated by
        // a comma.
        if (StringUtils.isBlank(extNum)) {
            sourceModel = modelNum;
        } else {
            sourceModel = modelNum + "," + extNum;
        }
        String funcName = isSingleFormula ? V_DATA : VS_DATA;
        formula.append(funcName).append(MIN_LEFT_BRACKET);
        formula.append("\"").append(type.getType()).append("\",\"").append(sourceModel);

        if (isSingleFormula) {
            formula.append("\",\"").append(defaultCon);
        }
        // Excel mode doubles embedded quotes and skips dealSourceSuffix; fetch mode
        // backslash-escapes quotes and runs braced conditions through it.
        String condition = getConditionStr(true);
        formula.append("\",\"").append(condition)
                .append("\",\"").append(CollectionUtil.isEmpty(returnFields) ? "" : String.join(",", returnFields)).append("\"");
        if (!isSingleFormula) {
            // Unlike the fetch string, text fields and the aggregation flag are written for every
            // multi fetch, whatever isAgg is.
            formula.append(",\"").append(CollectionUtil.isEmpty(txtFields) ? "" : String.join(",", txtFields))
                    .append("\",\"").append(isAgg).append("\"");
        }
        formula.append(MIN_RIGHT_BRACKET);
        return formula.toString();
    }

    /**
     * 转换为取数公式参数
     * 根据V_DATA或VS_DATA去支持，拼接参数
     */
    public String toFetchDataString() {
        // No function name or parentheses: a single CM fetch gives "T","M1","D","cond","f1", and a
        // multi fetch starts with "T_MUTI".
        StringBuilder formula = new StringBuilder();

        String app = isSingleFormula ? type.getType() : type.getType() + MUTI;

        formula.append("\"").append(app);
        // EPM formulas carry no model code; the model is passed by id further on.
        if (VDataTypeEnum.EPM == type) {
            formula.append("\"");
        } else {
            formula.append("\",\"").append(modelNum).append("\"");
        }
        // CM_ETX, EB and ISC pass extNum as written; for EPM it must split into exactly two parts,
        // a model number and a catalog number, which are resolved to the stored model id.
        if (VDataTypeEnum.CM_ETX == type || VDataTypeEnum.EB == type || VDataTypeEnum.ISC == type) {
            formula.append(",\"").append(extNum).append("\"");
        } else if (VDataTypeEnum.EPM == type && extNum.split(",").length == 2) {
            String[] splits = extNum.split(",");
            QFBuilder qfBuilder = new QFBuilder("number", "=", splits[0]);
            qfBuilder.add("catalog.number", "=", splits[1]);
            DynamicObject one = QueryServiceHelper.queryOne(DataSourceTypeEnum.EPM_DATAMANAGE.getFormId(), "id,number", qfBuilder.toArray());
            // A missing EPM model stops generation with a business exception instead of writing an
            // empty id.
            if (one == null) {
                throw new KDBizException(ResManager.loadKDString("获取EPM数据模型异常。", "VDataFormulaServiceHelper_2", "fi-bcm-business"));
            }
            formula.append(",\"").append(one.getString("id")).append("\"");
        }

        // 单次取数拼接默认条件
        if ((VDataTypeEnum.CM == type || VDataTypeEnum.RPT == type || VDataTypeEnum.CM_ETX == type || VDataTypeEnum.EB == type)
                && isSingleFormula) {
            formula.append(",\"").append(defaultCon).append("\"");
        }

        String condition = getConditionStr(false);

        //返回字段不在取数维度中时补*条件
        if (VDataTypeEnum.ISC == type && isSingleFormula) {
            // Needs at least one return field and checks only the first; e.g. condition Org.* with
            // return field Amount not among the columns becomes Org.*,[Amount].*.
            boolean isExist = columnVos.stream().map(VDataRowVo::getNumber).anyMatch(e -> e.equals(returnFields.get(0)));
            if (!isExist) {
                condition = condition + "," + C_LEFT_BRACKET + returnFields.get(0) + C_RIGHT_BRACKET + '.' + NO_CONDITION;
            }
        }

        formula.append(",\"").append(condition).append("\"");

        // Works on a copy so added extension fields never change this object's returnFields
        // between calls.
        List<String> newReturnFields = new ArrayList<>(returnFields);
        //扩展表单多字段公式，如果有附加字段被选中作为维度，则返回值里需要自动加上该字段
        if (!isSingleFormula && VDataTypeEnum.CM_ETX == type) {
            String selectFields = "id";
            // The extension model is matched by its number and the model id found from the
            // displayed modelNum; only the first row is used, and no match leaves the return list
            // unchanged.
            QFBuilder qfBuilder = new QFBuilder("number", "=", extNum)
                    .add("model", "=", MemberReader.findModelIdByShowNum(modelNum));
            //根据扩展字段查询扩展表单模型
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", selectFields, qfBuilder.toArray());
            ExtendsModel extendsModel = query.isEmpty() ? null : new ExtendsModel(query.get(0).getLong("id"));
            if (extendsModel != null) {
                Set<String> extFields = extendsModel.getExtFieldEntry().stream()
                        .map(ext -> ext.getExtField().getNumber()).collect(Collectors.toSet());
                // A column is added when its number is an extension field of that model and not in
                // returnFields; e.g. returnFields [amt] with columns [org, ext1], ext1 being an
                // extension field, gives amt,ext1.
                columnVos.forEach(vo -> {
                    if (extFields.contains(vo.getNumber()) && !returnFields.contains(vo.getNumber())) {
                        newReturnFields.add(vo.getNumber());
                    }
                });
            }
        }


        formula.append(",\"").append(CollectionUtil.isEmpty(newReturnFields) ? "" : String.join(",", newReturnFields)).append("\"");
        // Text fields are written only for aggregated multi fetches; other fetches end after the
        // return fields.
        if (!isSingleFormula && isAgg) {
            formula.append(",\"").append(CollectionUtil.isEmpty(txtFields) ? "" : String.join(",", txtFields)).append("\"");
        }


        return formula.toString();
    }

    private String getConditionStr(boolean isExcel) {
        //组装条件
        return columnVos.stream().map(e -> {
            StringBuilder colStr = new StringBuilder();
            String number = e.getNumber();
            // Dimension nodes and voucher columns use the bare number, properties become
            // [number.property], EB columns with a property become [dimNum.property], and other
            // numbers are bracketed only if they already contain a dot, so a.b becomes [a.b].
            if (e instanceof VDataDimNodeVo) {
                colStr.append(number).append(".");
            } else if (e instanceof VDataPropertyVo) {
                colStr.append(C_LEFT_BRACKET).append(number).append(".").append(((VDataPropertyVo) e).getProperty()).append(C_RIGHT_BRACKET).append(".");
            } else if (e instanceof VDataEBVo) {
                if (((VDataEBVo) e).getProperty() == null) {
                    colStr.append(number).append(".");
                } else {
                    colStr.append(C_LEFT_BRACKET).append(e.getDimNum()).append(".").append(((VDataEBVo) e).getProperty())
                            .append(C_RIGHT_BRACKET).append(".");
                }
            } else if (e instanceof VDataVoucherVo) {
                colStr.append(number).append(".");
            } else {
                if (number.contains(".")) {
                    colStr.append(C_LEFT_BRACKET).append(number).append(C_RIGHT_BRACKET).append(".");
                } else {
                    colStr.append(number).append(".");
                }
            }
            //浮动维度取映射
            if (e.isFloat) {
                // The condition is ignored here, e.g. Org.@M1.
                colStr.append("@").append(e.getFloatMapping());
            } else {
                if (StringUtils.isBlank(e.getCondition())) {
                    colStr.append(NO_CONDITION);
                } else {
                    boolean needBracket = true;
                    String con = e.getCondition();
                    // In Excel a"b becomes a""b; in the fetch string it becomes a\"b.
                    if (con.contains("\"")) {
                        if (isExcel) {
                            con = con.replace("\"", "\"\"");
                        } else {
                            con = con.replace("\"", "\\\"");
                        }
                    }
                    if (e instanceof VDataDimNodeVo) {
                        MultiF7Results f7Results = ((VDataDimNodeVo) e).getMultiF7Results();
                        // With selections and a non-empty showText, the typed condition is
                        // replaced: a scope-10 entry adds its number, any other adds
                        // number.RangeEnum code. One scope-10 entry is unbraced, e.g. Entity.E01,
                        // while E01 (scope 10) plus E02 give Entity.{E01,E02.<range code>}.
                        if (f7Results != null) {
                            if (f7Results.getList() != null && f7Results.getList().size() == 1) {
                                if (f7Results.getList().get(0).getScope() == 10) {
                                    //单选且是层级选择
                                    needBracket = false;
                                }
                            }
                            StringJoiner f7s = new StringJoiner(",");
                            if (!StringUtils.isEmpty(f7Results.getShowText())) {
                                for (MultiF7Result multiF7Result : f7Results.getList()) {
                                    if (multiF7Result.getScope() == 10) {
                                        f7s.add(multiF7Result.getNumber());
                                    } else {
                                        f7s.add(multiF7Result.getNumber() + "." + RangeEnum.getRangeByVal(multiF7Result.getScope()).getNumber());
                                    }
                                }
                                con = f7s.toString();
                            }
                        }
                    } else if (e instanceof VDataEBVo) {
                        // E.g. condition P01 with no property is written unbraced as number.P01.
                        if (StringUtils.isEmpty(((VDataEBVo) e).getProperty())
                                && !e.getCondition().contains(",") && !e.getCondition().contains(".")) {
                            //单选
                            needBracket = false;
                        }
                    }
                    // Braces are added before dealSourceSuffix and the outer two characters
                    // stripped after it, so they are appended only once below.
                    if (!isExcel && needBracket) {
                        con = VDataFormulaUtils.dealSourceSuffix(LEFT_BRACKET + con + RIGHT_BRACKET);
                        con = con.substring(1, con.length() - 1);
                    }
                    if (needBracket) {
                        colStr.append(LEFT_BRACKET);
                    }
                    colStr.append(con);
                    if (needBracket) {
                        colStr.append(RIGHT_BRACKET);
                    }
                }
            }
            return colStr.toString();
        }).collect(Collectors.joining(","));
    }
}
