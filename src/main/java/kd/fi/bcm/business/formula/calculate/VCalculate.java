/*
 * Resolves cell-query formulas against a cube: each formula lists "dimension.member" parameters,
 * and the class completes, validates and answers them with one batched OLAP query. initFormula
 * first loads the model's dimensions into the shared maps, because every later step looks up
 * dimension numbers, order and user-defined dimensions there. It then fills default members (or
 * rebuilds exchange-rate formulas), checks that members exist, checks entity permissions, flags
 * formulas still missing dimensions and runs process conversions. execCalculate sorts each
 * formula's parameters by dimension sequence, merges all members per dimension into one query and
 * lets every formula read its value from the result map. Validation problems are recorded on the
 * formulas, and later steps skip formulas that already carry one.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查询单元格
 **/
public class VCalculate extends AbstractCalculate<VFormula> {

    /**
     * Lower-cased dimension short number mapped to the dimension number; lookups lower-case the
     * parameter prefix first, so prefix case does not matter.
     */
    protected Map<String, String> dimNumMap = new HashMap<>(16);
    /**
     * Dimension sequence (dseq), keyed by both the raw short number and the dimension number, so
     * sorting works from either key.
     */
    private Map<String, Integer> dimOrderMap = new HashMap<>(16);
    /**
     * Short numbers of the model's non-system dimensions; each gets a "<short>None" member when a
     * formula omits it.
     */
    protected List<String> userDefinedDim = new ArrayList<>(10);
    /**
     * Set when the model has the MYCOMPANY dimension, so default filling adds a member for it.
     */
    private boolean hasMC = false;

    @Override
    protected void initFormula() {
        // Must run first: every later step reads dimNumMap, dimOrderMap, userDefinedDim or hasMC.
        initDimNumMap();
        //处理参数
        handleDefaultParamVal();
        //检查公式中的成员是否存在
        checkMemberIsExit();
        // Runs after default filling, so a formula without an entity is checked against the
        // context org that was filled in.
        checkOrgPerm();
        // 检测缺失维度
        originalFormulas.forEach(f -> {
            // After default filling a complete formula has one parameter per model dimension, so a
            // count mismatch means some dimension is still absent; compareDim names which ones.
            if (!f.hasException() && f.getParamList().size() != dimNumMap.size()) {
                List<String> dims = ChkCheckServiceHelper.compareDim(f.getParamList(), dimNumMap);
                f.setException(new InvalidParamException(
                        String.format(ResManager.loadKDString("公式缺失维度“%1$s”。", "VCalculate_0", "fi-bcm-business", new Object[0]), dims)));
                log.error(String.format("V_initFormula() error:%s is empty", dims), f.getException());
            }
        });
        // 按过程拆分折算，失败时把错误信息记到对应公式上
        if (!_ctx.getConvertParam().isEmpty()) {
            // Each entry's key has the same "entity,process,currency" form that getConvertKey
            // builds, which is how conversion errors are matched to the formulas they concern.
            _ctx.getConvertParam().forEach((k, t) -> {
                Set<String> errmsgSet = ConvertServiceHelper.convert4ProcessSpilt(_ctx.getModelId(), _ctx.getScenario(),
                        _ctx.getYear(), _ctx.getPeriod(), t.p1, t.p2, t.p3, true);
                if (!CollectionUtil.isEmpty(errmsgSet)) {
                    originalFormulas.stream().filter(f -> k.equals(getConvertKey(f)))
                            .forEach(f -> f.setExceptionMsg(errmsgSet.toString()));
                }
            });
        }
    }

    /**
     * Builds the key for matching a formula to a conversion entry. With entity member A, process P
     * and currency C the key is "A,P,C"; a dimension the formula lacks stays empty, e.g. "A,P,"
     * with no currency.
     */
    private String getConvertKey(VFormula f) {
        String entityNum = "";
        String processNum = "";
        String currencyNum = "";
        for (ParamItem p : f.getParamList()) {
            String[] strArr = splitStr(p.toString());
            if (DimTypesEnum.ENTITY.getShortNumber().equals(strArr[0])) {
                entityNum = strArr[1];
            } else if (DimTypesEnum.PROCESS.getShortNumber().equals(strArr[0])) {
                processNum = strArr[1];
            } else if (DimTypesEnum.CURRENCY.getShortNumber().equals(strArr[0])) {
                currencyNum = strArr[1];
            }
        }
        return String.join(",", entityNum, processNum, currencyNum);
    }

    /**
     * Collects unpermitted and rate orgs from context properties and, when needCheckPerm is true,
     * from caches as well. A formula gets an exception when its entity is unpermitted and not a
     * rate org.
     */
    private void checkOrgPerm() {
        Set<String> noPermOrgs = new HashSet<>(16);
        if (_ctx.getProperty("noPermOrgs") instanceof Set) {
            noPermOrgs.addAll((Collection<? extends String>) _ctx.getProperty("noPermOrgs"));
        }

        Set<String> rateOrgs = new HashSet<>(16);
        if (_ctx.getProperty("rateOrgs") instanceof Set) {
            rateOrgs.addAll((Collection<? extends String>) _ctx.getProperty("rateOrgs"));
        }
        Object needCheckPerm = _ctx.getProperty("needCheckPerm");

        if (needCheckPerm instanceof Boolean && (Boolean) needCheckPerm) {
            String cubeNumber = _ctx.getCubeNumber();
            Long modelId = MemberReader.findModelIdByNum(cubeNumber);
            Set<String> noPermOrgsCache = DataCollectUtil.getNotPermNumsCache(modelId, "Entity");
            if (CollectionUtils.isNotEmpty(noPermOrgsCache)) {
                noPermOrgs.addAll(noPermOrgsCache);
            }
            // Rate orgs are entity members whose long number contains "RateEntity"; other members
            // map to null. The result is kept in the thread cache under the fixed key "rateOrgs",
            // which does not include the cube number.
            Set<String> rateOrgsCache = (Set<String>) ThreadCache.get("rateOrgs", () -> {
                return MemberReader.getAllNodeByDimNum("Entity", cubeNumber).stream().map(e -> {
                    if (e.getLongNumber().contains("RateEntity")) {
                        return e.getNumber();
                    }
                    return null;
                }).collect(Collectors.toSet());
            });
            if (CollectionUtils.isNotEmpty(rateOrgsCache)) {
                rateOrgs.addAll(rateOrgsCache);
            }
        }
        if (CollectionUtils.isNotEmpty(noPermOrgs)) {
            originalFormulas.forEach(f -> {
                if (f.hasException()) {
                    return;
                }
                f.getParamList().forEach(p -> {
                    String[] strArr = splitStr(p.toString());
                    if (DimTypesEnum.ENTITY.getShortNumber().equals(strArr[0])) {
                        String orgNum = strArr[1];
                        // A parent-qualified entity such as "P1_O1" is checked as the org "O1",
                        // the second underscore-separated segment.
                        if (orgNum.contains("_")) {
                            String[] parent2org = orgNum.split("_");
                            orgNum = parent2org[1];
                        }
                        // Rate orgs are exempt from the permission check even when they appear in
                        // the unpermitted set.
                        if (CollectionUtils.isEmpty(rateOrgs) || !rateOrgs.contains(orgNum)) {
                            if (noPermOrgs.contains(orgNum)) {
                                // The message shows the member as written in the formula plus the
                                // name of the org it resolves to.
                                f.setException(new KDBizException(String.format(ResManager.loadKDString("无权从组织“%s”获取数据。", "VCalculate_3", "fi-bcm-business", new Object[0]), strArr[1] + "|" + MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), orgNum).getName())));
                            }
                        }
                    }
                });
            });
        }
    }

    /**
     * Verifies each parameter's member exists in its dimension. Results are cached globally per
     * cube and formula text, so identical formulas are checked only once.
     */
    @SuppressWarnings("unchecked")
    private void checkMemberIsExit() {
        for (Formula f : originalFormulas) {
            if (f.hasException()) {
                continue;
            }
            Formula cachedFormula = (Formula) GlobalCacheServiceHelper
                    .getOrLoadChkCheckCache("checkMemberIsExit" + _ctx.getCubeNumber() + f, () -> {
                        for (ParamItem item : f.getParamList()) {
                            String[] splitArr = splitStr(item.toString());
                            IDNumberTreeNode member = MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
                                    dimNumMap.get(splitArr[0].toLowerCase(Locale.ENGLISH)), splitArr[1]);
                            if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
                                f.setException(new InvalidParamException("Member \"" + splitArr[1] + "\" not found"));
                            }
                        }
                        return f;
                    });
            // 缓存中是否存在异常
            if (cachedFormula.hasException()) {
                // On a cache hit the cached object is a different formula with the same text, so
                // its exception is copied onto the current one.
                f.setException(cachedFormula.getException());
            }
        }
    }

    /**
     * Validates each parameter's "dim.member" shape and dimension, then either rebuilds the
     * formula as an exchange-rate query or fills the missing default dimensions.
     */
    private void handleDefaultParamVal() {
        Map<String, String> dim2member = new HashMap<>(16);
        for (Formula f : originalFormulas) {
            if (f.hasException()) {
                continue;
            }
            // The map is reused across formulas and must be emptied so one formula's members do
            // not leak into the next.
            dim2member.clear();
            f.getParamList().removeIf(p -> StringUtils.isEmpty(p.toString()));
            for (ParamItem item : f.getParamList()) {
                String[] splitArr = splitStr(item.toString());
                // splitStr yields an empty array when there is no dot, so a length other than 2
                // means the parameter has no separator.
                if (splitArr.length != 2
                        || !dimNumMap.containsKey(splitArr[0].toLowerCase(Locale.ENGLISH))) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("无效参数“%s”。", "VCalculate_1", "fi-bcm-business", new Object[0]), item.toString())));
                    break;
                }
                dim2member.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
            }
            if (f.hasException()) {
                continue;
            }
            // 汇率科目，不予替换
            if (SysMembConstant.rateNumbers.contains(dim2member.get(DimTypesEnum.ACCOUNT.getShortNumber().toLowerCase(Locale.ENGLISH)))
                    || f instanceof ExcRateFormula) {
                // Exchange-rate formulas skip default filling, because exchangeRateAccountHandle
                // builds their full parameter list itself.
                exchangeRateAccountHandle(f, dim2member);
                continue;
            }
            fillDefaultParamItem(dim2member, f);
        }
    }

    /**
     * Replaces the whole parameter list. Only the account and the formula's year ("fy") and period
     * ("p") are kept; every other dimension gets a context value or a fixed member.
     */
    protected void exchangeRateAccountHandle(Formula f, Map<String, String> dim2member) {
        ParamList paramList = f.getParamList();
        paramList.clear();
        // Entity comes from the exchangeRate property and process from srcCurrency; each is added
        // only when that property is set.
        if (_ctx.getProperty("exchangeRate") != null) {
            paramList.add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + _ctx.getProperty("exchangeRate")));
        }
        paramList.add(new ParamItem(DimTypesEnum.ACCOUNT.getShortNumber() + "." + dim2member.get(DimTypesEnum.ACCOUNT.getShortNumber().toLowerCase(Locale.ENGLISH))));
        paramList.add(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber() + "." + _ctx.getScenario()));
        paramList.add(new ParamItem(
                DimTypesEnum.YEAR.getShortNumber() + "." + (dim2member.get("fy") != null ? dim2member.get("fy") : _ctx.getYear())));
        paramList.add(new ParamItem(
                DimTypesEnum.PERIOD.getShortNumber() + "." + (dim2member.get("p") != null ? dim2member.get("p") : _ctx.getPeriod())));
        if (_ctx.getProperty("srcCurrency") != null) {
            paramList.add(new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + _ctx.getProperty("srcCurrency")));
        }
        paramList.add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + _ctx.getCurrency()));
        // Audit-trail, change-type, MYCOMPANY, multi-GAAP and data-sort members are added only
        // when the cube or model has that dimension, while intercompany is always added.
        if (MemberReader.isExistAuditTrailDimension(_ctx.getCubeNumber())) {
            paramList.add(new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "ATNone"));
        }
        if (MemberReader.isExistChangeTypeDimension(_ctx.getCubeNumber())) {
            paramList.add(new ParamItem(DimTypesEnum.CHANGETYPE.getShortNumber() + "." + "EndingBalance"));
        }
        if (dimNumMap.containsValue(DimTypesEnum.MYCOMPANY.getNumber())) {
            paramList.add(new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber() + "." + DimTypesEnum.MYCOMPANY.getShortNumber() + "None"));
        }
        paramList.add(new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + "ICNone"));
        if (dimNumMap.containsValue(DimTypesEnum.MULTIGAAP.getNumber())) {
            paramList.add(new ParamItem(DimTypesEnum.MULTIGAAP.getShortNumber() + "." + DimTypesEnum.MULTIGAAP.getShortNumber() + "None"));
        }
        if (dimNumMap.containsValue(DimTypesEnum.DATASORT.getNumber())) {
            paramList.add(new ParamItem(DimTypesEnum.DATASORT.getShortNumber() + "." + "Actual"));
        }
        userDefinedDim.forEach(u -> {
            paramList.add(new ParamItem(u + "." + u + "None"));
        });
    }

    /**
     * Splits at the first dot only, so "X.a.b" gives ["X", "a.b"]; without a dot it returns an
     * empty array. Input is trimmed first.
     */
    private String[] splitStr(String param) {
        param = param.trim();
        int first = param.indexOf('.');
        if (first == -1) {
            return new String[0];
        }
        String dim = param.substring(0, first);
        String member = param.substring(first + 1);
        if (DimTypesEnum.PROCESS.getShortNumber().contentEquals(dim)) {
            // Any casing of the process member "ARPT" is normalised to upper case.
            if ("ARPT".equalsIgnoreCase(member)) {
                member = "ARPT";
            }
        }
        return new String[] { dim, member };
    }

    //填充缺失的默认维度
    private void fillDefaultParamItem(Map<String, String> dim2member, Formula f) {
        // dimKeys is a live view of dim2member, so keys added below are visible to later checks.
        Set<String> dimKeys = dim2member.keySet();
        if (!dimKeys.contains(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + _ctx.getOrg()));
            // Entity and process are recorded in dim2member because replaceOrgByBp reads both.
            dim2member.put(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH), _ctx.getOrg());
        }
        if (!dimKeys.contains(DimTypesEnum.YEAR.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + _ctx.getYear()));
        }
        if (!dimKeys.contains(DimTypesEnum.PERIOD.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + _ctx.getPeriod()));
        }
        if (!dimKeys.contains(DimTypesEnum.SCENARIO.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber() + "." + _ctx.getScenario()));
        }
        if (!dimKeys.contains(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + _ctx.getCurrency()));
        }
        if (!dimKeys.contains(DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber())));
            dim2member.put(DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH), (String) _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber()));
        }
        if (hasMC && !dimKeys.contains(DimTypesEnum.MYCOMPANY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            // The MYCOMPANY default is the context org, the same value used for a defaulted
            // entity.
            f.getParamList().add(new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber() + "." + _ctx.getOrg()));
        }
        // 自定义维度
        userDefinedDim.forEach(u -> {
            if (!dimKeys.contains(u.toLowerCase(Locale.ENGLISH))) {
                f.getParamList().add(new ParamItem(u + "." + u + "None"));
            }
        });
        // Runs last so it sees the final entity and process members, filled in or given.
        replaceOrgByBp(dim2member, f);
    }

    /**
     * For a process that isOrgRelaProcess accepts, a plain entity becomes "orgpnumber_org" built
     * from the context, when orgpnumber is set. For other processes a qualified entity is cut back
     * to its org, e.g. "P1_O1" becomes "O1".
     */
    private void replaceOrgByBp(Map<String, String> dim2member, Formula f) {
        if (OrgRelaProcessMembPool.isRelaProcess(dim2member.get(DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH)))) {
            if (!dim2member.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH)).contains("_")
                    && _ctx.getProperty("orgpnumber") != null) {
                String orgPnumber = _ctx.getProperty("orgpnumber") + "_" + _ctx.getOrg();
                replaceEntityParam(f, orgPnumber);
            }
        } else if (dim2member.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH)).contains("_")) {
            String[] split = dim2member.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH)).split("_");
            replaceEntityParam(f, split[1]);
        }
    }

    /**
     * Drops every parameter whose text starts with the entity short number and a dot
     * (case-sensitive), then appends the single replacement entity.
     */
    private void replaceEntityParam(Formula f, String orgNumber) {
        ParamList paramList = f.getParamList();
        paramList.removeIf(p -> {
            if (p.toString().startsWith(DimTypesEnum.ENTITY.getShortNumber() + ".")) {
                return true;
            }
            return false;
        });
        paramList.add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + orgNumber));
    }

    @Override
    protected void execCalculate(List<VFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        // Sorting gives every formula the same dimension order, which its parameter list keeps
        // after the query.
        sortFormulaParamList(formulas); //参数按照维度顺序排序

        // Orders dimensions by sequence so select fields and filters are added in model order;
        // keys are dimension numbers, which dimOrderMap also holds.
        TreeMap<String, Collection<String>> kvMap = new TreeMap<>(
                (k1, k2) -> dimOrderMap.get(k1) - dimOrderMap.get(k2));
        // A multimap merges members per dimension, so duplicates across formulas appear once in
        // the filter.
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        List<VFormula> resultFormula = new ArrayList<>();
        formulas.iterator().forEachRemaining(e -> {
            if (StringUtils.isEmpty(e.getExceptionMsg())) { // 过滤有错误信息的算子
                for (ParamItem p : e.getParamList()) {
                    String[] arrays = splitStr(p.toString());
                    dim2MembMap.put(dimNumMap.get(arrays[0].toLowerCase(Locale.ENGLISH)), arrays[1]);
                    resultFormula.add(e);
                }
            }
        });
        // Nothing to query when every formula carries an error message.
        if (dim2MembMap.isEmpty()) {
            return;
        }
        dim2MembMap.asMap().forEach((k, v) -> kvMap.put(k, v));

        // One query filters each dimension by the union of all requested members. The result
        // covers every combination, so each formula's own combination is included.
        SQLBuilder sql = new SQLBuilder(_ctx.getCubeNumber());
        kvMap.forEach((k, v) -> {
            sql.addSelectField(k);
            sql.addFilter(k, v.toArray(new String[0]));
        });
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Object> result = rs.asMap();
        // Each formula looks up its own value in the shared result map.
        resultFormula.forEach(f -> f.fillBack(result));
    }

    /**
     * The sorted order is cached per cube and formula text; initParam then applies the cached
     * list, so identical formulas are sorted once.
     */
    private void sortFormulaParamList(List<VFormula> formulas) {
        formulas.forEach(f -> {
            Formula cachedFormula = (Formula) GlobalCacheServiceHelper
                    .getOrLoadChkCheckCache("sortFormulaParamList" + _ctx.getCubeNumber() + f, () -> {
                        f.getParamList().sort((p1, p2) -> {
                            String s1 = dimNumMap.get(splitStr(p1.toString())[0].toLowerCase(Locale.ENGLISH));
                            String s2 = dimNumMap.get(splitStr(p2.toString())[0].toLowerCase(Locale.ENGLISH));

                            // The prefix is lower-cased and mapped to the dimension number, which
                            // dimOrderMap is also keyed by, so any prefix case finds its entry.
                            return dimOrderMap.get(s1) - dimOrderMap.get(s2);
                        });
                        return f;
                    });
            f.initParam(cachedFormula.getParamList());
        });
    }

    /**
     * Loads the cube's model dimensions and fills all four fields. The collections are only ever
     * added to, so a second call would append userDefinedDim entries again.
     */
    private void initDimNumMap() {
        BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "number,shortnumber,dseq,issysdimension",
                new QFBuilder().add("model.number", "=", _ctx.getCubeNumber()).toArray()).values().forEach(e -> {
                    //简码转小写作为键
            dimNumMap.put(e.getString("shortnumber").toLowerCase(Locale.ENGLISH), e.getString("number"));
            // Both keys are stored raw, so sorting by dimension number works whatever the short
            // number's case.
            dimOrderMap.put(e.getString("shortnumber"), e.getInt("dseq"));
            dimOrderMap.put(e.getString("number"), e.getInt("dseq"));
            if (DimTypesEnum.MYCOMPANY.getNumber().equals(e.getString("number"))) {
                hasMC = true;
            }
            // Non-system dimensions are user-defined and receive "None" defaults during filling.
            if (!e.getBoolean("issysdimension")) {
                userDefinedDim.add(e.getString("shortnumber"));
            }
        });
    }
}
