/*
 * Converts data-fetch formulas between three forms: the single-row and multi-row formula editing
 * forms, formula text, and VDataFormulaVo objects made of one row VO per condition field. From a
 * form, parseFormulaFromView reads the source type, model fields and entry grid rows, and
 * getVDataRowVos turns each row into a row VO. From text, parseFormula parses with ExpressParser.
 * It then splits the condition string with resolveFilterChunks, splits each key with
 * getPropertyPrefix, checks it against getColumnMap, and builds row VOs through buildDim,
 * getPropertyVo and getDatasetFilterVos. Other helpers evaluate preview formulas through the
 * remote FormulaMsService, read float scopes from a template, load dataset metadata properties and
 * check model permissions. The page cache keys "metricField" and MULTI_F7 plus a row value must be
 * filled before the form-reading methods run.
 */
package kd.fi.bcm.business.formula.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.VDataFormulaServiceHelper;
import kd.fi.bcm.business.formula.calculate.VDataFormula;
import kd.fi.bcm.business.formula.calculate.VSDataFormula;
import kd.fi.bcm.business.formula.enums.DataSourceTypeEnum;
import kd.fi.bcm.business.formula.enums.EPMDataTypeEnum;
import kd.fi.bcm.business.formula.enums.MetaDataTypeEnum;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.integration.model.IntegrateProperty;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.vo.ColumnInfoVo;
import kd.fi.bcm.business.vo.EPMDataDetailVo;
import kd.fi.bcm.business.vo.EPMDataVo;
import kd.fi.bcm.business.vo.EbDimVo;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataEBVo;
import kd.fi.bcm.business.vo.VDataFilterVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataIntegrateVo;
import kd.fi.bcm.business.vo.VDataPropertyVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.business.vo.VDataVoucherVo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 取数公式工具类
 *
 */
@SuppressWarnings("unchecked")
public class VDataFormulaUtils {

    /**
     * 单行公式  表单名
     */
    public static final String FORM_BCM_SINGLEFORMULA = "bcm_singleformula";
    /**
     * 多行公式  表单名
     */
    public static final String FORM_BCM_MULFORMULA = "bcm_multiformula";
    /**
     * 公式选择  表单名
     */
    public static final String FORM_BCM_FORMULASELECT = "bcm_formulaselect";
    /**
     * 公式预览  表单名
     */
    public static final String FORM_BCM_FORMULAPREVIEW = "bcm_formulapreview";
    public static final String SHOW_DIMS = "SHOW_DIMS";
    public static final String SHOW_DIM_NUM_MAP = "SHOW_DIM_NUM_MAP";
    /**
     * Member number that getFloatDimensionScope keeps as it is, instead of expanding it through a
     * member range like other scope members.
     */
    public static final String FORMULA_CUR = "$Cur";
    public static final String FLOAT_INFO = "FLOAT_INFO";

    /**
     * 数据来源key
     */
    public static final String SOURCE = "source";

    /**
     * 扩展模型标记
     */
    public static final String ISEXT = "isext";
    public static final String NUMBER = "number";

    /**
     * Field read from the selected model object to get its displayed number, which is turned into
     * the internal model number with MemberReader.findModelNumberByShowNum before dimension
     * lookups.
     */
    public static final String SHOW_NUMBER = "shownumber";

    public static final String ID = "id";

    // 数据集元数据类型标识
    public static final String ISC_TYPE = "metadatatype";
    /**
     * The only return field for CM, RPT and EB sources, whose formulas always return the amount.
     */
    public static final String F_MONEY = "FMoney";
    public static final String RETURN_VALUE = "returnvalue";
    /**
     * Key of the entry grid whose rows hold the condition fields. Each row's ENTRYENTITY_VALUE is
     * read through the grid control, not the model.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRYENTITY_TYPE = "type";
    public static final String DIM = "dim";
    public static final String NAME = "name";
    public static final String INTEGRATE = "integrate";
    public static final String PROPERTY = "property";
    /**
     * Suffix of an entry value that marks an extension-model field. In multi-row extension
     * formulas, only displayed rows ending with it become return fields.
     */
    public static final String EXT = "ext";


    /**
     * Page cache key prefix. The full key is this prefix plus the entry row's fieldvalue, and the
     * cached JSON is the list of chosen members that transCacheToObj reads.
     */
    public static final String MULTI_F7 = "MultiF7_";

    /**
     * Dimension number that getVDataRowVos maps to the short number SE. getColumnMap also
     * registers it, together with SE, as an alias of the Entity column for extension models.
     */
    public static final String SOURCEENTITY = "SourceEntity";

    public static final String SE = "SE";

    /**
     * Key of the integer range scope in each cached member map read by transCacheToObj.
     */
    public static final String SCOPE = "scope";

    public static final String LEFT_BRACKET = "{";
    public static final String RIGHT_BRACKET = "}";
    public static final String MIN_LEFT_BRACKET = "(";
    public static final String MIN_RIGHT_BRACKET = ")";
    public static final String C_LEFT_BRACKET = "[";
    public static final String C_RIGHT_BRACKET = "]";

    /**
     * Entry column keys. ENTRYENTITY_VALUE holds text such as "Entity|dim": the part before the
     * first pipe is the dimension or field number, and the suffix (dim, name, number, property,
     * ext) picks the row VO type.
     */
    public static final String ENTRYENTITY_DIM = "dim";
    public static final String ENTRYENTITY_CONDITION = "condition";

    protected static final String ENTRYENTITY_ISFLOAT = "isfloat";

    protected static final String ENTRYENTITY_MAPPING = "mapping";

    /**
     * Entry value column, split at the first pipe wherever it is read.
     */
    public static final String ENTRYENTITY_VALUE = "fieldvalue";

    public static final String V_DATA = "V_DATA";
    public static final String PREVIEW_FORMULA = "PREVIEW_FORMULA";
    /**
     * Name of the remote service that getDataResult and getDataResultWithTip call to evaluate a
     * preview formula.
     */
    public static final String FormulaMsService = "FormulaMsService";

    /**
     * Radio group key. The value "1" gives the default condition None, any other value gives Root,
     * and a form without this control also gets Root.
     */
    public static final String DEF_CONDITION = "radiogroupfield";

    public static final String ROOT = "Root";

    public static final String NONE = "None";
    public static final String ISAPPEAR = "isappear";

    /**
     * Characters that the decoders drop or treat as syntax unless a backslash comes before them.
     */
    public static final List<String> SYSTEM_KEYS = Arrays.asList("{", "}", "[", "]", ".", ",", "\"", "*");
    /**
     * Comparison operators. Scanners test single characters against this list; a two-character
     * operator is only accepted when the pair itself is in the list, which checkNextOperateKey
     * enforces.
     */
    public static final List<String> OPERATOR_KEYS = Arrays.asList("<", ">", "=", "<>", ">=", "<=", "%");
    /**
     * 转换映射
     */
    private static final Map<String, String> signs = new HashMap<String, String>() {{
        // Maps formula operators to filter operators: "<>" becomes "!=", "%" becomes "like", and
        // both "in" and the empty string (no operator typed) become "in". For example "{>=100}"
        // yields ">=" and "{A,B}" yields "in" for each value.
        put("=", "=");
        put(">", ">");
        put("<", "<");
        put(">=", ">=");
        put("<=", "<=");
        put("<>", "!=");
        put("%", "like");
        put("", "in");
        put("in", "in");

    }};


    /**
     * 日志组件
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(VDataFormulaUtils.class);

    /**
     * Keys of the property entry rows in the isc_metadata_schema entity, read by
     * getMetadataProperty.
     */
    public static final String SHORTNUMBER = "shortnumber";
    public static final String PROP_ENTRYENTITY = "prop_entryentity";
    public static final String PROP_NAME = "prop_name";
    public static final String PROP_LABEL = "prop_label";
    public static final String DATA_TYPE = "data_type";
    public static final String DATA_SCHEMA = "data_schema";

    /**
     * Finds the template cell's dynamic area and collects, per floated dimension, the member
     * numbers in its scope. The result is keyed by dimension short number. It is empty when the
     * template is null, has no data, or no base point covers the cell.
     */
    public static Map<String, Set<String>> getFloatDimensionScope(TemplateModel templateModel, int row, int col) {
        Map<String, Set<String>> result = new HashMap<>();
        if (templateModel == null) {
            return result;
        }
        // Inverts the short-number-to-number map so the result can be keyed by short number;
        // dimensions without a short number keep their full number.
        Map<String,String> map = new HashMap<>(16);
        Map<String, String> numberMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(templateModel.getModelId()));
        numberMap.forEach((k,v) -> map.put(v,k));
        if (templateModel == null || StringUtils.isEmpty(templateModel.getData())) {
            return result;
        } else {
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getData());
            BasePointInfo info = null;
            for (PositionInfo positionInfo : spreadManager.getAreaManager().getPostionInfoSet()) {
                String spreadArea = positionInfo.getAreaRange();
                // A single cell is written as the range "pos:pos" so SpreadAreaUtil.isInArea can
                // compare it against the area range.
                String position = ExcelUtils.xy2Pos(col, row);
                if (!SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    continue;
                }
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    boolean isDirectHoriz = basePointInfo.isDirectHoriz();
                    // For a horizontal base point, rows run from the area start to the area end
                    // and columns come from the dynamic range; for a vertical one the roles swap.
                    // For example, area A1:F20 with horizontal dynamic range B3:D3 covers rows of
                    // 1 to 20 and columns B to D.
                    int minrow = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getStartPosition()) :
                            ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[0]);
                    int maxrow = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getAreaRange().split(":")[1]) :
                            ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[1]);
                    int mincol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[0]) :
                            ExcelUtils.pos2X(positionInfo.getStartPosition());
                    int maxcol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[1]) :
                            ExcelUtils.pos2X(positionInfo.getAreaRange().split(":")[1]);
                    // Cell outside this base point's box; try the next base point.
                    if (mincol > col || minrow > row || maxcol < col || maxrow < row) {
                        continue;
                    }
                    info = basePointInfo;
                    break;
                }
                // 找到第一个命中的基点即结束查找
                if (info != null) {
                    break;
                }
            }

            if (info != null) {
                long modelId = templateModel.getModelId();
                for (BasePointInnerLineInfo in : info.getBasePointInnerLineInfo()) {
                    // A fresh set per inner line, so every dimension gets only its own members.
                    Set<String> numbers = new HashSet<>(16);
                    if (!in.isFloated()) {
                        continue;
                    }
                    List<DynaMembScopeInfo> scope = in.getDynaMembScopes();
                    // An empty scope is filled in place with the model's default scope before
                    // iteration, so the loop below sees the defaults.
                    if (scope.isEmpty()) {
                        AnalysisFormulaUtil.setDefaultScope(modelId, in, scope);
                    }
                    for (DynaMembScopeInfo scinfo : scope) {
                        String number = scinfo.getMember().getNumber();
                        // Members other than $Cur are expanded with MembRangeItem using the range
                        // id and custom flag, adding every matched member number; $Cur is added as
                        // literal text.
                        if (!FORMULA_CUR.equals(number)) {
                            long memberId = scinfo.getMember().getId();
                            String uqCode = scinfo.getMember().getDimension().getUqCode();
                            new MembRangeItem(uqCode, memberId, number, scinfo.getRangeId(),
                                    scinfo.isCustom(), modelId)
                                    .matchItems(c -> numbers.add(c.number));
                        } else {
                            numbers.add(number);
                        }
                    }
                    // A later inner line with the same dimension replaces the earlier set.
                    result.put(map.getOrDefault(in.getDimension().getNumber(),in.getDimension().getNumber()), numbers);
                }
            }
            return result;
        }
    }


    /**
     * 单行/多行公式解析
     *
     * @param formView
     * @param singleFormula
     * @param ctxMap
     * @return
     */
    public static VDataFormulaVo parseFormulaFromView(IFormView formView, boolean singleFormula, Map<String, String> ctxMap) {
        // The source radio value picks the enum. A null enum fails at requireNonNull, and an enum
        // constant without a case reaches the default branch, which throws a business exception.
        String type = (String) formView.getModel().getValue(SOURCE);
        DataSourceTypeEnum sourceTypeEnum = DataSourceTypeEnum.getByType(type);
        VDataTypeEnum vDataTypeEnum;
        String modelNum;
        String extNum = null;
        boolean isAgg = false;
        List<VDataRowVo> conditionVos;
        List<String> returnFields = new ArrayList<>(16);
        List<String> txtFields = new ArrayList<>(16);
        // All grid rows, shown or not, go to getVDataRowVos; the isappear flag only sets each
        // row's show flag there.
        DynamicObject[] fieldRows = ((EntryGrid) formView.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
        switch (Objects.requireNonNull(sourceTypeEnum)) {
            case MERGE_MODEL:
                // Each source enum's mark is the name of the form field that holds the selected
                // model object.
                modelNum = ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getString(SHOW_NUMBER);
                boolean isExt = (boolean) formView.getModel().getValue(ISEXT);
                if (isExt) {
                    vDataTypeEnum = VDataTypeEnum.CM_ETX;
                    extNum = ((DynamicObject) formView.getModel().getValue("extmodel")).getString(NUMBER);
                    if (singleFormula) {
                        returnFields.add(formView.getModel().getValue(RETURN_VALUE).toString());
                    } else {
                        // Multi-row extension formulas return only displayed rows whose value ends
                        // with "ext", keeping the part before the pipe, so "amount1|ext" gives
                        // "amount1".
                        returnFields.addAll(formView.getModel().getEntryEntity("entryentity").stream()
                                .filter(d -> d.getBoolean(ISAPPEAR) && d.getString(ENTRYENTITY_VALUE).endsWith(EXT))
                                .map(d -> d.getString(ENTRYENTITY_VALUE).split("\\|")[0]).collect(Collectors.toList()));
                    }
                } else {
                    vDataTypeEnum = VDataTypeEnum.CM;
                    returnFields.add(F_MONEY);
                }
                // The displayed model number is turned into the internal model number so the
                // dimension short-number map can be loaded.
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum, singleFormula, MemberReader.findModelNumberByShowNum(modelNum));
                break;
            case RPT_MODEL:
                modelNum = ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getString(SHOW_NUMBER);
                vDataTypeEnum = VDataTypeEnum.RPT;
                returnFields.add(F_MONEY);
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum, singleFormula, MemberReader.findModelNumberByShowNum(modelNum));
                break;
            case EB_MODEL:
                modelNum = ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getString(SHOW_NUMBER);
                vDataTypeEnum = VDataTypeEnum.EB;
                returnFields.add(F_MONEY);
                extNum = ((DynamicObject) formView.getModel().getValue("ebmodelsel")).getString(NUMBER);
                // EB passes the displayed model number unchanged; getVDataRowVos pairs it with the
                // chosen EB model number to load dimensions.
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum, singleFormula, modelNum);
                break;
            case ISC_METADATA:
                vDataTypeEnum = VDataTypeEnum.ISC;
                // For ISC, extNum holds the dataset schema number and modelNum holds the metadata
                // type, or "" when unset. getColumnMap later passes them to getMetadataProperty as
                // type then schema.
                extNum = ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getString(NUMBER);
                modelNum = formView.getModel().getValue(ISC_TYPE) == null ? "" : formView.getModel().getValue(ISC_TYPE).toString();
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum, singleFormula, null);
                if (singleFormula) {
                    returnFields.add(formView.getModel().getValue(RETURN_VALUE).toString());
                } else {
                    // The metric field set is cached as a Base64 serialized Set under
                    // "metricField". When it is absent, the set is empty and every displayed field
                    // is treated as text.
                    Set<String> metricFields = new HashSet<>(16);
                    String metricFieldStr = (String) formView.getPageCache().getBigObject("metricField");
                    if (StringUtils.isNotBlank(metricFieldStr)) {
                        metricFields = (Set<String>) SerializationUtils.deSerializeFromBase64(metricFieldStr);
                    }
                    DynamicObject[] rows = ((EntryGrid) formView.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
                    // Displayed metric fields become return values and other displayed fields
                    // become text fields; hidden rows are skipped.
                    for (DynamicObject row : rows) {
                        String field = row.getString(ENTRYENTITY_VALUE).split("\\|")[0];
                        if (row.getBoolean(ISAPPEAR)) {
                            if (metricFields.contains(field)) {
                                returnFields.add(field);
                            } else {
                                txtFields.add(field);
                            }
                        }
                    }
                }
                break;
            case EPM_DATAMANAGE:
                vDataTypeEnum = VDataTypeEnum.EPM;
                // For EPM, extNum is the data-manage field value as text and modelNum is the type
                // string taken from EPMDataTypeEnum for the chosen epmtype.
                extNum = formView.getModel().getValue(DataSourceTypeEnum.EPM_DATAMANAGE.getMark()).toString();
                modelNum = EPMDataTypeEnum.getByValue(formView.getModel().getValue("epmtype").toString()).getType();
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum, singleFormula, null);
                if (singleFormula) {
                    returnFields.add(formView.getModel().getValue(RETURN_VALUE).toString());
                } else {
                    Set<String> metricFields = new HashSet<>(16);
                    String metricFieldStr = (String) formView.getPageCache().getBigObject("metricField");
                    if (StringUtils.isNotBlank(metricFieldStr)) {
                        metricFields = (Set<String>) SerializationUtils.deSerializeFromBase64(metricFieldStr);
                    }
                    DynamicObject[] rows = ((EntryGrid) formView.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
                    for (DynamicObject row : rows) {
                        String field = row.getString(ENTRYENTITY_VALUE).split("\\|")[0];
                        if (row.getBoolean(ISAPPEAR)) {
                            if (metricFields.contains(field)) {
                                returnFields.add(field);
                            } else {
                                txtFields.add(field);
                            }
                        }
                    }
                }
                break;

            default:
                throw new KDBizException(
                        ResManager.loadKDString("请检查数据来源选项是否正确。", "VDataFormulaUtils_1", "fi-bcm-business", new Object[0]));
        }
        // Default condition: None only when the radio group exists and holds "1", otherwise Root.
        String defaultCondition = formView.getControl(DEF_CONDITION) == null ? ROOT :
                "1".equals(formView.getModel().getValue(DEF_CONDITION).toString()) ? NONE : ROOT;
        // Only multi-row formulas read the is_sum aggregate flag; single-row ones stay false.
        if (!singleFormula) {
            isAgg = (boolean) formView.getModel().getValue("is_sum");
        }

        // 对行级浮动维度进行固定结果替换
        if (ctxMap != null && !ctxMap.isEmpty()) {
            for (VDataRowVo conditionVo : conditionVos) {
                if (conditionVo instanceof VDataDimNodeVo) {
                    MultiF7Results f7Results = ((VDataDimNodeVo) conditionVo).getMultiF7Results();
                    if (f7Results != null) {
                        f7Results.getList().forEach(result -> {
                            if (ctxMap.containsKey(conditionVo.getDimNum())) {
                                result.setNumber(ctxMap.get(conditionVo.getDimNum()));
                            }
                        });
                    }
                }
            }
        }

        return new VDataFormulaVo(singleFormula, vDataTypeEnum, modelNum, extNum, defaultCondition, conditionVos, returnFields, txtFields, isAgg);
    }

    /**
     * Builds one row VO per grid row. The type is chosen by source type and, for CM, CM_ETX and
     * RPT, by the entry value suffix. cube is the internal model number (or the displayed one for
     * EB) and is only used for short-number lookups.
     */
    private static List<VDataRowVo> getVDataRowVos(IFormView formView, DynamicObject[] fieldRows,
                                                   VDataTypeEnum vDataTypeEnum, boolean isSingleFormula, String cube) {
        List<VDataRowVo> vDataRowVos = new ArrayList<>(fieldRows.length);
        Map<String, String> map = new HashMap<>(16);

        // Inverts short-number-to-number into number-to-short and adds SourceEntity to SE, so
        // source entity rows get the SE short number.
        if (vDataTypeEnum == VDataTypeEnum.RPT || vDataTypeEnum == VDataTypeEnum.CM || vDataTypeEnum == VDataTypeEnum.CM_ETX) {
            MemberReader.getDimensionShortNumber2NumberMap(cube).forEach((k, v) -> map.put(v, k));
            map.put(SOURCEENTITY, SE);
        } else if (vDataTypeEnum == VDataTypeEnum.EB) {
            // EB dimensions come from the service and map directly from number to short number.
            List<EbDimVo> ebDimVos = VDataFormulaServiceHelper.getDim(cube, ((DynamicObject) formView.getModel().getValue("ebmodelsel")).getString(NUMBER));
            ebDimVos.forEach(ebDimVo -> map.put(ebDimVo.getNumber(), ebDimVo.getShortNumber()));
        }

        for (DynamicObject fieldRow : fieldRows) {
            VDataRowVo vDataRowVo;
            String nodeId = fieldRow.getString(ENTRYENTITY_VALUE);
            String dimNum = fieldRow.getString(ENTRYENTITY_VALUE).split("\\|")[0];
            // ISC and EPM rows keep the raw field number and the condition text as entered.
            if (vDataTypeEnum == VDataTypeEnum.ISC) {
                vDataRowVo = new VDataIntegrateVo();
                vDataRowVo.setNumber(dimNum);
                vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
            } else if (vDataTypeEnum == VDataTypeEnum.EPM) {
                vDataRowVo = new VDataVoucherVo();
                vDataRowVo.setNumber(dimNum);
                vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
            } else if (vDataTypeEnum == VDataTypeEnum.EB) {
                vDataRowVo = new VDataEBVo();
                vDataRowVo.setNumber(map.getOrDefault(dimNum, dimNum));
                vDataRowVo.setDimNum(dimNum);
                vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
                // An EB property is set only for name or number rows, using the text after the
                // pipe.
                if (nodeId.endsWith("|name") || nodeId.endsWith("|number")) {
                    ((VDataEBVo) vDataRowVo).setProperty(nodeId.split("\\|")[1]);
                }
            } else { // rpt, cm, cm_etx
                // Dimension rows: a floating row's condition is "@" plus its mapping number.
                // Otherwise the condition is the cached member JSON from the page cache, which is
                // also parsed into MultiF7Results.
                if (nodeId.endsWith("|dim")) {
                    vDataRowVo = new VDataDimNodeVo();
                    vDataRowVo.setNumber(map.getOrDefault(dimNum, dimNum));
                    vDataRowVo.setDimNum(dimNum);
                    // 浮动的以浮动映射为准
                    if (fieldRow.getBoolean(ENTRYENTITY_ISFLOAT)) {
                        vDataRowVo.setCondition("@" + fieldRow.getDynamicObject(ENTRYENTITY_MAPPING).getString(NUMBER));
                    } else {
                        String key = MULTI_F7 + fieldRow.getString(ENTRYENTITY_VALUE);
                        String cache = formView.getPageCache().get(key);
                        vDataRowVo.setCondition(cache);
                        ((VDataDimNodeVo) vDataRowVo).setMultiF7Results(transCacheToObj(cache));
                    }
                } else if (nodeId.endsWith("|name") || nodeId.endsWith("|number") || nodeId.endsWith("|property")) {  //名称|编码|自定义属性
                    vDataRowVo = new VDataPropertyVo();
                    vDataRowVo.setNumber(map.getOrDefault(dimNum, dimNum));
                    vDataRowVo.setDimNum(dimNum);
                    ((VDataPropertyVo) vDataRowVo).setProperty(fieldRow.getString(ENTRYENTITY_VALUE).split("\\|")[1]);
                    vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
                } else {
                    vDataRowVo = new VDataIntegrateVo();
                    vDataRowVo.setNumber(dimNum);
                    vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
                }
            }
            // Single-row formulas record the float flag from the grid, multi-row ones the show
            // flag; floating rows are then flagged again below in both cases.
            if (isSingleFormula) {
                vDataRowVo.setFloat(fieldRow.getBoolean(ENTRYENTITY_ISFLOAT));
            } else {
                vDataRowVo.setShow(fieldRow.getBoolean(ISAPPEAR));
            }
            // 浮动
            if (fieldRow.getBoolean(ENTRYENTITY_ISFLOAT)) {
                vDataRowVo.setFloat(true);
                long modelId = (long) formView.getFormShowParameter().getCustomParam("KEY_MODEL_ID");
                Map<String, String> numToShort = new HashMap<>(16);
                Map<String, String> curMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
                curMap.forEach((k, v) -> numToShort.put(v, k));
                vDataRowVo.setFloatMapping(numToShort.getOrDefault(fieldRow.getDynamicObject(ENTRYENTITY_MAPPING).getString(NUMBER),
                        fieldRow.getDynamicObject(ENTRYENTITY_MAPPING).getString(NUMBER)));
            }
            vDataRowVos.add(vDataRowVo);
        }
        return vDataRowVos;
    }


    /**
     * Returns the return fields as one comma-joined string, using the same rules as
     * parseFormulaFromView. For multi-row ISC and EPM formulas only displayed metric fields are
     * included and text fields are left out. An unknown source type gives "".
     */
    public static String getReturnField(IFormView formView, boolean singleFormula) {
        String type = (String) formView.getModel().getValue(SOURCE);
        DataSourceTypeEnum sourceTypeEnum = DataSourceTypeEnum.getByType(type);
        String appear = "";
        if (sourceTypeEnum != null) {
            switch (sourceTypeEnum) {
                case MERGE_MODEL:
                    boolean isExt = (boolean) formView.getModel().getValue(ISEXT);
                    if (isExt) {
                        if (singleFormula) {
                            appear = formView.getModel().getValue(RETURN_VALUE).toString();
                        } else {
                            appear = formView.getModel().getEntryEntity("entryentity").stream()
                                    .filter(d -> d.getBoolean(ISAPPEAR) && d.getString(ENTRYENTITY_VALUE).endsWith(EXT))
                                    .map(d -> d.getString(ENTRYENTITY_VALUE).split("\\|")[0]).collect(Collectors.joining(","));
                        }
                    } else {
                        appear = F_MONEY;
                    }
                    break;
                case RPT_MODEL:
                case EB_MODEL:
                    appear = F_MONEY;
                    break;
                case ISC_METADATA:
                case EPM_DATAMANAGE:
                    if (singleFormula) {
                        appear = formView.getModel().getValue(RETURN_VALUE).toString();
                    } else {
                        Set<String> metricFields = new HashSet<>(16);
                        String metricFieldStr = (String) formView.getPageCache().getBigObject("metricField");
                        if (StringUtils.isNotBlank(metricFieldStr)) {
                            metricFields = (Set<String>) SerializationUtils.deSerializeFromBase64(metricFieldStr);
                        }
                        DynamicObject[] rows = ((EntryGrid) formView.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
                        List<String> apperCols = new ArrayList<>(16);
                        for (DynamicObject row : rows) {
                            String field = row.getString(ENTRYENTITY_VALUE).split("\\|")[0];
                            if (row.getBoolean(ISAPPEAR) && metricFields.contains(field)) {
                                apperCols.add(field);
                            }
                        }
                        appear = String.join(",", apperCols);
                    }
                    break;
                default:
                    appear = "";
                    break;
            }
        }
        return appear;
    }

    /**
     * Calls getResult on the remote formula service under the "epm" and "far" identifiers. A
     * Boolean false in "ret" throws with the service message, or a default message when none is
     * given; any other "ret" returns the "result" entry.
     */
    public static Object getDataResult(String previewFormula) {
        Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "far",
                FormulaMsService,
                "getResult", new Object[]{previewFormula});
        if ((res.get("ret") instanceof Boolean) && !(Boolean) (res.get("ret"))) {
            throw new KDBizException(res.get("msg") == null ? ResManager.loadKDString("公式解析异常。", "VDataFormulaUtils_3", "fi-bcm-business", new Object[0]) : res.get("msg").toString());
        } else {
            return res.get("result");
        }
    }

    /**
     * Same call as getDataResult, but a false "ret" only shows a tip on the view, and the "result"
     * entry is still returned, possibly null.
     */
    public static Object getDataResultWithTip(String previewFormula, IFormView formView) {
        Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "far", "FormulaMsService",
                "getResult", new Object[]{previewFormula});
        if ((res.get("ret") instanceof Boolean) && !(Boolean) (res.get("ret"))) {
            formView.showTipNotification(res.get("msg") == null ? ResManager.loadKDString("公式解析异常。", "VDataFormulaUtils_3", "fi-bcm-business", new Object[0]) : res.get("msg").toString());
        }

        return res.get("result");
    }

    /**
     * Parse errors are only logged and the method returns null. If the text holds several VData or
     * VSData formulas, the last one processed decides the result.
     */
    public static VDataFormulaVo parseFormula(String formula) {
        Pair<String, List<IFormula>> pair = null;
        VDataFormulaVo formulaVo = null;
        try {
            ExpressParser parser = new ExpressParser();
            pair = parser.parse(formula, new EncoderService());
        } catch (Exception ex) {
            log.error("vdata formula parse error:" + formula);
        }
        if (pair != null) {
            List<IFormula> formulas = new ArrayList<>(pair.p2);
            for (IFormula iformula : formulas) {
                // VData parameters are ordered source, model, default condition, condition, return
                // fields; VSData parameters are source, model, condition, return fields, text
                // fields, aggregate flag.
                if (iformula instanceof VDataFormula) {
                    ParamList paramList = iformula.getParamList();
                    String source = paramList.get(0).toString();
                    String model = paramList.get(1).toString();
                    String defaultValue = paramList.get(2).toString();
                    String condition = paramList.get(3).toString();
                    String returnValue = paramList.get(4).toString();
                    formulaVo = parseVDataParam(source, model, defaultValue, condition, returnValue);
                } else if (iformula instanceof VSDataFormula) {
                    ParamList paramList = iformula.getParamList();
                    String source = paramList.get(0).toString();
                    String model = paramList.get(1).toString();
                    String condition = paramList.get(2).toString();
                    String backNum = paramList.get(3).toString();
                    String backExt = paramList.get(4).toString();
                    boolean agg = Boolean.parseBoolean(paramList.get(5).toString());
                    formulaVo = parseVSDataParam(source, model, condition, backNum, backExt, agg);
                }
            }
        }
        return formulaVo;
    }

    /**
     * Builds a single-row VO from VData parameters. A model text such as "CM01,EXT1" splits into
     * model "CM01" and extension "EXT1", where the extension is everything after the first comma.
     * Return fields are split on commas, and there are no text fields and no aggregation.
     */
    public static VDataFormulaVo parseVDataParam(String type, String modelNum, String defaultCon, String condition, String returnField) {
        VDataTypeEnum vDataTypeEnum = VDataTypeEnum.getVDataTypeByType(type);
        String selModelNum = modelNum;
        String extNum = "";
        if (modelNum.contains(",")) {
            selModelNum = modelNum.split(",")[0];
            extNum = modelNum.substring(modelNum.indexOf(",") + 1);
        }

        List<VDataRowVo> conditionVos = getConditionVo(vDataTypeEnum, selModelNum, extNum, condition);
        // Arrays.asList gives a fixed-size list backed by the split array.
        List<String> fields = Arrays.asList(returnField.split(","));
        return new VDataFormulaVo(true, vDataTypeEnum, selModelNum, extNum, defaultCon, conditionVos, fields, Collections.emptyList(), false);
    }

    /**
     * Builds a multi-row VO from VSData parameters with no default condition. backNum becomes the
     * return fields and backExt the text fields; both are comma lists that may be blank.
     */
    public static VDataFormulaVo parseVSDataParam(String type, String modelNum, String condition, String backNum, String backExt, boolean agg) {
        VDataTypeEnum vDataTypeEnum = VDataTypeEnum.getVDataTypeByType(type);
        String selModelNum = modelNum;
        String extNum = "";
        if (modelNum.contains(",")) {
            selModelNum = modelNum.split(",")[0];
            extNum = modelNum.substring(modelNum.indexOf(",") + 1);
        }

        List<VDataRowVo> propertyVo = getVsRowVo(vDataTypeEnum, selModelNum, extNum, condition, backNum, backExt);
        return new VDataFormulaVo(false, vDataTypeEnum, selModelNum, extNum, null, propertyVo, getStrList(backNum), getStrList(backExt), agg);
    }

    /**
     * Like getConditionVo, but for multi-row formulas. A chunk whose key matches no column throws
     * a generic parse error. ISC and EPM rows are shown when their field is in either return list,
     * and their condition is the text between the first braces.
     */
    private static List<VDataRowVo> getVsRowVo(VDataTypeEnum vDataTypeEnum, String modelNum, String extNum, String filterStr,
                                               String backNum, String backExt) {
        List<VDataRowVo> propertyVos = new ArrayList<>(10);
        Map<String, String> filterChunks = resolveFilterChunks(filterStr);
        Map<String, ColumnInfoVo> colsMapInfo = getColumnMap(vDataTypeEnum, modelNum, extNum);
        Set<String> returnFields = getStrSet(backNum);
        returnFields.addAll(getStrSet(backExt));

        for (Map.Entry<String, String> entry : filterChunks.entrySet()) {
            String sourcePrefix = entry.getKey();
            String sourceSuffix = entry.getValue();
            Pair<String, String> propertyPrefix = getPropertyPrefix(vDataTypeEnum, sourcePrefix);
            ColumnInfoVo columnInfoVo = colsMapInfo.get(propertyPrefix.p1);
            if (columnInfoVo == null) {
                throw new KDBizException(ResManager.loadKDString("公式解析异常。", "VDataFormulaUtils_0", "fi-bcm-business", new Object[0]));
            }
            if (VDataTypeEnum.ISC == vDataTypeEnum) {
                VDataIntegrateVo rowVo = new VDataIntegrateVo();
                rowVo.setNumber(propertyPrefix.p1);
                rowVo.setCondition(StringUtils.substringBetween(sourceSuffix, "{", "}"));
                rowVo.setFilters(getDatasetFilterVos(sourceSuffix));
                rowVo.setShow(returnFields.contains(propertyPrefix.p1));
                propertyVos.add(rowVo);
            } else if (vDataTypeEnum == VDataTypeEnum.EPM) {
                VDataVoucherVo vDataRowVo = new VDataVoucherVo();
                vDataRowVo.setNumber(propertyPrefix.p1);
                vDataRowVo.setCondition(StringUtils.substringBetween(sourceSuffix, "{", "}"));
                vDataRowVo.setFilters(getDatasetFilterVos(sourceSuffix));
                vDataRowVo.setShow(returnFields.contains(propertyPrefix.p1));
                propertyVos.add(vDataRowVo);
            } else if (vDataTypeEnum == VDataTypeEnum.EB) {
                VDataEBVo vDataRowVo = new VDataEBVo();
                vDataRowVo.setNumber(columnInfoVo.getShortNumber());
                vDataRowVo.setDimNum(columnInfoVo.getNumber());
                vDataRowVo.setCondition(sourceSuffix);
                if (!propertyPrefix.p1.equals(propertyPrefix.p2)) {
                    vDataRowVo.setProperty(propertyPrefix.p2);
                }
                propertyVos.add(vDataRowVo);

            } else {
                // Other sources tell property keys from dimension keys with isProperty.
                if (isProperty(sourcePrefix, columnInfoVo)) {
                    propertyVos.add(getPropertyVo(sourceSuffix, propertyPrefix, modelNum));
                } else {
                    propertyVos.add(buildDim(sourcePrefix, sourceSuffix, modelNum));
                }
            }
        }
        return propertyVos;
    }

    /**
     * Blank text gives an empty list; otherwise the text is split on commas.
     */
    private static List<String> getStrList(String str) {
        List<String> result = new ArrayList<>(16);
        if (StringUtils.isBlank(str)) {
            return result;
        }
        result.addAll(Arrays.asList(str.split(",")));
        return result;
    }

    /**
     * Same split as getStrList but into a set, so duplicates merge.
     */
    private static Set<String> getStrSet(String str) {
        Set<String> result = new HashSet<>(16);
        if (StringUtils.isBlank(str)) {
            return result;
        }
        result.addAll(Arrays.asList(str.split(",")));
        return result;
    }

    public static List<VDataRowVo> getConditionVo(VDataTypeEnum vDataTypeEnum, String modelNum, String extNum, String filterStr) {
        List<VDataRowVo> propertyVos = new ArrayList<>(10);
        Map<String, String> filterChunks = resolveFilterChunks(filterStr);
        Map<String, ColumnInfoVo> colsMapInfo = getColumnMap(vDataTypeEnum, modelNum, extNum);

        for (Map.Entry<String, String> entry : filterChunks.entrySet()) {
            String sourcePrefix = entry.getKey();
            String sourceSuffix = entry.getValue();
            Pair<String, String> propertyPrefix = getPropertyPrefix(vDataTypeEnum, sourcePrefix);
            ColumnInfoVo columnInfoVo = colsMapInfo.get(propertyPrefix.p1);
            if (columnInfoVo == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("条件字段%s不存在。", "VDataFormulaUtils_2",
                        "fi-bcm-business", new Object[0]), propertyPrefix.p1));
            }

            if (VDataTypeEnum.ISC != vDataTypeEnum && VDataTypeEnum.EPM != vDataTypeEnum) {
                if (VDataTypeEnum.EB == vDataTypeEnum) {
                    VDataEBVo rowVo = new VDataEBVo();
                    rowVo.setNumber(columnInfoVo.getShortNumber());
                    rowVo.setDimNum(columnInfoVo.getNumber());
                    // replaceQuotation keeps only the text inside braces and turns doubled quotes
                    // into single ones.
                    String cond = replaceQuotation(sourceSuffix);
                    rowVo.setCondition(cond);
                    rowVo.setFloat(sourceSuffix.contains("@"));
                    if (rowVo.isFloat()) {
                        //映射
                        rowVo.setFloatMapping(StringUtils.remove(sourceSuffix, "@"));
                    }

                    if (isProperty(sourcePrefix, columnInfoVo)) {
                        rowVo.setProperty(propertyPrefix.p2);
                    }
                    propertyVos.add(rowVo);
                } else {
                    // CM, CM_ETX and RPT property rows get their condition replaced by the
                    // unwrapped suffix after getPropertyVo; dimension rows get their members from
                    // buildDim.
                    if (isProperty(sourcePrefix, columnInfoVo)) {
                        VDataRowVo vDataRowVo = getPropertyVo(sourceSuffix, propertyPrefix, modelNum);
                        vDataRowVo.setCondition(replaceQuotation(sourceSuffix));
                        propertyVos.add(vDataRowVo);
                    } else {
                        propertyVos.add(buildDim(sourcePrefix, sourceSuffix, modelNum));
                    }
                }
            } else {
                // ISC and EPM rows share this path, but only ISC rows also get parsed dataset
                // filters.
                VDataRowVo rowVo = (VDataTypeEnum.ISC == vDataTypeEnum ? new VDataIntegrateVo() : new VDataVoucherVo());
                rowVo.setNumber(propertyPrefix.p1);
                String cond = replaceQuotation(sourceSuffix);
                rowVo.setCondition(cond);
                rowVo.setFloat(sourceSuffix.contains("@"));
                if (rowVo.isFloat()) {
                    //映射
                    rowVo.setFloatMapping(StringUtils.remove(sourceSuffix, "@"));
                }
                if (rowVo instanceof VDataIntegrateVo) {
                    ((VDataIntegrateVo) rowVo).setFilters(getDatasetFilterVos(sourceSuffix));
                }
                propertyVos.add(rowVo);
            }
        }
        return propertyVos;

    }

    /**
     * Collects the columns a condition key may name for each source type. Dimension columns are
     * stored under both number and short number, so keys written either way resolve. Source types
     * without a case give an empty map, which makes every chunk fail lookup.
     */
    private static Map<String, ColumnInfoVo> getColumnMap(VDataTypeEnum vDataTypeEnum, String modelNum, String extNum) {
        Map<String, ColumnInfoVo> map = new HashMap<>(16);
        switch (vDataTypeEnum) {
            case CM:
            case RPT:
                Map<String, String> shortMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberByShowNum(modelNum));
                for (Map.Entry<String, String> entry : shortMap.entrySet()) {
                    // CM and RPT columns come from the model's short-number map, with each
                    // dimension's member entity number from MemberReader.
                    map.put(entry.getKey(), new ColumnInfoVo(entry.getValue(), entry.getKey(), MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                    map.put(entry.getValue(), new ColumnInfoVo(entry.getValue(), entry.getKey(), MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                }
                break;
            case EB:
                List<EbDimVo> ebDimVos = VDataFormulaServiceHelper.getDim(modelNum, extNum);
                for (EbDimVo ebDimVo : ebDimVos) {
                    map.put(ebDimVo.getNumber(), new ColumnInfoVo(ebDimVo.getNumber(), ebDimVo.getShortNumber(), ebDimVo.getMemberModel()));
                    map.put(ebDimVo.getShortNumber(), new ColumnInfoVo(ebDimVo.getNumber(), ebDimVo.getShortNumber(), ebDimVo.getMemberModel()));
                }
                break;
            // ISC columns are dataset properties plus their "parent.child" child properties, all
            // built with the marker "3".
            case ISC:
                for (IntegrateProperty item : getMetadataProperty(modelNum, extNum)) {
                    map.put(item.getPropNumber(), new ColumnInfoVo(null, item.getPropLabel(), item.getPropNumber(), null, null, "3"));
                    if (!CollectionUtil.isEmpty(item.getChildPropertyList())) {
                        for (IntegrateProperty child : item.getChildPropertyList()) {
                            map.put(child.getPropNumber(), new ColumnInfoVo(null, child.getPropLabel(), child.getPropNumber(), null, null, "3"));
                        }
                    }
                }
                break;
            case EPM:
                EPMDataVo epmDataModel = VDataFormulaServiceHelper.getEPMDataModel(extNum, modelNum);
                for (EPMDataDetailVo detail : epmDataModel.getDetails()) {
                    // EPM columns use the detail id as a long when it is numeric and 0 otherwise,
                    // with the marker "5".
                    map.put(detail.getField(), new ColumnInfoVo(NumberUtils.isNumber(detail.getId()) ? LongUtil.toLong(detail.getId()) : 0L, detail.getLabel(), detail.getField(), null, null, "5"));
                }
                break;
            case CM_ETX:
                Map<String, String> shortCmEtx = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberByShowNum(modelNum));
                for (Map.Entry<String, String> entry : shortCmEtx.entrySet()) {
                    map.put(entry.getKey(), new ColumnInfoVo(entry.getValue(), entry.getKey(), MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                    map.put(entry.getValue(), new ColumnInfoVo(entry.getValue(), entry.getKey(), MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                    // The Entity dimension is also registered under SE and SourceEntity, so source
                    // entity keys resolve.
                    if ("Entity".equals(entry.getValue())) {
                        map.put(SE, new ColumnInfoVo(entry.getValue(), entry.getKey(), MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                        map.put(SOURCEENTITY, new ColumnInfoVo(entry.getValue(), entry.getKey(), MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                    }
                }
                final String selectFields = ID;
                // Looks up the extension model by number extNum within the chosen model. Its
                // extension fields are added as columns, and no match adds none.
                QFBuilder qfBuilder = new QFBuilder(NUMBER, QCP.equals, extNum)
                        .add("model", QCP.equals, MemberReader.findModelIdByShowNum(modelNum));
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", selectFields, qfBuilder.toArray());
                ExtendsModel extendsModel = query.isEmpty() ? null :
                        new ExtendsModel(query.get(0).getLong(selectFields));

                if (extendsModel != null) {
                    extendsModel.getExtFieldEntry().forEach(ext ->
                            map.put(ext.getExtField().getNumber(), new ColumnInfoVo(ext.getExtField().getNumber(), ext.getExtField().getNumber(), "bcm_structofextend")));
                }

                break;
            default:
                break;

        }
        return map;
    }


    /**
     * Builds a dimension row from a chunk. The key is decoded, and the suffix's unbracketed commas
     * become semicolons. For example, key "[Entity]" with suffix "{E01,E02}" gives dimension
     * Entity and members E01 and E02. Each member's text before a dot is looked up in the model.
     */
    private static VDataDimNodeVo buildDim(String sourcePrefix, String sourceSuffix, String modelNum) {
        String handlePrefix = getDecodeStr(sourcePrefix);
        String handleSuffix = handleExpression(sourceSuffix);
        String selModelNum = MemberReader.findModelNumberByShowNum(modelNum);
        VDataDimNodeVo dimVo = getDimVo(handlePrefix, handleSuffix, selModelNum);
        // The condition first holds the whole decoded suffix, braces included; a member that
        // cannot be found replaces it below.
        dimVo.setCondition(handleSuffix);

        if (handleSuffix.startsWith("{") && handleSuffix.endsWith("}")) {
            handleSuffix = handleSuffix.substring(1, handleSuffix.length() - 1);
        }

        // Only the text before the first dot of each piece is used, and every found member gets
        // scope RangeEnum.VALUE_10.
        String[] splits = handleSuffix.split(";");
        MultiF7Results f7Results = new MultiF7Results();
        for (String temp : splits) {
            String[] split = temp.split("\\.");
            RangeEnum rangeItem = RangeEnum.VALUE_10;
            String value = split[0];
            // A piece with "@" makes the row floating, with the mapping taken from the text after
            // the "@".
            if (value.contains("@")) {
                dimVo.setFloat(true);
                dimVo.setFloatMapping(value.substring(value.indexOf("@") + 1));
            } else {
                MultiF7Result mp = new MultiF7Result();
                IDNumberTreeNode node = MemberReader.findMemberByNumber(selModelNum, dimVo.getDimNum(), value);
                // An unknown member is not added; its raw text becomes the row condition.
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    dimVo.setCondition(value);
                    continue;
                }
                mp.setId(node.getId());
                mp.setName(node.getName());
                mp.setScope(rangeItem.getValue());
                mp.setNumber(node.getNumber());
                f7Results.addMultiResultSet(mp);
            }
        }
        dimVo.setMultiF7Results(f7Results);
        return dimVo;
    }

    /**
     * Removes one leading "[" and one trailing "]", if present.
     */
    private static String removeSquareBrackets(String key) {
        return key.replaceAll("^\\[|]$", "");
    }

    /**
     * A backslash keeps the next character literally. Square brackets are dropped, and commas
     * outside them become semicolons, so "a,[b,c]" becomes "a;b,c".
     */
    private static String handleExpression(String suffix) {
        StringBuilder sb = new StringBuilder();
        boolean inSquareBrackets = false;
        for (int i = 0; i < suffix.length(); i++) {
            char c = suffix.charAt(i);
            if (c == '\\' && i < suffix.length() - 1) {
                // 跳过下一个字符，将其添加到结果字符串中
                sb.append(suffix.charAt(++i));
            } else if (c == '[') {
                // 记录方括号的开始标记
                inSquareBrackets = true;
            } else if (c == ']') {
                // 记录方括号的结束标记
                inSquareBrackets = false;
            } else if (c == ',' && !inSquareBrackets) {
                // 替换英文逗号为分号
                sb.append(';');
            } else {
                // 将其余字符添加到结果字符串中
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes the outer brackets, keeps escaped characters and drops unescaped system characters,
     * so "[Ent\.ity]" becomes "Ent.ity".
     */
    private static String getDecodeStr(String key) {
        String removeSquareBrackets = removeSquareBrackets(key);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < removeSquareBrackets.length(); i++) {
            char c = removeSquareBrackets.charAt(i);
            if (c == '\\' && i < removeSquareBrackets.length() - 1) {
                // 跳过下一个字符，将其添加到结果字符串中
                sb.append(removeSquareBrackets.charAt(++i));
            } else if (!SYSTEM_KEYS.contains(String.valueOf(c))) {
                sb.append(removeSquareBrackets.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * A bracketed key with an unescaped dot, such as "[Account.name]", is a property. Otherwise
     * the column decides, and the markers "2" or "3" count as property.
     */
    private static boolean isProperty(String key, ColumnInfoVo columnInfoVo) {
        if (key.startsWith("[") && key.endsWith("]")) {
            for (int i = 0; i < key.length(); i++) {
                char c = key.charAt(i);
                if (c == '\\') {
                    i++;
                } else if (c == '.') {
                    return true;
                }
            }
        }
        return columnInfoVo.getCustom() != null && (columnInfoVo.getCustom().equals("2") || columnInfoVo.getCustom().equals("3"));
    }

    /**
     * Turns a suffix into filters. It escapes the value characters, splits the suffix into value
     * and operator pairs, skips empty values, and throws when a value has no known operator.
     */
    private static List<VDataFilterVo> getDatasetFilterVos(String sourceSuffix) {
        List<VDataFilterVo> filterVos = new ArrayList<>(12);
        sourceSuffix = dealSourceSuffix(sourceSuffix);
        List<Pair<String, String>> conditions = handleConditions(sourceSuffix);
        for (Pair<String, String> condition : conditions) {
            if (StringUtils.isNotEmpty(condition.p1)) {
                if (StringUtils.isEmpty(condition.p2)) {
                    throw new KDBizException(ResManager.loadKDString("公式解析异常。",
                            "VDataFormulaUtils_0", "fi-bcm-business", new Object[0]));
                }
                filterVos.add(new VDataFilterVo(condition.p2, condition.p1));
            }
        }
        return filterVos;
    }


    /**
     * For a braced suffix, escapes system and operator characters that follow an operator, so
     * handleConditions reads them as part of the value. For example, "{a=b.c}" becomes "{a=b\.c}".
     * A two-character operator such as ">=" passes through whole. Unbraced text is returned
     * unchanged.
     */
    public static String dealSourceSuffix(String sourceSuffix) {
        if (sourceSuffix.trim().startsWith("{") && sourceSuffix.trim().endsWith("}")) {
            sourceSuffix = sourceSuffix.substring(1, sourceSuffix.length() - 1);
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            boolean isIn = false;
            // The loop stops before the last character because it reads the next one; that last
            // character is appended unescaped after the loop.
            for (int i = 0; i < sourceSuffix.length() - 1; i++) {
                String cur = String.valueOf(sourceSuffix.charAt(i));
                String next = String.valueOf(sourceSuffix.charAt(i + 1));
                if (OPERATOR_KEYS.contains(cur)
                        && (!OPERATOR_KEYS.contains(next) || !OPERATOR_KEYS.contains(cur + next))
                        && !isIn) {
                    isIn = true;
                    sb.append(cur);
                } else if (isIn && !OPERATOR_KEYS.contains(next)) {
                    if (SYSTEM_KEYS.contains(cur) || OPERATOR_KEYS.contains(cur)) {
                        sb.append("\\").append(cur);
                    } else {
                        sb.append(cur);
                    }
                } else if (isIn && cur.equals(",")) {
                    isIn = false;
                    sb.append(",");
                } else {
                    sb.append(cur);
                }
            }
            if (!sourceSuffix.isEmpty()) {
                sb.append(sourceSuffix.charAt(sourceSuffix.length() - 1));
            }
            sb.append("}");
            sourceSuffix = sb.toString();
        }
        return sourceSuffix;
    }

    /**
     * Splits a condition into value and operator pairs. Inside braces, operator characters set the
     * operator and commas separate values; without braces, commas also separate values. For
     * example, "{>=100}" gives ("100", ">=") and "A,B" gives ("A","in") and ("B","in").
     */
    public static List<Pair<String, String>> handleConditions(String suffix) {
        StringBuilder sb = new StringBuilder();
        List<Pair<String, String>> filters = new ArrayList<>(12);
        boolean inSquareBrackets = false;
        boolean singleFilters = true;
        if (suffix.startsWith("{") && suffix.endsWith("}")) {
            singleFilters = false;
        }
        String calType = "";
        for (int i = 0; i < suffix.length(); i++) {
            char c = suffix.charAt(i);
            if (c == '\\' && i < suffix.length() - 1) {
                sb.append(suffix.charAt(++i));
            } else if (c == '{') {
                inSquareBrackets = true;
            } else if (c == '}') {
                inSquareBrackets = false;
            } else if (OPERATOR_KEYS.contains(String.valueOf(c)) && inSquareBrackets) {
                calType = String.valueOf(c);
                // A second operator character is checked and joined with the first, so ">=" is one
                // operator.
                if (i < suffix.length() - 1 && OPERATOR_KEYS.contains(String.valueOf(suffix.charAt(i + 1)))) {
                    //判断下一个运算符是否合法
                    checkNextOperateKey(String.valueOf(c), String.valueOf(suffix.charAt(i + 1)));
                    calType += String.valueOf(suffix.charAt(++i));
                }
            } else if (c == ',' && (inSquareBrackets || singleFilters)) {
                filters.add(new Pair<>(sb.toString(), signs.get(calType)));
                calType = "";
                sb.setLength(0);
            } else if (!SYSTEM_KEYS.contains(String.valueOf(c))) {
                sb.append(c);
            }
        }
        // The last value has no trailing comma, so it is added here.
        if (sb.length() > 0) {
            filters.add(new Pair<>(sb.toString(), signs.get(calType)));
        }
        return filters;
    }

    /**
     * Rejects doubled operators such as "==" and pairs not in OPERATOR_KEYS such as "=>".
     */
    private static void checkNextOperateKey(String pre, String next) {
        if (StringUtils.equals(pre, next)) {
            throw new KDBizException(ResManager.loadKDString("公式解析异常。",
                    "VDataFormulaUtils_0", "fi-bcm-business", new Object[0]));
        }
        if (!OPERATOR_KEYS.contains(pre + next)) {
            throw new KDBizException(ResManager.loadKDString("公式解析异常。",
                    "VDataFormulaUtils_0", "fi-bcm-business", new Object[0]));
        }

    }

    /**
     * Builds a property row. The number is the short number and dimNum the full number of p1, with
     * p1 kept as it is when a map has no entry, so both short and full keys work. The property is
     * p2, and the filters come from the suffix.
     */
    private static VDataRowVo getPropertyVo(String sourceSuffix, Pair<String, String> propertyPrefix, String modelNum) {
        VDataPropertyVo propertyVo = new VDataPropertyVo();
        String selModelNum = MemberReader.findModelNumberByShowNum(modelNum);
        List<VDataFilterVo> filterVos = getDatasetFilterVos(sourceSuffix);
        Map<String, String> numToShortMap = new HashMap<>(10);
        Map<String, String> shortMap = MemberReader.getDimensionShortNumber2NumberMap(selModelNum);
        shortMap.forEach((k, v) -> numToShortMap.put(v, k));

        propertyVo.setNumber(numToShortMap.getOrDefault(propertyPrefix.p1, propertyPrefix.p1));
        propertyVo.setDimNum(shortMap.getOrDefault(propertyPrefix.p1, propertyPrefix.p1));
        propertyVo.setFilters(filterVos);
        propertyVo.setProperty(propertyPrefix.p2);
        return propertyVo;
    }


    /**
     * 取维度节点vo
     *
     * @param prefix
     * @param handleSuffix
     * @param modelNum
     * @return
     */
    private static VDataDimNodeVo getDimVo(String prefix, String handleSuffix,
                                           String modelNum) {
        VDataDimNodeVo dimNodeVo = new VDataDimNodeVo();
        Map<String, String> numToShortMap = new HashMap<>(10);
        Map<String, String> shortMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        shortMap.forEach((k, v) -> numToShortMap.put(v, k));

        if (SE.equals(prefix)) {
            dimNodeVo.setNumber(SE);
            dimNodeVo.setDimNum("Entity");
        } else {
            dimNodeVo.setNumber(numToShortMap.getOrDefault(prefix, prefix));
            dimNodeVo.setDimNum(shortMap.getOrDefault(prefix, prefix));
        }

        if (handleSuffix.startsWith("@")) {
            dimNodeVo.setFloat(true);
            dimNodeVo.setFloatMapping(handleSuffix.substring(1, handleSuffix.length()));
        }
        return dimNodeVo;
    }


    /**
     * Splits a key at the last unescaped dot inside brackets. "[Account.name]" gives ("Account",
     * "name"), and a key with no such dot, such as "Account", gives ("Account", "Account"). For
     * ISC the whole dotted name is both parts, so "[org.name]" gives ("org.name", "org.name").
     */
    public static Pair<String, String> getPropertyPrefix(VDataTypeEnum vDataTypeEnum, String prefix) {
        String preDimNum = "";
        String tailFields = "";
        boolean inSQ = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            if (c == '\\' && i < prefix.length() - 1) {
                sb.append(prefix.charAt(++i));
            } else if (c == '[') {
                inSQ = true;
            } else if (c == ']') {
                inSQ = false;
            } else if (c == '.' && inSQ) {
                preDimNum = sb.toString();
            } else if (!SYSTEM_KEYS.contains(String.valueOf(c))) {
                sb.append(prefix.charAt(i));
            }
        }

        // The property part is whatever decoded text follows the dimension part.
        if (sb.length() > preDimNum.length()) {
            tailFields = sb.substring(preDimNum.length());
        }

        if (StringUtils.isEmpty(preDimNum)) {
            preDimNum = tailFields;
        } else if (VDataTypeEnum.ISC == vDataTypeEnum) {
            //整合的时候第一个.忽略，取整段结果
            String field = preDimNum + "." + tailFields;
            return Pair.onePair(field, field);

        }
        return new Pair<>(preDimNum, tailFields);
    }

    /**
     * Removes one leading and one trailing double quote, then splits on commas outside braces and
     * brackets. A chunk's text before a top-level dot becomes the key and the rest the value;
     * escape backslashes are kept. For example, "[Entity].{E01,E02},[Account].A1" gives [Entity]
     * to {E01,E02} and [Account] to A1.
     */
    public static Map<String, String> resolveFilterChunks(String filterStr) {
        String realFilterStr = filterStr.replaceAll("^\"|\"$", "");
        // Insertion order follows the formula. A repeated key keeps its first position but takes
        // the later value.
        Map<String, String> chunkMaps = new LinkedHashMap<>(12);
        char[] charArray = realFilterStr.toCharArray();
        int len = charArray.length;
        StringBuilder sb = new StringBuilder();
        StringBuilder head = new StringBuilder();
        StringBuilder tail = new StringBuilder();
        boolean inSquareBrackets = false;
        boolean inCurlyBraces = false;

        for (int i = 0; i < len; i++) {
            char c = charArray[i];
            if (c == '\\' && i < len - 1) {
                sb.append(c).append(charArray[++i]);
            } else if (c == '{') {
                sb.append(c);
                inCurlyBraces = true;
            } else if (c == '}') {
                sb.append(c);
                inCurlyBraces = false;
            } else if (c == '[') {
                sb.append(c);
                inSquareBrackets = true;
            } else if (c == ']') {
                sb.append(c);
                inSquareBrackets = false;
            } else if (c == '.' && !inCurlyBraces && !inSquareBrackets) {
                head.append(sb);
            } else if (c == ',' && !inCurlyBraces && !inSquareBrackets) {
                boolean notEmpty = head.length() > 0;
                // A chunk with no top-level dot becomes a key with an empty value.
                chunkMaps.put(notEmpty ? head.toString() : sb.toString(), notEmpty ?
                        tail.append(sb.substring(head.toString().length())).toString() : tail.toString());
                sb.setLength(0);
                head.setLength(0);
                tail.setLength(0);
            } else {
                sb.append(c);
            }
        }

        if (sb.length() > 0) {
            boolean notEmpty = head.length() > 0;
            chunkMaps.put(notEmpty ? head.toString() : sb.toString(), notEmpty ?
                    tail.append(sb.substring(head.toString().length())).toString() : tail.toString());
        }

        return chunkMaps;
    }

    /**
     * 获取主页面选中的数据来源Model 主键
     *
     * @param formView
     * @return
     */
    public static long getModelId(IFormView formView) {
        // Returns 0 when the source type is unknown; otherwise the id of the model object held in
        // that source's mark field.
        String type = (String) formView.getModel().getValue(SOURCE);
        DataSourceTypeEnum sourceTypeEnum = DataSourceTypeEnum.getByType(type);
        if (sourceTypeEnum == null) {
            return 0L;
        }
        return ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getLong(ID);
    }


    /**
     * Parses the cached JSON list of member maps with id, name, scope and number. id and scope
     * must be numeric text. Blank input gives empty results.
     */
    public static MultiF7Results transCacheToObj(String cache) {
        MultiF7Results multiF7Results = new MultiF7Results();
        if (StringUtils.isBlank(cache)) {
            return multiF7Results;
        }

        List<Map> list = SerializationUtils.fromJsonStringToList(cache, Map.class);
        for (Map<String, String> map : list) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(Long.parseLong(map.get(ID)));
            mp.setName(map.get(NAME));
            mp.setScope(Integer.parseInt(map.get(SCOPE)));
            mp.setNumber(map.get(NUMBER));
            multiF7Results.addMultiResultSet(mp);
        }
        return multiF7Results;
    }

    /**
     * 获取数据集元数据属性
     *
     * @param metadataType 数据集元数据类型
     * @param schemaNumber 数据集编码
     * @return
     */
    public static List<IntegrateProperty> getMetadataProperty(String metadataType, String schemaNumber) {
        if (StringUtils.isBlank(metadataType) || StringUtils.isBlank(schemaNumber)) {
            return Collections.EMPTY_LIST;
        }

        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema",
                new QFilter[]{new QFilter(NUMBER, QCP.equals, schemaNumber)});
        if (integrateObject == null) {
            throw new KDBizException(ResManager.loadKDString("%s关联的实体对象不存在",
                    "VDataFormulaPlugin_8", "fi-bcm-formplugin", new Object[]{schemaNumber}));
        }
        DynamicObjectCollection entryentityCollection = integrateObject.getDynamicObjectCollection(PROP_ENTRYENTITY);
        List<IntegrateProperty> integratePropertyList = Lists.newArrayListWithExpectedSize(entryentityCollection.size());
        List<String> nodeExistFields = Lists.newArrayListWithExpectedSize(5);
        IntegrateProperty integrateProperty = null;
        for (DynamicObject propEntryEntity : entryentityCollection) {
            String propName = propEntryEntity.getString(PROP_NAME);
            String propLabel = propEntryEntity.getString(PROP_LABEL);
            String propDataType = propEntryEntity.getString(DATA_TYPE);
            String propDataSchema = propEntryEntity.getString(DATA_SCHEMA);
            // Only reference properties of entity-type metadata are expanded; all others are added
            // without children.
            if ("REF".equals(propDataType) && MetaDataTypeEnum.ENTITY.getType().equals(metadataType)) {
                DynamicObject childIntegrateObject = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema",
                        new QFilter[]{new QFilter(NUMBER, QCP.equals, propDataSchema)});
                if (childIntegrateObject != null) {
                    DynamicObjectCollection childEntryentityCollection = childIntegrateObject.getDynamicObjectCollection(PROP_ENTRYENTITY);
                    List<IntegrateProperty> childIntegratePropertyList = Lists.newArrayListWithExpectedSize(childEntryentityCollection.size());
                    childEntryentityCollection.forEach(childPropEntryEntity -> {
                        String childPropName = childPropEntryEntity.getString(PROP_NAME);
                        String childPropLabel = childPropEntryEntity.getString(PROP_LABEL);
                        String childPropDataType = childPropEntryEntity.getString(DATA_TYPE);
                        String childdPropDataSchema = childPropEntryEntity.getString(DATA_SCHEMA);

                        String childField = propName + "." + childPropName;
                        IntegrateProperty childIntegrateProperty = new IntegrateProperty(childField, childPropLabel, childPropDataType, childdPropDataSchema, null);
                        childIntegratePropertyList.add(childIntegrateProperty);
                    });

                    integrateProperty = new IntegrateProperty(propName, propLabel, propDataType, propDataSchema, childIntegratePropertyList);
                } else {
                    // A missing referenced schema is recorded, and the loop continues so every
                    // missing one is listed.
                    nodeExistFields.add(propLabel);
                    integrateProperty = new IntegrateProperty(propName, propLabel, propDataType, propDataSchema, null);
                }

            } else {
                integrateProperty = new IntegrateProperty(propName, propLabel, propDataType, propDataSchema, null);
            }
            integratePropertyList.add(integrateProperty);

        }

        // After all properties are processed, one exception names every label whose referenced
        // schema was missing.
        if (!nodeExistFields.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("%s关联的实体对象不存在",
                    "VDataFormulaPlugin_8", "fi-bcm-formplugin", new Object[]{nodeExistFields.toString()}));
        }

        return integratePropertyList;
    }

    /**
     * Turns floating rows into fixed member lists and always returns a multi-row, aggregated VO
     * with no default condition. A single-row formula with no floating rows is returned unchanged.
     */
    public static VDataFormulaVo transferMultiRow(VDataFormulaVo vDataFormulaVo, Map<String, JSONArray> dimMap) {
        if (vDataFormulaVo.isSingleFormula() && vDataFormulaVo.getColumnVos().stream().noneMatch(VDataRowVo::isFloat)) {
            return vDataFormulaVo;
        }
        List<String> returnFields = vDataFormulaVo.getReturnFields();
        List<VDataRowVo> rows = new ArrayList<>(10);
        List<String> backExt = new ArrayList<>(10);
        for (VDataRowVo columnVo : vDataFormulaVo.getColumnVos()) {
            // A floating row whose mapping has members becomes an integrate row with those members
            // comma-joined, such as "E01,E02". An empty list keeps the old condition. The row
            // number joins the text fields, which replace the original ones.
            if (columnVo.isFloat() && dimMap.containsKey(columnVo.getFloatMapping())) {
                VDataIntegrateVo integrateVo = new VDataIntegrateVo();
                integrateVo.setNumber(columnVo.getNumber());
                integrateVo.setShow(columnVo.isShow());
                JSONArray mems = dimMap.get(columnVo.getFloatMapping());
                if (mems == null) {
                    continue;
                }
                List<String> memList = JSONArray.toJavaObject(mems, List.class);
                String conditionStr = String.join(",", memList);
                if (StringUtils.isEmpty(conditionStr)) {
                    integrateVo.setCondition(columnVo.getCondition());
                } else {
                    integrateVo.setCondition(conditionStr);
                }
                rows.add(integrateVo);
                backExt.add(columnVo.getNumber());
            } else {
                rows.add(columnVo);
            }
        }
        return new VDataFormulaVo(false, vDataFormulaVo.getType(), vDataFormulaVo.getModelNum(), vDataFormulaVo.getExtNum(),
                null, rows, returnFields, backExt, true);

    }

    /**
     * Keeps the text between the first "{" and the following "}" when both appear, then turns
     * doubled quotes into single quotes, so "{\"\"A\"\"}" gives "\"A\"".
     */
    public static String replaceQuotation(String sourceSuffix) {
        String sub = sourceSuffix;
        if (sourceSuffix.contains("{") && sourceSuffix.contains("}")) {
            sub = StringUtils.substringBetween(sourceSuffix, "{", "}");
        }
        return sub.replaceAll("\"\"", "\"");
    }


    /**
     * For CM, CM_ETX and RPT formulas, resolves the model from its displayed number and throws if
     * none is found. It then throws unless the model is in the user's limited model list or role
     * models for the matching application type. Other sources are not checked.
     */
    public static void hasPermission(VDataFormulaVo vDataFormulaVo) {
        if (vDataFormulaVo.getType() == VDataTypeEnum.CM || vDataFormulaVo.getType() == VDataTypeEnum.CM_ETX
                || vDataFormulaVo.getType() == VDataTypeEnum.RPT) {
            Long modelId = MemberReader.findModelIdByShowNum(vDataFormulaVo.getModelNum());
            if (modelId == null || modelId == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系%s不存在", "VDataFormulaPlugin_23", "fi-bcm-formplugin", vDataFormulaVo.getModelNum())));
            }
            if (vDataFormulaVo.getType() == VDataTypeEnum.CM || vDataFormulaVo.getType() == VDataTypeEnum.CM_ETX) {

                Set<Long> ids = new HashSet<>(16);
                // Allowed ids combine the limited model list with the role models granted for the
                // template list function.
                ids.addAll(MemberPermHelper.getLimitedModelListByUser());
                ids.addAll(BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                        "bcm_model", ApplicationTypeEnum.CM, "bcm_templatelist", "47150e89000000ac"));

                if (!ids.contains(modelId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("体系%s无权",
                            "VDataFormulaPlugin_22", "fi-bcm-formplugin", vDataFormulaVo.getModelNum())));
                }
            } else if (vDataFormulaVo.getType() == VDataTypeEnum.RPT) {
                Set<Long> ids = new HashSet<>(16);
                ids.addAll(MemberPermHelper.getLimitedModelListByUser());
                ids.addAll(BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                        "bcm_model", ApplicationTypeEnum.RPT, "bcm_templatelist", "47150e89000000ac"));

                if (!ids.contains(modelId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("体系%s无权",
                            "VDataFormulaPlugin_22", "fi-bcm-formplugin", vDataFormulaVo.getModelNum())));
                }
            }
        }
    }


}
