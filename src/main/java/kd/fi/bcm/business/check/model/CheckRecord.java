/*
 * Holds one check record: header dimensions, a list of Entry lines, and the settings that decide
 * how a gap between the own-side lines (ab true) and the other-side lines of a line group is
 * absorbed. diffProcess works on one group key at a time and takes that group's two totals. It
 * classifies the group into recordTypeEnumMap, stamps mode, method and adjustment type on the
 * group's lines, and then either stops or runs one of four strategies. Each strategy either fills
 * the group's unfilled difference line (dc -1, di true) from a template difference item, or
 * spreads the gap over existing lines' elimination amounts and flags them merged.
 * dealRecordTypeEnum then folds the per-group classes into one record type.
 */
package kd.fi.bcm.business.check.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.diff.DiffHandler;
import kd.fi.bcm.business.check.diff.IDiff;
import kd.fi.bcm.business.check.diff.IDiffEntry;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckRecordTypeEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * Implements IDiff. The header fields below (modelid, sceneid, yearid, periodid, processid,
 * currencyid, orgmap, tmpl) are read by the difference strategies and copied onto the difference
 * line they fill, so they must be set before diffProcess runs.
 */
public class CheckRecord implements IDiff {
    /**
     * Template whose difference-item entries (isDiffitem) supply account, direction and dimensions
     * for a filled difference line. Each strategy keeps the entries whose entry group matches the
     * group key prefix, and falls back to entry group "0" when none match.
     */
    private CheckTmpl tmpl;
    // 联查单据 ID
    private Long id;
    // 单据编号
    private String number;
    // 抵消方式
    private int elimType;
    // 差异处理方式
    private int diffMode;
    // 差异处理分配方法
    private int diffMethod;
    // 状态
    private int status;
    /* 单据信息 */
    private Long modelid;
    private Long sceneid;
    private Long yearid;
    private Long periodid;
    private Long audittrailid;
    private Long currencyid;
    private Long processid;
    private Long multigaapid;
    private Long datasortid;
    private Long creatorid;
    private Date createtime;
    private Long modifierid;
    private Date modifytime;
    private Long entityid;
    /**
     * difference and difference2 are only stored and returned through IDiff; no method in this
     * class computes them.
     */
    private BigDecimal difference;
    private BigDecimal difference2;
    private Map<String, String> orgmap; // 原始的单据 <公司组合, 合并主体>，用于提取顺序
    private String checkconfig; // 分组维度配置
    // 一条单据多个分录
    private List<Entry> entries;

    /* 转换金额 用于本币折本币 */
    private Long myentityid;
    private String myentityNum;
    private Long opentityid;
    private String opentityNum;
    private BigDecimal myecmoney;
    private BigDecimal opecmoney;
    private String mycvtpath;
    private String opcvtpath;
    private BigDecimal myrate;
    private BigDecimal oprate;
    private BigDecimal mycvtmoney;
    private BigDecimal opcvtmoney;
    private BigDecimal cvtdifmoney;
    /**
     * Per-group classification written by dealEntryRecordType. It must be non-null before
     * diffProcess runs, because that method puts into it without a null check. dealRecordTypeEnum
     * later reduces its values to recordTypeEnum.
     */
    private Map<String, CheckRecordTypeEnum> recordTypeEnumMap;
    /**
     * Summary type set only by dealRecordTypeEnum. It has no setter and stays null until that
     * method runs.
     */
    private CheckRecordTypeEnum recordTypeEnum;
    /**
     * Group key to diff mode. diffProcess reads it only in CUSTOM mode, and a group missing here
     * gets MANUAL.
     */
    private Map<String, Integer> groupDiffMap;
    /**
     * Group key to string settings. The keys read are "diffmethod" and "default_diffmethod" in
     * diffProcess, and "diffitem", "dc" and "forceIsDC" in diffProcessDiffItem. The debit/credit
     * paths write "forceIsDC" before calling back into the difference-item path.
     */
    private Map<String, Map<String, String>> paramMap = new HashMap(16);
    /**
     * When true, a gap is abSum plus baSum; otherwise it is abSum minus baSum. It also decides
     * whether a difference line's direction comes from the sign of that gap or from the template
     * entry's own dc.
     */
    private boolean isSingleDC;

    @Override
    public boolean isSingleDC() {
        return isSingleDC;
    }

    @Override
    public void setSingleDC(boolean isSingleDC) {
        this.isSingleDC = isSingleDC;
    }

    public Long getMyentityid() {
        return myentityid;
    }

    public void setMyentityid(Long myentityid) {
        this.myentityid = myentityid;
    }

    public String getMyentityNum() {
        return myentityNum;
    }

    public void setMyentityNum(String myentityNum) {
        this.myentityNum = myentityNum;
    }

    public Long getOpentityid() {
        return opentityid;
    }

    public void setOpentityid(Long opentityid) {
        this.opentityid = opentityid;
    }

    public String getOpentityNum() {
        return opentityNum;
    }

    public void setOpentityNum(String opentityNum) {
        this.opentityNum = opentityNum;
    }

    public BigDecimal getMyecmoney() {
        return myecmoney;
    }

    public void setMyecmoney(BigDecimal myecmoney) {
        this.myecmoney = myecmoney;
    }

    public BigDecimal getOpecmoney() {
        return opecmoney;
    }

    public void setOpecmoney(BigDecimal opecmoney) {
        this.opecmoney = opecmoney;
    }

    public String getMycvtpath() {
        return mycvtpath;
    }

    public void setMycvtpath(String mycvtpath) {
        this.mycvtpath = mycvtpath;
    }

    public String getOpcvtpath() {
        return opcvtpath;
    }

    public void setOpcvtpath(String opcvtpath) {
        this.opcvtpath = opcvtpath;
    }

    public BigDecimal getMyrate() {
        return myrate;
    }

    public void setMyrate(BigDecimal myrate) {
        this.myrate = myrate;
    }

    public BigDecimal getOprate() {
        return oprate;
    }

    public void setOprate(BigDecimal oprate) {
        this.oprate = oprate;
    }

    public BigDecimal getMycvtmoney() {
        return mycvtmoney;
    }

    public void setMycvtmoney(BigDecimal mycvtmoney) {
        this.mycvtmoney = mycvtmoney;
    }

    public BigDecimal getOpcvtmoney() {
        return opcvtmoney;
    }

    public void setOpcvtmoney(BigDecimal opcvtmoney) {
        this.opcvtmoney = opcvtmoney;
    }

    public BigDecimal getCvtdifmoney() {
        return cvtdifmoney;
    }

    public void setCvtdifmoney(BigDecimal cvtdifmoney) {
        this.cvtdifmoney = cvtdifmoney;
    }

    @Override
    public CheckTmpl getTmpl() {
        return tmpl;
    }

    public void setTmpl(CheckTmpl tmpl) {
        this.tmpl = tmpl;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getElimType() {
        return elimType;
    }

    public void setElimType(int elimType) {
        this.elimType = elimType;
    }

    public int getDiffMode() {
        return diffMode;
    }

    @Override
    public void setDiffMode(int diffMode) {
        this.diffMode = diffMode;
    }

    public int getDiffMethod() {
        return diffMethod;
    }

    public void setDiffMethod(int diffMethod) {
        this.diffMethod = diffMethod;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getSceneid() {
        return sceneid;
    }

    public void setSceneid(Long sceneid) {
        this.sceneid = sceneid;
    }

    public Long getYearid() {
        return yearid;
    }

    public void setYearid(Long yearid) {
        this.yearid = yearid;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getAudittrailid() {
        return audittrailid;
    }

    public void setAudittrailid(Long audittrailid) {
        this.audittrailid = audittrailid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public Long getProcessid() {
        return processid;
    }

    public void setProcessid(Long processid) {
        this.processid = processid;
    }

    public Long getMultigaapid() {
        return multigaapid;
    }

    public void setMultigaapid(Long multigaapid) {
        this.multigaapid = multigaapid;
    }

    public Long getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(Long creatorid) {
        this.creatorid = creatorid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getModifierid() {
        return modifierid;
    }

    public void setModifierid(Long modifierid) {
        this.modifierid = modifierid;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public Long getEntityid() {
        return entityid;
    }

    public void setEntityid(Long entityid) {
        this.entityid = entityid;
    }

    public Long getDatasortid() {
        return datasortid;
    }

    public void setDatasortid(Long datasortid) {
        this.datasortid = datasortid;
    }

    @Override
    public BigDecimal getDifference() {
        return difference;
    }

    @Override
    public void setDifference(BigDecimal difference) {
        this.difference = difference;
    }

    @Override
    public BigDecimal getDifference2() {
        return difference2;
    }

    @Override
    public void setDifference2(BigDecimal difference2) {
        this.difference2 = difference2;
    }

    /**
     * Returns the live list. diffProcessAbsBigOrAbsSmall appends a copied line to it, so whatever
     * list is set here must accept add.
     */
    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public Map<String, String> getOrgmap() {
        return orgmap;
    }

    public void setOrgmap(Map<String, String> orgmap) {
        this.orgmap = orgmap;
    }

    public String getCheckconfig() {
        return checkconfig;
    }

    public void setCheckconfig(String checkconfig) {
        this.checkconfig = checkconfig;
    }

    public Map<String, CheckRecordTypeEnum> getRecordTypeEnumMap() {
        return recordTypeEnumMap;
    }

    public void setRecordTypeEnumMap(Map<String, CheckRecordTypeEnum> recordTypeEnumMap) {
        this.recordTypeEnumMap = recordTypeEnumMap;
    }

    public CheckRecordTypeEnum getRecordTypeEnum() {
        return recordTypeEnum;
    }

    public Map<String, Integer> getGroupDiffMap() {
        return groupDiffMap;
    }

    @Override
    public void setGroupDiffMap(Map<String, Integer> groupDiffMap) {
        this.groupDiffMap = groupDiffMap;
    }

    @Override
    public void setParamMap(Map<String, Map<String, String>> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Folds the per-group classes into one record type. A single distinct value across all groups
     * becomes the record's type, two or more distinct values give MULTIPLE_TYPE, and a null map
     * gives NORMAL. An empty map yields a zero-size set and so MULTIPLE_TYPE. Example: {g1:
     * SINGLE_DATA, g2: SINGLE_DATA} gives SINGLE_DATA; adding g3: NORMAL gives MULTIPLE_TYPE.
     */
    @Override
    public void dealRecordTypeEnum() {
        if (recordTypeEnumMap != null) {
            Set<CheckRecordTypeEnum> groupRecordType = new HashSet<>(recordTypeEnumMap.values());
            if (groupRecordType.size() == 1) {
                this.recordTypeEnum = groupRecordType.iterator().next();
            } else {
                this.recordTypeEnum = CheckRecordTypeEnum.MULTIPLE_TYPE;
            }
        } else {
            this.recordTypeEnum = CheckRecordTypeEnum.NORMAL;
        }
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    /**
     * Steps run in a fixed order for one group. First the group is classified. Then mode, method
     * and adjustment type are stamped on every line of the group, difference lines included. In
     * CUSTOM mode, mode and method are replaced by the group's own settings and re-stamped.
     * Finally the method either stops early or dispatches to one strategy. Outside CUSTOM mode
     * param stays a fresh empty map, so the strategies see no diffitem, dc or forceIsDC setting.
     */
    @Override
    public void diffProcess(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, int diffMethod) {
        // 将当前分组下的 Entry类型拆分成 单借单贷、单边、多借多贷
        dealEntryRecordType(groupKey, abSum, baSum);
        // Empty placeholder used outside CUSTOM mode; strategies may still put forceIsDC into it.
        Map<String, String> param = new HashMap(16);
        // 差异调整类型：合计相等为3，否则为2
        setEntryDiffMode(groupKey, diffMode, diffMethod, abSum.compareTo(baSum) == 0 ? "3" : "2");
        // 按差异项处理方式处理
        if (diffMode == DiffModeEnum.CUSTOM.getValue()) {
            // getOrDefault returns the map already stored in paramMap when one exists. Any later
            // put by a strategy (forceIsDC) therefore lands in that stored map for this group key.
            param = paramMap.getOrDefault(groupKey, new HashMap<>(16));
            // 取分组配置的差异处理方式，未配置时默认为3
            diffMode = groupDiffMap.getOrDefault(groupKey, DiffModeEnum.MANUAL.getValue());
            // The group's own "diffmethod" key is preferred and "default_diffmethod" is read only
            // when that key is absent. A present but empty "diffmethod" therefore also ends in
            // DIFFITEM below.
            String d = param.get(param.containsKey("diffmethod") ? "diffmethod" : "default_diffmethod");
            if (StringUtils.isEmpty(d)) {
                diffMethod = DiffMethodEnum.DIFFITEM.getValue();
            } else {
                // parseInt throws NumberFormatException on a non-numeric setting.
                diffMethod = Integer.parseInt(d);
            }
            // 差异项单据 先判断本位币是否平衡 平衡后再判断合计是否平衡
            Map<Boolean, BigDecimal> ocValueMap = calculateOcValue(groupKey);
            String diffType;
            // true holds the own-side base-currency total and false the other side's. The group
            // counts as balanced in base currency when one is the exact negation of the other,
            // e.g. 500 and -500.
            BigDecimal myocMoney = ocValueMap.get(Boolean.TRUE);
            BigDecimal opocMoney = ocValueMap.get(Boolean.FALSE);
            // Worked cases: own 500, other -500 and abSum equal to baSum give type 3; the same
            // base totals with unequal sums give 2; own 500, other -480 give 1 whatever the sums
            // are.
            if (myocMoney.compareTo(opocMoney.negate()) == 0) {
                if (abSum.compareTo(baSum) == 0) {
                    diffType = "3";
                } else {
                    diffType = "2";
                }
            } else {
                diffType = "1";
            }
            // Overwrites the mode, method and type stamped at the start with the group's own
            // values.
            setEntryDiffMode(groupKey, diffMode, diffMethod, diffType);
        }
        // 合计相等（差异处理方式2按最大行/倒序分配时除外）或差异处理方式为3、5、8时，不生成差异分录
        if (abSum.compareTo(baSum) == 0 && (diffMode != DiffModeEnum.SMALL.getValue()
            || (diffMethod != DiffMethodEnum.MAXLINE.getValue() && diffMethod != DiffMethodEnum.ORDERLINE.getValue()))
            || diffMode == DiffModeEnum.DIRECT.getValue()
            || diffMode == DiffModeEnum.MANUAL.getValue()
            || diffMode == DiffModeEnum.ZERO.getValue()) {
            // Mode and method are re-stamped with a null type, so the adjustment type set earlier
            // stays on the lines.
            if (diffMode == DiffModeEnum.DIRECT.getValue() || diffMode == DiffModeEnum.MANUAL.getValue() || diffMode == DiffModeEnum.ZERO.getValue()) {
                setEntryDiffMode(groupKey, diffMode, diffMethod, null);
            }
            // DIRECT flags every line of the group, difference line included, as merged without
            // changing any amount. MANUAL and ZERO change nothing further. All early exits leave
            // the unfilled difference line as it is.
            if (diffMode == DiffModeEnum.DIRECT.getValue()) {
                List<Entry> groupEntries = getEntries().stream().filter(e -> groupKey.equals(e.getGroup())).collect(Collectors.toList());
                groupEntries.forEach(e -> e.setMerge(true));
            }
            return;
        }
        // Dispatch order matters. DIFFITEM and MAXMAPPING are chosen by method whatever the mode.
        // Only after them does the mode pick between the debit/credit path and the BIG/SMALL path.
        if (diffMethod == DiffMethodEnum.DIFFITEM.getValue()) {
            diffProcessDiffItem(groupKey, abSum, baSum, diffMode, param);
        } else if (diffMethod == DiffMethodEnum.MAXMAPPING.getValue()) {
            diffProcessMaxMapping(groupKey, abSum, baSum, diffMode, param);
        } else if (diffMode != DiffModeEnum.BIG.getValue() && diffMode != DiffModeEnum.SMALL.getValue()) {
            diffProcessDebitOrCredit(groupKey, abSum, baSum, diffMode, diffMethod, param);
        } else {
            diffProcessAbsBigOrAbsSmall(groupKey, abSum, baSum, diffMode, diffMethod, param);
        }
    }

    /**
     * 跨账单行折算 + 分配方法映射汇总 的处理方法
     *
     * @param groupKey 分组
     * @param abSum    本方数合计
     * @param baSum    对方数合计
     * @param diffMode 差异处理方式
     * @param param    参数信息
     */
    private void diffProcessMaxMapping(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, Map<String, String> param) {
        // Keys built by Entry.getGroup start with the template entry group and '@', so the text
        // before the first '@' selects which difference templates apply. A key without '@' uses
        // group "1". Example: "2@101& & & & & & " gives "2".
        String diffGroup = "1";
        if (groupKey.contains(String.valueOf('@'))) {
            diffGroup = groupKey.split(String.valueOf('@'))[0];
        }
        // The line to fill is the group's first difference line still carrying dc -1. When there
        // is none, the method does nothing at all.
        Optional<Entry> recEntries = getEntries().stream().filter(e -> e.getDc() == -1 && e.isDi() && groupKey.equals(e.getGroup())).findFirst();
        if (recEntries.isPresent()) {
            final String finalDiffGroup = diffGroup;
            // Difference templates of the matching entry group. The fallback to group "0" happens
            // only when this list is empty.
            List<CheckTmpl.Entry> tmplList = getTmpl().getEntries().stream().filter(CheckTmpl.Entry::isDiffitem).filter(e -> finalDiffGroup.equals(e.getEntrygroup())).collect(Collectors.toList());
            if (tmplList.isEmpty()) {
                //若没找到对应分组的差异项 则读取默认分组
                tmplList = getTmpl().getEntries().stream().filter(CheckTmpl.Entry::isDiffitem).filter(e -> "0".equals(e.getEntrygroup())).collect(Collectors.toList());
            }
            if (tmplList.isEmpty()) {
                // 未配置差异项模版则不抽分录
                return;
            }

            // isAb and isDc start false and are set only on the paths below that need them.
            boolean isAb = false;
            boolean isDc = false;
            // Example without single debit/credit: abSum 300 and baSum 280 give 20. With it, abSum
            // 300 and baSum -280 give 20.
            BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
            Optional<Entry> maxEntry;
            if (diffMode != DiffModeEnum.BIG.getValue() && diffMode != DiffModeEnum.SMALL.getValue()) {
                // isDcType is true for DEBIT. Regular lines of the group are bucketed by dc == 1,
                // so the true bucket holds debit lines and the false bucket the rest.
                boolean isDcType = diffMode == DiffModeEnum.DEBIT.getValue();
                Map<Boolean, List<Entry>> entryMap = getEntries().stream()
                    .filter(e -> !e.isDi() && groupKey.equals(e.getGroup()))
                    .collect(Collectors.groupingBy(e -> e.getDc() == 1));
                List<Entry> entries = entryMap.get(isDcType);
                if (entries == null) {
                    // 该组没有需要处理的差异项
                    param.put("forceIsDC", Boolean.valueOf(isDcType).toString());
                    diffProcessDiffItem(groupKey, abSum, baSum, DiffModeEnum.BIG.getValue(), param);
                    return;
                }
                // The requested side has lines but the opposite side has none. Every regular line
                // of the group is then flagged merged with both elimination amounts zero, and the
                // difference line stays unfilled.
                if (entryMap.get(!isDcType) == null) {
                    Set<Entry> groupEntries = getEntries().stream()
                        .filter(e -> !e.isDi() && groupKey.equals(e.getGroup()))
                        .collect(Collectors.toSet());
                    groupEntries.forEach(e -> {
                        e.setEntrydebelimvalue(BigDecimal.ZERO);
                        e.setEntrycreelimvalue(BigDecimal.ZERO);
                        e.setMerge(true);
                    });
                    return;
                }
                // The largest absolute value wins and a null value counts as zero. Because
                // Stream.max keeps the earlier element on a tie, the first such line in list order
                // wins.
                maxEntry = entries.stream().max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue().abs()));
            } else {
                // For BIG/SMALL the side comes from getGroupDataAbAndDc. The filter keeps lines
                // whose ab flag differs from isAb. Sorting by template seq before max makes the
                // lowest seq win a tie.
                Pair<Boolean, Boolean> abAndDc = getGroupDataAbAndDc(abSum, baSum, diffMode, null);
                isAb = abAndDc.p1;
                boolean finalIsAb = isAb;
                maxEntry = getEntries().stream()
                    .filter(e -> !e.isDi() && groupKey.equals(e.getGroup()))
                    .filter(e -> e.isAb() ^ finalIsAb)
                    .sorted(Comparator.comparingInt(e -> e.getTmplEntry().getSeq()))
                    .max(Comparator.comparing(e -> e.getValue().abs()));
            }
            // 借贷金额最大的那方
            if (maxEntry.isPresent()) {
                // Only DEBIT and CREDIT take the side from the largest line. BIG and SMALL keep
                // the side from getGroupDataAbAndDc, and other modes keep false.
                if (diffMode == DiffModeEnum.CREDIT.getValue() || diffMode == DiffModeEnum.DEBIT.getValue()) {
                    isAb = maxEntry.get().ab;
                }
                // The mapping account configured on the largest line's template entry becomes the
                // difference line's account.
                Long mappingAccountId = maxEntry.get().getTmplEntry().getMappingAccountId();
                IDNumberTreeNode mappingAccountNode = MemberReader.findMemberById(getModelid(), "bcm_accountmembertree", mappingAccountId);
                boolean isAccountOffset = mappingAccountNode.getProperty("accountpart.isaccountoffset") == null ? false : (boolean) mappingAccountNode.getProperty("accountpart.isaccountoffset");

                // The mapping account is used only when all of these hold: it was found, it is a
                // leaf, its accountpart.isaccountoffset property is true, and its storage type
                // index is in the real-storage set. Otherwise the difference-item path runs in BIG
                // mode.
                if (mappingAccountNode != IDNumberTreeNode.NotFoundTreeNode && mappingAccountNode.isLeaf() && isAccountOffset && StorageTypeEnum.getRealStorageEnumIndexs().contains(mappingAccountNode.getStorageType().index)) {
                    // The line's direction is the opposite of what DrCRDirectEnum.isDc reports for
                    // the account's drcrdirect property. The template entry's own dc plays no part
                    // in it.
                    isDc = !DrCRDirectEnum.isDc((String) mappingAccountNode.getProperty("drcrdirect"));
                    boolean finalIsDc = isDc;
                    int entryDc = -1;
                    CheckTmpl.Entry tmplEntry;
                    // One template is used as it is. With two, the one whose direction matches
                    // isDc is preferred, else the other. Three or more leave the difference line
                    // unfilled.
                    if (tmplList.size() == 1) {
                        tmplEntry = tmplList.get(0);
                    } else if (tmplList.size() == 2) {
                        Optional<CheckTmpl.Entry> entryOptional = tmplList.stream().filter(e -> (e.getDc() == 1) == finalIsDc).findFirst();
                        if (entryOptional.isPresent()) {
                            tmplEntry = entryOptional.get();
                        } else {
                            Optional<CheckTmpl.Entry> entryOptional2 = tmplList.stream().filter(e -> (e.getDc() == 1) == !finalIsDc).findFirst();
                            if (entryOptional2.isPresent()) {
                                tmplEntry = entryOptional2.get();
                            } else {
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                    // entryDc follows the account-derived direction: 1 for debit, 0 for credit.
                    entryDc = isDc ? 1 : 0;
                    // Without single debit/credit the gap is negated for a debit line, and
                    // MAPPINGBIG then turns a negative amount into a positive one on the opposite
                    // side. Example: value 20 with isDc true gives -20; in MAPPINGBIG entryDc
                    // flips from 1 to 0 and the amount becomes 20.
                    if (!isSingleDC()) {
                        value = isDc ? value.negate() : value;
                        // 差异处理方式11且金额小于0时，借贷方向反转
                        if (value.doubleValue() < 0 && diffMode == DiffModeEnum.MAPPINGBIG.getValue()) {
                            entryDc = 1 - entryDc;
                            value = value.negate();
                        }
                    }

                    // 差异项填入获取借方科目
                    Entry entry = recEntries.get();
                    // Seq 0 marks a difference line. Setting dc replaces the -1 placeholder, so
                    // later scans no longer see this line as unfilled.
                    entry.setTmplEntry(tmplEntry);
                    entry.setSeq(0);
                    entry.setDc(entryDc);
                    // 差异处理方式9、10时，按照最大行的本对方处理
                    if (diffMode == DiffModeEnum.DEBIT.getValue() || diffMode == DiffModeEnum.CREDIT.getValue()) {
                        entry.setAb(maxEntry.get().ab);
                    } else {
                        entry.setAb(isAb);
                    }
                    // Scene, year, period and process come from the record header, not from the
                    // group's lines.
                    entry.setEntryscene(getSceneid());
                    entry.setEntryyear(getYearid());
                    entry.setEntryperiod(getPeriodid());
                    entry.setEntryprocess(getProcessid());

                    // 取本期的EntityMap间对;合并主体，并设置
                    String small = null, big = null;
                    // Only the first key yielded by the orgmap iterator is read, and it must split
                    // on '&' into at least two numbers. The two are ordered with String.compareTo,
                    // so small and big do not depend on which was written first. Example: key
                    // "B01&A01" gives small A01 and big B01.
                    if (orgmap != null && orgmap.size() > 0) {
                        String pair = orgmap.keySet().iterator().next();
                        String[] ps = pair.split(String.valueOf('&'));
                        if (ps[0].compareTo(ps[1]) < 0) {
                            small = ps[0];
                            big = ps[1];
                        } else {
                            big = ps[0];
                            small = ps[1];
                        }
                    }
                    // Ids start at 0L. The company id comes from the template's internal company
                    // dimension, with 0L handed to the helper as the last argument.
                    // setICCompanyByElimTmpl may replace it below.
                    entry.setEntryorg(0L);
                    entry.setEntrymycompany(0L);
                    entry.setEntrycompany(getUserDefineDimId(tmplEntry, PresetConstant.INTERNALCOMPANY_DIM, 0L));
                    // The own side takes the smaller number as my company and the other side the
                    // bigger. The org number is the orgmap value for "mycompany&company" when that
                    // exact key exists, else mycompany. With orgmap {"B01&A01": "E1"}: isAb true
                    // looks up "A01&B01", finds nothing and uses A01; isAb false finds "B01&A01"
                    // and uses E1.
                    String mycompany = (isAb) ? small : big;
                    String company = (!isAb) ? small : big;
                    String entity = orgmap == null ? null : orgmap.get(mycompany + '&' + company);
                    entry.setEntryorgnumber(entity == null ? mycompany : entity);
                    // A non-zero my-company id on the template overrides the number derived from
                    // orgmap.
                    if (tmplEntry.getMycompany() != null && tmplEntry.getMycompany() != 0L) {
                        entry.setEntrymycompany(tmplEntry.getMycompany());
                        entry.setEntrymycompanynumber(tmplEntry.getMycompanyNumber());
                    } else {
                        entry.setEntrymycompanynumber(mycompany);
                    }
                    entry.setEntrycompanynumber(company);
                    // Runs after the company number is set, so a single configured elimination
                    // company replaces it.
                    setICCompanyByElimTmpl(tmplEntry, entry);

                    // The mapping account goes into the debit account field when isDc is true,
                    // else into the credit field; the other field gets 0L.
                    entry.setEntrydebitaccout(isDc ? mappingAccountId : 0L);
                    entry.setEntrycreditaccout(!isDc ? mappingAccountId : 0L);
                    entry.setMappingAccountId(mappingAccountId);
                    entry.setEntrychangetype(tmplEntry.getChangetype());
                    entry.setEntrymultigaap(tmplEntry.getRule());
                    entry.setEntrydatasort(tmplEntry.getDatasort());
                    entry.setEntrycurrency(getCurrencyid());
                    entry.setEntrydim1(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(0), entry.getEntrydim1()));
                    entry.setEntrydim2(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(1), entry.getEntrydim2()));
                    entry.setEntrydim3(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(2), entry.getEntrydim3()));
                    entry.setEntrydim4(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(3), entry.getEntrydim4()));
                    entry.setEntrydim5(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(4), entry.getEntrydim5()));
                    entry.setEntrydim6(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(5), entry.getEntrydim6()));
                    entry.setEntryaudittrail(getUserDefineDimId(tmplEntry, "audittrail", entry.getEntryaudittrail()));
                    // The amount goes to debit or credit by entryDc, not by isDc. In MAPPINGBIG
                    // after a flip, the amount therefore sits on the opposite side from the
                    // account field set above.
                    entry.setEntrydebit(entryDc == 1 ? value : BigDecimal.ZERO);
                    entry.setEntrycredit(entryDc != 1 ? value : BigDecimal.ZERO);
                    // 差异分录金额为抵消值
                    entry.setEntrydebelimvalue(BigDecimal.ZERO);
                    entry.setEntrycreelimvalue(BigDecimal.ZERO);
                } else {
                    // 映射汇总未找到对应科目时，按照差异项逻辑处理
                    diffProcessDiffItem(groupKey, abSum, baSum, DiffModeEnum.BIG.getValue(), param);
                }
            } else {
                // No regular line exists on the chosen side, so the difference-item path runs in
                // BIG mode.
                diffProcessDiffItem(groupKey, abSum, baSum, DiffModeEnum.BIG.getValue(), param);
            }

        }
    }

    /**
     * 将当前分组下的 Entry类型拆分成 单借单贷、单边、多借多贷
     * 类型决定了当前 Entry 分录行的拆分类型以及根据 Entry 制造的差异 entry
     *
     * @param groupKey 当前分组
     * @param abSum    当前分组的 本方合计
     * @param baSum    当前分组的 对方合计
     */
    private void dealEntryRecordType(String groupKey, BigDecimal abSum, BigDecimal baSum) {
        // 非单借单贷时对方合计取反
        baSum = isSingleDC() ? baSum : baSum.negate();

        // 根据 group 过滤出当前组别下不是差异项的 Entry，并按照是否本方分组
        Map<Boolean, List<Entry>> groupEntries = getEntries().stream()
            .filter(e -> !e.isDi() && groupKey.equals(e.getGroup()))
            .collect(Collectors.groupingBy(e -> e.isAb()));
        // groupingBy creates no key for a side with no lines, so a missing side becomes an empty
        // list here.
        List<Entry> abEntries = groupEntries.get(Boolean.TRUE) == null ? new ArrayList<>(1) : groupEntries.get(Boolean.TRUE);
        List<Entry> baEntries = groupEntries.get(Boolean.FALSE) == null ? new ArrayList<>(1) : groupEntries.get(Boolean.FALSE);

        // 按模板分录序号排序
        abEntries = abEntries.stream().sorted(Comparator.comparingInt(e -> e.getTmplEntry().getSeq())).collect(Collectors.toList());
        baEntries = baEntries.stream().sorted(Comparator.comparingInt(e -> e.getTmplEntry().getSeq())).collect(Collectors.toList());

        // 本方和对方只有一方有数据则为单边
        if (CollectionUtils.isEmpty(abEntries) ^ CollectionUtils.isEmpty(baEntries)) {
            // XOR is true when exactly one side has lines. When both sides are empty, the group
            // falls through to the later checks.
            getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.SINGLE_DATA);
            return;
        }
        // 分别取出该组下本方和对方的分录行的借贷标识去重后的结果集合
        Set<Integer> abDc = abEntries.stream().map(Entry::getDc).collect(Collectors.toSet());
        // These are the distinct dc flags per side. {1} on both sides means every line is a debit,
        // e.g. own debits 100 and 50 against other debits 80, which is classed SAME_ACCOUNT_DC.
        Set<Integer> baDc = baEntries.stream().map(Entry::getDc).collect(Collectors.toSet());
        // 0 为贷 1 为借
        if (abDc.size() == 1 && baDc.size() == 1 && abDc.containsAll(baDc)) {
            // 本对方分录借贷方只有一个且相同
            getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.SAME_ACCOUNT_DC);
            return;
        }

        // baSum was negated earlier unless single debit/credit is on. So for a normal group, abSum
        // 100 with baSum -100 compares 100 against 100 and is classed SAME_AMOUNT_SIGN; two zero
        // sums also match.
        if (abSum.signum() == baSum.signum()) {
            getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.SAME_AMOUNT_SIGN);
            return;
        }
        // 将本方和对方相负数的分录去除
        Iterator<Entry> abIterator = abEntries.iterator();
        // Each own-side line cancels the first remaining other-side line holding exactly its
        // negated value. compareTo is used, so scale is ignored, and each line is used at most
        // once. The lists are the sorted copies, so getEntries() is untouched. Example: own [100,
        // 50], other [-50, -30] leave own [100] and other [-30], classed NORMAL.
        while (abIterator.hasNext()) {
            Entry abNext = abIterator.next();
            Iterator<Entry> baIterator = baEntries.iterator();
            while (baIterator.hasNext()) {
                Entry baNext = baIterator.next();
                if (abNext.getValue().compareTo(baNext.getValue().negate()) == 0) {
                    abIterator.remove();
                    baIterator.remove();
                    break;
                }
            }
        }
        // 去除相抵分录后只剩一方有数据
        if (CollectionUtils.isEmpty(abEntries) ^ CollectionUtils.isEmpty(baEntries)) {
            getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.AFTER_SINGLE_DATA);
            return;
        }
        // Reached when both sides still hold lines after cancelling, or when both became empty.
        getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.NORMAL);
    }

    /**
     * 计算当前组本位币合计
     *
     * @param groupKey 当前分组
     * @return Map<Boolean, BigDecimal>
     * Key：true 本方，false 对方
     * value:本位币合计
     */
    private Map<Boolean, BigDecimal> calculateOcValue(String groupKey) {
        // Difference lines are included, since only the group is filtered. The totals themselves
        // are computed by DiffHandler.calculateOcValue.
        List<IDiffEntry> groupEntries = getEntries().stream().filter(e -> groupKey.equals(e.getGroup())).collect(Collectors.toList());
        return DiffHandler.calculateOcValue(groupEntries);
    }

    /**
     * 差异处理逻辑
     *
     * @param groupKey 分组
     * @param abSum    本方数合计
     * @param baSum    对方数合计
     * @param diffMode 差异处理方式
     * @param param    差异项参数信息
     */
    private void diffProcessDebitOrCredit(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, int diffMethod, Map<String, String> param) {
        // Example without single debit/credit: abSum 300 and baSum 280 give 20. DEBIT negates it
        // to -20, while CREDIT keeps 20.
        BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
        boolean isDc = diffMode == DiffModeEnum.DEBIT.getValue();
        value = isDc ? value.negate() : value;

        // Regular lines of the group are split into debit (true) and credit (false). Only the
        // bucket named by the mode receives the gap.
        Map<Boolean, List<Entry>> entryMap = getEntries().stream().filter(e -> !e.isDi() && groupKey.equals(e.getGroup())).collect(Collectors.groupingBy(e -> e.getDc() == 1));
        List<Entry> entries = entryMap.get(isDc);
        if (entries == null) { // 该组没有需要处理的差异项
            // diffProcessDiffItem reads this flag as forceIsDc, so the difference line keeps the
            // requested direction even though BIG mode is passed.
            param.put("forceIsDC", Boolean.valueOf(isDc).toString());
            diffProcessDiffItem(groupKey, abSum, baSum, DiffModeEnum.BIG.getValue(), param);
            return;
        }
        // The requested side has lines but the other has none. Every regular line is then zeroed
        // and merged, and no gap is spread.
        if (entryMap.get(!isDc) == null) {
            Set<Entry> groupEntries = getEntries().stream().filter(e -> !e.isDi() && groupKey.equals(e.getGroup())).collect(Collectors.toSet());
            groupEntries.forEach(e -> {
                e.setEntrydebelimvalue(BigDecimal.ZERO);
                e.setEntrycreelimvalue(BigDecimal.ZERO);
                e.setMerge(true);
            });
            return;
        }
        // ORDERLINE walks the mode's side from the highest template seq down. A line whose amount
        // would change sign absorbs only its own amount, going to 0, and the remainder moves on.
        // The last line, or the first one that keeps its sign, takes all that is left. Trace with
        // value -20: debit 10 at seq 2 gives -10, so its elimination is 0 and value becomes -10;
        // debit 50 at seq 1 is last and gets 40.
        if (diffMethod == DiffMethodEnum.ORDERLINE.getValue()) {
            List<Entry> orderEntries = entries.stream().sorted(Comparator.comparingInt((Entry e) -> e.getTmplEntry().getSeq()).reversed()).collect(Collectors.toList());
            // 按分录序号倒序填充差异金额
            for (int i = 0; i < orderEntries.size(); i++) {
                Entry e = orderEntries.get(i);
                boolean isLast = i == orderEntries.size() - 1;
                if (value.compareTo(BigDecimal.ZERO) != 0) {
                    // entryValue is the raw debit or credit amount, not the signed getValue, so
                    // credit lines are handled as positive amounts too.
                    BigDecimal entryValue = e.getDc() == 1 ? e.getEntrydebit() : e.getEntrycredit();
                    BigDecimal elimValue = entryValue.add(value);
                    // The sign sum is 0 only when entryValue and the adjusted amount have opposite
                    // signs, because value is non-zero in this branch.
                    if (!isLast && entryValue.signum() + elimValue.signum() == 0) {
                        // 反向金额,设置为0
                        e.setElimValue(BigDecimal.ZERO);
                        value = value.subtract(entryValue.negate());
                    } else {
                        e.setElimValue(elimValue);
                        value = BigDecimal.ZERO;
                    }
                } else {
                    // 差异金额为零则抵消值设置为原值
                    e.setEntrydebelimvalue(e.getEntrydebit());
                    e.setEntrycreelimvalue(e.getEntrycredit());
                }
                // Every walked line is flagged merged, including those after the gap is used up.
                // Lines on the other direction are left untouched on this path.
                e.setMerge(true);
            }
        } else if (diffMethod == DiffMethodEnum.MAXLINE.getValue()) {
            // MAXLINE puts the whole gap on the single line with the largest absolute value; a tie
            // keeps the earlier line.
            Optional<Entry> maxEntry = entries.stream().max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue().abs()));
            if (maxEntry.isPresent()) {
                Entry entry = maxEntry.get();

                BigDecimal entryValue = entry.getDc() == 1 ? entry.getEntrydebit() : entry.getEntrycredit();
                // Example: a credit line of 500 in CREDIT mode with value 20 gets an elimination
                // amount of 520. setElimValue puts it on the credit side and zeroes the debit
                // side.
                BigDecimal elimValue = entryValue.add(value);
                entry.setElimValue(elimValue);
                entry.setMerge(true);

                // Every other regular line, on both directions, keeps its own amounts as
                // elimination amounts. Lines are told apart by id, so ids must be non-null.
                Long entryId = entry.getId();
                entryMap.values().forEach(l -> l.forEach(e -> {
                    if (!e.getId().equals(entryId)) {
                        e.setEntrydebelimvalue(e.getEntrydebit());
                        e.setEntrycreelimvalue(e.getEntrycredit());
                        e.setMerge(true);
                    }
                }));
            }
        }
    }

    /**
     * 差异处理逻辑
     *
     * @param groupKey 分组
     * @param abSum    本方数合计
     * @param baSum    对方数合计
     * @param diffMode 差异处理方式
     * @param param    差异项参数信息
     */
    private void diffProcessAbsBigOrAbsSmall(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, int diffMethod, Map<String, String> param) {
        Map<Boolean, List<Entry>> groupEntries = getEntries().stream()
            .filter(e -> !e.isDi() && groupKey.equals(e.getGroup()))
            .collect(Collectors.groupingBy(Entry::isAb));//按本对方分组
        // A missing side becomes an empty list, as in dealEntryRecordType.
        List<Entry> abEntries = groupEntries.get(Boolean.TRUE) == null ? new ArrayList<>(1) : groupEntries.get(Boolean.TRUE);//本方
        List<Entry> baEntries = groupEntries.get(Boolean.FALSE) == null ? new ArrayList<>(1) : groupEntries.get(Boolean.FALSE);//对方
        //按照分录科目顺序
        abEntries = abEntries.stream().sorted(Comparator.comparingInt(e -> e.getTmplEntry().getSeq())).collect(Collectors.toList());
        baEntries = baEntries.stream().sorted(Comparator.comparingInt(e -> e.getTmplEntry().getSeq())).collect(Collectors.toList());

        /*
         * 差异处理方式 = 绝小 && (分配方法 = 最大行/按分录序号倒序) && (本方合计 = 0 || 对方合计=0)
         * 时直接抵消，差异分录金额为0。
         */
        if (diffMode == DiffModeEnum.SMALL.getValue()
            && (diffMethod == DiffMethodEnum.MAXLINE.getValue() || diffMethod == DiffMethodEnum.ORDERLINE.getValue())
            && (abSum.compareTo(BigDecimal.ZERO) == 0 || baSum.compareTo(BigDecimal.ZERO) == 0)) {
            // Zeroes both elimination amounts on every regular line of the group and flags it
            // merged, so nothing is adjusted and no difference line is filled.
            groupEntries.values().forEach(l -> l.forEach(e -> {
                e.setEntrydebelimvalue(BigDecimal.ZERO);
                e.setEntrycreelimvalue(BigDecimal.ZERO);
                e.setMerge(true);
            }));
            return;
        }

        // 本对方金额相反的分录可以抵消，不用参加分配抵消
        if (!CollectionUtils.isEmpty(abEntries) && !CollectionUtils.isEmpty(baEntries)) {
            // Uses the same exact-negation cancelling as dealEntryRecordType. It only shrinks the
            // local sorted lists, so cancelled lines keep their amounts and take no part in
            // choosing or spreading below.
            Iterator<Entry> abIterator = abEntries.iterator();
            while (abIterator.hasNext()) {
                Entry abNext = abIterator.next();
                Iterator<Entry> baIterator = baEntries.iterator();
                while (baIterator.hasNext()) {
                    Entry baNext = baIterator.next();
                    if (abNext.getValue().compareTo(baNext.getValue().negate()) == 0) {
                        abIterator.remove();
                        baIterator.remove();
                        break;
                    }
                }
            }
        }
        // Computed from the full sums passed in, not from the lines left after cancelling.
        BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);

        // 取得本方和对方金额绝对值最大的行
        Optional<Entry> abmax = abEntries.stream().max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue().abs()));
        // These are the largest absolute values per side among the lines left after cancelling; a
        // null value counts as zero.
        Optional<Entry> bamax = baEntries.stream().max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue().abs()));

        // true 为本方，false 为对方
        Pair<Boolean, Boolean> abAndDc = getGroupDataAbAndDc(abSum, baSum, diffMode);
        // Side and direction come from the full sums. With BIG and no single debit/credit, abSum
        // 100 and baSum 80 give isAb false and isDc false, so the largest remaining other-side
        // line is adjusted by 20.
        boolean isAb = abAndDc.p1;
        boolean isDc = abAndDc.p2;
        // From here on, value is the amount to add to a line whose direction equals isDc; lines in
        // the other direction subtract it.
        value = isDc ? value.negate() : value;
        Entry entry = null;
        if (isAb && abmax.isPresent()) {
            entry = abmax.get();
        }
        if (!isAb && bamax.isPresent()) {
            entry = bamax.get();
        }
        // In BIG mode, when the chosen side has no line left, the method falls back to filling the
        // difference line.
        if (diffMode == DiffModeEnum.BIG.getValue()) {
            if (entry == null) {
                diffProcessDiffItem(groupKey, abSum, baSum, DiffModeEnum.BIG.getValue(), param);
                return;
            }

            // && binds tighter than ||, so the test is true when the chosen side has exactly one
            // line left and the other side none.
            if (isAb && abEntries.size() == 1 && baEntries.isEmpty() || !isAb && baEntries.size() == 1 && abEntries.isEmpty()) {
                // 只剩单边单行时，复制该行作为差异分录
                Entry copyEntity = entry.copyEntity(groupKey);
                // The copy becomes a new difference line appended to getEntries(), and the group's
                // dc -1 placeholder is not filled on this path. Its sort key was built inside
                // copyEntity from the source's di flag, and setting di here does not rebuild it.
                copyEntity.setDi(true);
                // Amount and elimination amount are value when the copy's direction matches isDc,
                // else the negation. Example: a copy of a credit line with isDc false and value 20
                // gets 20 on the credit side.
                if (isDc == (copyEntity.getDc() == 1)) {
                    copyEntity.setElimValue(value);
                    copyEntity.setValue(value);
                } else {
                    copyEntity.setElimValue(value.negate());
                    copyEntity.setValue(value.negate());
                }
                getEntries().add(copyEntity);
                return;
            }
        }
        // 绝小时，本方或对方无数据
        if (diffMode == DiffModeEnum.SMALL.getValue()
            && (CollectionUtils.isEmpty(abEntries) || CollectionUtils.isEmpty(baEntries))) {
            // If the chosen side is the one that still has lines, every remaining line of both
            // lists is zeroed and merged. If the chosen side is empty, the difference-item path
            // runs in SMALL mode.
            if ((isAb && !CollectionUtils.isEmpty(abEntries)) || (!isAb && !CollectionUtils.isEmpty(baEntries))) {
                abEntries.forEach(e -> {
                    e.setEntrydebelimvalue(BigDecimal.ZERO);
                    e.setEntrycreelimvalue(BigDecimal.ZERO);
                    e.setMerge(true);
                });
                baEntries.forEach(e -> {
                    e.setEntrydebelimvalue(BigDecimal.ZERO);
                    e.setEntrycreelimvalue(BigDecimal.ZERO);
                    e.setMerge(true);
                });
                return;
            } else {
                diffProcessDiffItem(groupKey, abSum, baSum, DiffModeEnum.SMALL.getValue(), param);
                return;
            }
        }
        // ORDERLINE works on the chosen side, highest seq first. A line in direction isDc adds
        // value; a line in the other direction subtracts it. In both cases a line that would
        // change sign goes to 0 and passes the remainder on, and the last line takes whatever is
        // left.
        if (diffMethod == DiffMethodEnum.ORDERLINE.getValue()) {
            List<Entry> orderEntries = isAb ? abEntries.stream().sorted(Comparator.comparingInt((Entry e) -> e.getTmplEntry().getSeq()).reversed()).collect(Collectors.toList())
                : baEntries.stream().sorted(Comparator.comparingInt((Entry e) -> e.getTmplEntry().getSeq()).reversed()).collect(Collectors.toList());
            // 按分录序号倒序填充差异金额
            for (int i = 0; i < orderEntries.size(); i++) {
                Entry e = orderEntries.get(i);
                boolean isLast = i == orderEntries.size() - 1;
                if (value.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal entryValue = e.getDc() == 1 ? e.getEntrydebit() : e.getEntrycredit();
                    if (isDc == (e.getDc() == 1)) {
                        BigDecimal elimValue = entryValue.add(value);
                        if (!isLast && entryValue.signum() + elimValue.signum() == 0) {
                            // 反向金额,设置为0
                            e.setElimValue(BigDecimal.ZERO);
                            // Same direction: value -30 against entry 10 gives -20, so the
                            // elimination amount is 0 and value becomes -30 + 10 = -20.
                            value = value.subtract(entryValue.negate());
                        } else {
                            e.setElimValue(elimValue);
                            value = BigDecimal.ZERO;
                        }
                    } else {
                        BigDecimal elimValue = entryValue.subtract(value);
                        if (!isLast && entryValue.signum() + elimValue.signum() == 0) {
                            // 反向金额,设置为0
                            e.setElimValue(BigDecimal.ZERO);
                            // Opposite direction: value 30 against entry 10 gives 10 - 30 = -20,
                            // so the elimination amount is 0 and value becomes 30 - 10 = 20.
                            value = value.subtract(entryValue);
                        } else {
                            e.setElimValue(elimValue);
                            value = BigDecimal.ZERO;
                        }
                    }
                } else {
                    // 差异金额为零则抵消值设置为原值
                    e.setEntrydebelimvalue(e.getEntrydebit());
                    e.setEntrycreelimvalue(e.getEntrycredit());
                }
                e.setMerge(true);
            }
        } else if (diffMethod == DiffMethodEnum.MAXLINE.getValue() && entry != null) {
            // MAXLINE runs only when a largest line was found on the chosen side; that line takes
            // the whole gap, added or subtracted by direction.
            BigDecimal entryValue = entry.getDc() == 1 ? entry.getEntrydebit() : entry.getEntrycredit();
            if (isDc == (entry.getDc() == 1)) {
                BigDecimal elimValue = entryValue.add(value);
                entry.setElimValue(elimValue);
            } else {
                BigDecimal elimValue = entryValue.subtract(value);
                entry.setElimValue(elimValue);
            }
            entry.setMerge(true);

            Long entryId = entry.getId();
            // groupEntries still holds the original buckets. Lines removed by cancelling therefore
            // also receive their own amounts as elimination amounts here.
            groupEntries.values().forEach(l -> l.forEach(e -> {
                if (!e.getId().equals(entryId)) {
                    e.setEntrydebelimvalue(e.getEntrydebit());
                    e.setEntrycreelimvalue(e.getEntrycredit());
                    e.setMerge(true);
                }
            }));
        }
    }

    /**
     * 根据差异处理方式判断差异调整本方还是对方，以及借贷方向
     *
     * @param abSum    本方数合计
     * @param baSum    对方数合计
     * @param diffMode 差异处理方式
     * @return p1 是否本方，p2 是否借方
     */
    private Pair<Boolean, Boolean> getGroupDataAbAndDc(BigDecimal abSum, BigDecimal baSum, int diffMode) {
        // Delegates with no forced direction.
        return getGroupDataAbAndDc(abSum, baSum, diffMode, null);
    }

    /**
     * 根据差异处理方式判断差异调整本方还是对方，以及借贷方向
     *
     * @param abSum     本方数合计
     * @param baSum     对方数合计
     * @param diffMode  差异处理方式
     * @param forceIsDc 不为空时强制使用的借贷方向
     * @return p1 是否本方，p2 是否借方
     */
    private Pair<Boolean, Boolean> getGroupDataAbAndDc(BigDecimal abSum, BigDecimal baSum, int diffMode, Boolean forceIsDc) {
        BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
        // i compares absolute totals. A tie gives 0, so isAb is false in both branches below.
        int i = abSum.abs().compareTo(baSum.abs());
        boolean isAb, isDc;
        // Modes other than BIG, ABSBIG and MAPPINGBIG adjust the side with the larger absolute
        // total, debit when value is positive. The three named modes adjust the side with the
        // smaller absolute total, debit when value is negative. Example without single
        // debit/credit, abSum 100, baSum 80: SMALL gives (true, true) and BIG gives (false,
        // false).
        if (diffMode != DiffModeEnum.BIG.getValue() && diffMode != DiffModeEnum.ABSBIG.getValue() && diffMode != DiffModeEnum.MAPPINGBIG.getValue()) {
            // 本方绝对值大于对方为true
            isAb = i > 0;
            // With single debit/credit the direction here is always credit, unless forceIsDc
            // overrides it.
            if (isSingleDC()){
                isDc = false;
            }else {
                isDc = value.compareTo(BigDecimal.ZERO) > 0;
            }
        } else {
            isAb = i < 0;
            if (isSingleDC()){
                isDc = false;
            }else {
                isDc = value.compareTo(BigDecimal.ZERO) < 0;
            }
        }
        // A forced direction replaces isDc only; the side stays as computed.
        if (forceIsDc != null) {
            isDc = forceIsDc;
        }
        return Pair.onePair(isAb, isDc);
    }

    /**
     * 设置当前分组下分录的差异处理方式、分配方法及差异调整类型
     *
     * @param groupKey   当前分组
     * @param diffMode   差异处理方式
     * @param diffMethod 差异处理分配方法
     * @param diffType   差异调整类型，为空时不设置
     */
    private void setEntryDiffMode(String groupKey, int diffMode, int diffMethod, String diffType) {
        // Stamps every line of the group, difference lines included. A later call with the same
        // group overwrites mode and method.
        List<Entry> groupEntries = getEntries().stream().filter(e -> groupKey.equals(e.getGroup())).collect(Collectors.toList());
        groupEntries.forEach(e -> e.setEntryDiffMode(diffMode));
        groupEntries.forEach(e -> e.setEntryDiffMethod(diffMethod));
        // A null or empty diffType leaves each line's earlier type in place; otherwise it must
        // parse as an int.
        if (StringUtils.isNotEmpty(diffType)) {
            groupEntries.forEach(e -> e.setDiffType(Integer.parseInt(diffType)));
        }
    }

    /**
     * 差异项处理类型
     *
     * @param groupKey 分组
     * @param abSum    本方数合计
     * @param baSum    对方数合计
     * @param diffMode 差异处理方式
     * @param param    参数信息
     */
    private void diffProcessDiffItem(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, Map<String, String> param) {
        // Uses the same group-prefix rule as diffProcessMaxMapping: the text before the first '@',
        // else "1".
        String diffGroup = "1";
        if (groupKey.contains(String.valueOf('@'))) {
            diffGroup = groupKey.split(String.valueOf('@'))[0];
        }
        // diffitem and dc come only from a CUSTOM group's settings. forceIsDC may also be written
        // by the debit/credit paths just before they call back in here.
        String diffItem = param.get("diffitem");
        String dc = param.get("dc");
        Boolean forceIsDc = param.get("forceIsDC") == null ? null : Boolean.valueOf(param.get("forceIsDC"));
        // 待填写的空差异分录
        Optional<Entry> recEntries = getEntries().stream().filter(e -> e.getDc() == -1 && e.isDi() && groupKey.equals(e.getGroup())).findFirst();
        // Nothing is filled unless the group still has an unfilled difference line (dc -1).
        if (recEntries.isPresent()) {
            final String finalDiffGroup = diffGroup;
            List<CheckTmpl.Entry> tmplList = getTmpl().getEntries().stream()
                .filter(CheckTmpl.Entry::isDiffitem)
                .filter(e -> finalDiffGroup.equals(e.getEntrygroup()))
                .collect(Collectors.toList());
            if (tmplList.isEmpty()) {
                //若没找到对应分组的差异项 则读取默认分组
                tmplList = getTmpl().getEntries().stream()
                    .filter(CheckTmpl.Entry::isDiffitem)
                    .filter(e -> "0".equals(e.getEntrygroup()))
                    .collect(Collectors.toList());
            }
            if (tmplList.isEmpty()) {
                return;
            }
            // Sorted by seq, so with two templates index 0 is the lower seq; diffitem chooses by
            // that index.
            tmplList.sort(Comparator.comparing(CheckTmpl.Entry::getSeq));
            boolean isAb = false, isDc = false;
            // For DEBIT and CREDIT the direction comes from the mode and the side from the largest
            // line of that direction. With no line in that direction the method calls itself in
            // BIG mode with the direction forced; that call takes the else branch, which ends the
            // recursion.
            if (diffMode == DiffModeEnum.DEBIT.getValue() || diffMode == DiffModeEnum.CREDIT.getValue()) {
                // 按借/贷方处理
                isDc = diffMode == DiffModeEnum.DEBIT.getValue();
                Map<Boolean, List<Entry>> entryMap = getEntries().stream().filter(e -> !e.isDi() && groupKey.equals(e.getGroup())).collect(Collectors.groupingBy(e -> e.getDc() == 1));
                List<Entry> entries = entryMap.get(isDc);
                if (entries == null) { // 该组没有需要处理的差异项
                    param.put("forceIsDC", Boolean.valueOf(isDc).toString());
                    diffProcessDiffItem(groupKey, abSum, baSum, DiffModeEnum.BIG.getValue(), param);
                    return;
                }
                // 取绝对值最大的行所在的那一方
                Optional<Entry> maxEntry = entries.stream().max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue().abs()));
                if (maxEntry.isPresent()) {
                    isAb = maxEntry.get().ab;
                }
            } else {
                // 按数值绝大/绝小 处理
                Pair<Boolean, Boolean> abAndDc = getGroupDataAbAndDc(abSum, baSum, diffMode, forceIsDc);
                isAb = abAndDc.p1;
                isDc = abAndDc.p2;
            }

            // Uses the same sum/difference rule as the other strategies.
            BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
            boolean finalIsDc = isDc;
            int entryDc = -1;
            CheckTmpl.Entry tmplEntry;
            // Without single debit/credit the gap is first negated for a debit difference, then
            // negated again whenever the chosen template runs opposite to isDc.
            if (!isSingleDC()) {
                value = isDc ? value.negate() : value;
                // Worked case in BIG mode with abSum 100 and baSum 80: isAb is false, isDc is
                // false and value is 20. A single debit template flips value to -20, and the BIG
                // rule below turns that into a credit of 20.
                if (tmplList.size() == 1) {
                    tmplEntry = tmplList.get(0);
                    value = (tmplEntry.getDc() == 1) == isDc ? value : value.negate();
                } else if (tmplList.size() == 2) {
                    // A non-empty diffitem picks the template directly: "1001" takes the first by
                    // seq, and any other value takes the second.
                    if (StringUtils.isNotEmpty(diffItem)) {
                        // 如果用户选择了差异项，优先以用户选择的差异项
                        tmplEntry = "1001".equals(diffItem) ? tmplList.get(0) : tmplList.get(1);
                        if ((tmplEntry.getDc() == 1) == !isDc) {
                            value = value.negate();
                        }
                    } else {
                        Optional<CheckTmpl.Entry> entryOptional = tmplList.stream().filter(e -> (e.getDc() == 1) == finalIsDc).findFirst();
                        if (entryOptional.isPresent()) {
                            tmplEntry = entryOptional.get();
                        } else {
                            // No template runs in direction isDc, so the other one is taken and
                            // value is negated to match it.
                            value = value.negate();
                            Optional<CheckTmpl.Entry> entryOptional2 = tmplList.stream().filter(e -> (e.getDc() == 1) == !finalIsDc).findFirst();
                            if (entryOptional2.isPresent()) {
                                tmplEntry = entryOptional2.get();
                            } else {
                                return;
                            }
                        }
                    }
                } else {
                    return;
                }

                // 金额符号与差异处理方式不符时，借贷方向反转并取反金额
                if (((tmplList.size() == 1) || (tmplList.size() == 2)) && value.doubleValue() < 0 && diffMode == DiffModeEnum.BIG.getValue()) {
                    // This branch and the next two keep a sign rule: BIG wants a non-negative
                    // amount, SMALL a non-positive one, and MANUAL a non-negative one. When the
                    // amount breaks the rule, the line moves to the template's opposite side and
                    // the amount is negated; otherwise it keeps the template's direction.
                    entryDc = 1 - tmplEntry.getDc();
                    value = value.negate();
                } else if (((tmplList.size() == 1) || (tmplList.size() == 2)) && value.doubleValue() > 0 && diffMode == DiffModeEnum.SMALL.getValue()) {
                    entryDc = 1 - tmplEntry.getDc();
                    value = value.negate();
                } else if (diffMode == DiffModeEnum.MANUAL.getValue() && value.doubleValue() < 0) {
                    entryDc = 1 - tmplEntry.getDc();
                    value = value.negate();
                } else {
                    entryDc = tmplEntry.getDc();
                }
            } else {
                // 单借单贷，直接取差异项的借贷方向
                if (tmplList.size() == 1) {
                    tmplEntry = tmplList.get(0);
                } else if (tmplList.size() == 2) {
                    if (StringUtils.isNotEmpty(diffItem)) {
                        // 如果用户选择了差异项，优先以用户选择的差异项
                        tmplEntry = "1001".equals(diffItem) ? tmplList.get(0) : tmplList.get(1);
                    } else {
                        Optional<CheckTmpl.Entry> entryOptional = tmplList.stream().filter(e -> (e.getDc() == 1) == finalIsDc).findFirst();
                        if (entryOptional.isPresent()) {
                            tmplEntry = entryOptional.get();
                        } else {
                            value = value.negate();
                            Optional<CheckTmpl.Entry> entryOptional2 = tmplList.stream().filter(e -> (e.getDc() == 1) == !finalIsDc).findFirst();
                            if (entryOptional2.isPresent()) {
                                tmplEntry = entryOptional2.get();
                            } else {
                                return;
                            }
                        }
                    }
                } else {
                    return;
                }

                // With single debit/credit the direction is the template's own. Only a debit
                // template paired with a non-debit difference negates the amount.
                entryDc = tmplEntry.getDc();
                if (entryDc == 1 && !isDc) {
                    // 差异项为借方但差异不在借方时，金额取反
                    value = value.negate();
                }
            }


            // A "101" setting leaves the line on credit (0) and "102" leaves it on debit (1),
            // negating the amount when a move is needed. Any other value keeps the direction
            // computed above.
            if ("101".equals(dc)) {
                // 根据配置的借贷方向重新计算
                if (entryDc == 1) {
                    entryDc = 1 - entryDc;
                    value = value.negate();
                }
            } else if ("102".equals(dc)) {
                if (entryDc == 0) {
                    entryDc = 1 - entryDc;
                    value = value.negate();
                }
            }

            // 差异项填入获取借方科目
            Entry entry = recEntries.get();
            // Filling mirrors diffProcessMaxMapping, with two differences: the account comes from
            // the template's first account number, and the side is isAb for every mode.
            entry.setTmplEntry(tmplEntry);
            entry.setSeq(0);
            entry.setDc(entryDc);
            entry.setAb(isAb);
            entry.setEntryscene(getSceneid());
            entry.setEntryyear(getYearid());
            entry.setEntryperiod(getPeriodid());
            entry.setEntryprocess(getProcessid());

            // 取本期的EntityMap间对;合并主体，并设置
            String small = null, big = null;
            // Uses the same small/big split of the first orgmap key, and the same org-number
            // lookup, as diffProcessMaxMapping.
            if (orgmap != null && !orgmap.isEmpty()) {
                String pair = orgmap.keySet().iterator().next();
                String[] ps = pair.split(String.valueOf('&'));
                if (ps[0].compareTo(ps[1]) < 0) {
                    small = ps[0];
                    big = ps[1];
                } else {
                    big = ps[0];
                    small = ps[1];
                }
            }
            entry.setEntryorg(0L);
            entry.setEntrymycompany(0L);
            entry.setEntrycompany(getUserDefineDimId(tmplEntry, PresetConstant.INTERNALCOMPANY_DIM, 0L));
            String mycompany = (isAb) ? small : big;
            String company = (!isAb) ? small : big;
            String entity = orgmap == null ? null : orgmap.get(mycompany + '&' + company);
            entry.setEntryorgnumber(entity == null ? mycompany : entity);
            if (tmplEntry.getMycompany() != null && tmplEntry.getMycompany() != 0L) {
                entry.setEntrymycompany(tmplEntry.getMycompany());
                entry.setEntrymycompanynumber(tmplEntry.getMycompanyNumber());
            } else {
                entry.setEntrymycompanynumber(mycompany);
            }
            entry.setEntrycompanynumber(company);
            setICCompanyByElimTmpl(tmplEntry, entry);

            // Looks up the member for the template's first account number in the model's account
            // dimension. The account goes in the debit or credit field by the template's dc, so
            // after a sign flip the amount side can differ from the account side.
            Long acctId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelid), PresetConstant.ACCOUNT_DIM, tmplEntry.getAccountNumbers().iterator().next()).getId();
            entry.setEntrydebitaccout(tmplEntry.getDc() == 1 ? acctId : 0L);
            entry.setEntrycreditaccout(tmplEntry.getDc() == 0 ? acctId : 0L);
            entry.setEntrychangetype(tmplEntry.getChangetype());
            entry.setEntrymultigaap(tmplEntry.getRule());
            entry.setEntrydatasort(tmplEntry.getDatasort());
            entry.setEntrycurrency(getCurrencyid());
            entry.setEntrydim1(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(0), entry.getEntrydim1()));
            entry.setEntrydim2(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(1), entry.getEntrydim2()));
            entry.setEntrydim3(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(2), entry.getEntrydim3()));
            entry.setEntrydim4(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(3), entry.getEntrydim4()));
            entry.setEntrydim5(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(4), entry.getEntrydim5()));
            entry.setEntrydim6(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(5), entry.getEntrydim6()));
            entry.setEntryaudittrail(getUserDefineDimId(tmplEntry, "audittrail", entry.getEntryaudittrail()));
            // The amount side follows entryDc, after the "101"/"102" adjustment.
            entry.setEntrydebit(entryDc == 1 ? value : BigDecimal.ZERO);
            entry.setEntrycredit(entryDc != 1 ? value : BigDecimal.ZERO);
            // 差异分录金额为抵消值
            entry.setEntrydebelimvalue(BigDecimal.ZERO);
            entry.setEntrycreelimvalue(BigDecimal.ZERO);
        }
    }

    /**
     * Overrides the counterpart company only when the template's elimcompany setting holds exactly
     * one number and that number's id pair has p1 true; p2 then becomes the company id.
     */
    private void setICCompanyByElimTmpl(CheckTmpl.Entry tmplEntry, Entry entry) {
        Optional<CheckTmpl.EntryDetailWithSign> elimOpt = tmplEntry.getElimDims().stream().filter(e -> "elimcompany".equals(e.getSign())).findFirst();
        if (elimOpt.isPresent() && elimOpt.get().getNumberSet().size() == 1) {
            Optional<String> firstIcNum = elimOpt.get().getNumberSet().stream().findFirst();
            firstIcNum.ifPresent(number -> {
                Pair<Boolean, Long> pair = elimOpt.get().getNumberIdMap().get(number);
                if (pair != null && pair.p1) {
                    entry.setEntrycompanynumber(number);
                    entry.setEntrycompany(pair.p2);
                }
            });

        }
    }


    /**
     * Passes the template, sign and current value to CheckRecordHelper.getMemberOrDefault
     * unchanged.
     */
    private Long getUserDefineDimId(CheckTmpl.Entry tmplEntry, String sign, Long original) {
        return CheckRecordHelper.getMemberOrDefault(tmplEntry, sign, original);
    }

    /**
     * One line of the record. It is an inner class because getGroup reads the enclosing record's
     * checkconfig. Its natural order is by sortKey, which must be set before lines are compared.
     */
    public class Entry implements IDiffEntry, Comparable<Entry> {
        private CheckTmpl.Entry tmplEntry;
        private Long id; // 分录标识
        private int seq; // 分录序号，差异分录为0
        private Long entrymodel;
        /**
         * -1 marks an unfilled difference line, which the difference strategies search for.
         */
        private int dc; // 分录借贷 0贷 1借
        private boolean di; // True 差异分录 False 抽取分录
        private boolean ab; // 分录本对标识 True 本方分录 False 对方分录
        private Long entryscene;
        private Long entryyear;
        private Long entryperiod;
        private Long entryprocess;
        private Long entryaudittrail;
        private Long entryorg;
        private Long entrymycompany; // 记录我与谁对应的 ID 字段
        private Long entrycompany;
        private String entryorgnumber;
        private String entrymycompanynumber; // 记录我与谁对应的 NUMBER 字段
        private String entrycompanynumber;
        private Long entrydebitaccout;
        private Long entrycreditaccout;
        private Long entrychangetype;
        private Long entrymultigaap;
        private Long entrydatasort;
        private Long entrycurrency;
        private Long entrydim1;
        private Long entrydim2;
        private Long entrydim3;
        private Long entrydim4;
        private Long entrydim5;
        private Long entrydim6;
        private BigDecimal entrydebit;
        private BigDecimal entrycredit;
        /**
         * Elimination amounts. setElimValue writes the one matching dc and zeroes the other.
         */
        private BigDecimal entrydebelimval;
        private BigDecimal entrycreelimval;
        /**
         * compareTo reads this field as it is and never builds it; genSortKey computes the value
         * to store.
         */
        private String sortKey;
        private BigDecimal myecmoney;
        private BigDecimal opecmoney;
        private String mycvtpath;
        private String opcvtpath;
        private BigDecimal myrate;
        private BigDecimal oprate;
        private BigDecimal mycvtmoney;
        private BigDecimal opcvtmoney;
        private BigDecimal cvtdifmoney;
        private Long myaccount;
        private Long opaccount;
        // 是否合并构成差异分录，抽取到外层
        private boolean merge;
        // 分录差异处理方式
        private int entryDiffMode;
        // 差异处理分配方法
        private int entryDiffMethod;
        // 差异调整类型
        private int diffType;
        // 本位币金额
        private BigDecimal ocmoney;
        /**
         * Cached by getGroup on its first call and copied as it is by copyEntity.
         */
        private String group; //单据分组
        private Long MappingAccountId;   //外部映射科目

        /**
         * Reads and writes the same field as getEntrydebelimvalue below; the two accessor pairs
         * are interchangeable.
         */
        public BigDecimal getEntrydebelimval() {
            return entrydebelimval;
        }

        public void setEntrydebelimval(BigDecimal entrydebelimval) {
            this.entrydebelimval = entrydebelimval;
        }

        public BigDecimal getEntrycreelimval() {
            return entrycreelimval;
        }

        public void setEntrycreelimval(BigDecimal entrycreelimval) {
            this.entrycreelimval = entrycreelimval;
        }

        public BigDecimal getMyecmoney() {
            return myecmoney;
        }

        public void setMyecmoney(BigDecimal myecmoney) {
            this.myecmoney = myecmoney;
        }

        public BigDecimal getOpecmoney() {
            return opecmoney;
        }

        public void setOpecmoney(BigDecimal opecmoney) {
            this.opecmoney = opecmoney;
        }

        public String getMycvtpath() {
            return mycvtpath;
        }

        public void setMycvtpath(String mycvtpath) {
            this.mycvtpath = mycvtpath;
        }

        public String getOpcvtpath() {
            return opcvtpath;
        }

        public void setOpcvtpath(String opcvtpath) {
            this.opcvtpath = opcvtpath;
        }

        public BigDecimal getMyrate() {
            return myrate;
        }

        public void setMyrate(BigDecimal myrate) {
            this.myrate = myrate;
        }

        public BigDecimal getOprate() {
            return oprate;
        }

        public void setOprate(BigDecimal oprate) {
            this.oprate = oprate;
        }

        public BigDecimal getMycvtmoney() {
            return mycvtmoney;
        }

        public void setMycvtmoney(BigDecimal mycvtmoney) {
            this.mycvtmoney = mycvtmoney;
        }

        public BigDecimal getOpcvtmoney() {
            return opcvtmoney;
        }

        public void setOpcvtmoney(BigDecimal opcvtmoney) {
            this.opcvtmoney = opcvtmoney;
        }

        public BigDecimal getCvtdifmoney() {
            return cvtdifmoney;
        }

        public void setCvtdifmoney(BigDecimal cvtdifmoney) {
            this.cvtdifmoney = cvtdifmoney;
        }

        public Long getMyaccount() {
            return myaccount;
        }

        public void setMyaccount(Long myaccount) {
            this.myaccount = myaccount;
        }

        public Long getOpaccount() {
            return opaccount;
        }

        public void setOpaccount(Long opaccount) {
            this.opaccount = opaccount;
        }

        public CheckTmpl.Entry getTmplEntry() {
            return tmplEntry;
        }

        public void setTmplEntry(CheckTmpl.Entry tmplEntry) {
            this.tmplEntry = tmplEntry;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public Long getEntrymodel() {
            return entrymodel;
        }

        public void setEntrymodel(Long entrymodel) {
            this.entrymodel = entrymodel;
        }

        public int getDc() {
            return dc;
        }

        public Long getEntryscene() {
            return entryscene;
        }

        public void setEntryscene(Long entryscene) {
            this.entryscene = entryscene;
        }

        public Long getEntryyear() {
            return entryyear;
        }

        public void setEntryyear(Long entryyear) {
            this.entryyear = entryyear;
        }

        public Long getEntryperiod() {
            return entryperiod;
        }

        public void setEntryperiod(Long entryperiod) {
            this.entryperiod = entryperiod;
        }

        public Long getEntryprocess() {
            return entryprocess;
        }

        public void setEntryprocess(Long entryprocess) {
            this.entryprocess = entryprocess;
        }

        public Long getEntryaudittrail() {
            return entryaudittrail;
        }

        public void setEntryaudittrail(Long entryaudittrail) {
            this.entryaudittrail = entryaudittrail;
        }

        public Long getEntryorg() {
            return entryorg;
        }

        public void setEntryorg(Long entryorg) {
            this.entryorg = entryorg;
        }

        public Long getEntrycompany() {
            return entrycompany;
        }

        public void setEntrycompany(Long entrycompany) {
            this.entrycompany = entrycompany;
        }

        public Long getEntrydebitaccout() {
            return entrydebitaccout;
        }

        public void setEntrydebitaccout(Long entrydebitaccout) {
            this.entrydebitaccout = entrydebitaccout;
        }

        public Long getEntrycreditaccout() {
            return entrycreditaccout;
        }

        public void setEntrycreditaccout(Long entrycreditaccout) {
            this.entrycreditaccout = entrycreditaccout;
        }

        public Long getEntrychangetype() {
            return entrychangetype;
        }

        public void setEntrychangetype(Long entrychangetype) {
            this.entrychangetype = entrychangetype;
        }

        public Long getEntrymultigaap() {
            return entrymultigaap;
        }

        public void setEntrymultigaap(Long entrymultigaap) {
            this.entrymultigaap = entrymultigaap;
        }

        public Long getEntrycurrency() {
            return entrycurrency;
        }

        public void setEntrycurrency(Long entrycurrency) {
            this.entrycurrency = entrycurrency;
        }

        public Long getEntrydim1() {
            return entrydim1;
        }

        public void setEntrydim1(Long entrydim1) {
            this.entrydim1 = entrydim1;
        }

        public Long getEntrydim2() {
            return entrydim2;
        }

        public void setEntrydim2(Long entrydim2) {
            this.entrydim2 = entrydim2;
        }

        public Long getEntrydim3() {
            return entrydim3;
        }

        public void setEntrydim3(Long entrydim3) {
            this.entrydim3 = entrydim3;
        }

        public Long getEntrydim4() {
            return entrydim4;
        }

        public void setEntrydim4(Long entrydim4) {
            this.entrydim4 = entrydim4;
        }

        public Long getEntrydim5() {
            return entrydim5;
        }

        public void setEntrydim5(Long entrydim5) {
            this.entrydim5 = entrydim5;
        }

        public Long getEntrydim6() {
            return entrydim6;
        }

        public void setEntrydim6(Long entrydim6) {
            this.entrydim6 = entrydim6;
        }

        public BigDecimal getEntrydebit() {
            return entrydebit;
        }

        public void setEntrydebit(BigDecimal entrydebit) {
            this.entrydebit = entrydebit;
        }

        public BigDecimal getEntrycredit() {
            return entrycredit;
        }

        public void setEntrycredit(BigDecimal entrycredit) {
            this.entrycredit = entrycredit;
        }

        public BigDecimal getEntrydebelimvalue() {
            return entrydebelimval;
        }

        public void setEntrydebelimvalue(BigDecimal entrydebelimval) {
            this.entrydebelimval = entrydebelimval;
        }

        public BigDecimal getEntrycreelimvalue() {
            return entrycreelimval;
        }

        public void setEntrycreelimvalue(BigDecimal entrycreelimval) {
            this.entrycreelimval = entrycreelimval;
        }

        public Long getEntrymycompany() {
            return entrymycompany;
        }

        public void setEntrymycompany(Long entrymycompany) {
            this.entrymycompany = entrymycompany;
        }

        public String getEntryorgnumber() {
            return entryorgnumber;
        }

        public void setEntryorgnumber(String entryorgnumber) {
            this.entryorgnumber = entryorgnumber;
        }

        public String getEntrymycompanynumber() {
            return entrymycompanynumber;
        }

        public void setEntrymycompanynumber(String entrymycompanynumber) {
            this.entrymycompanynumber = entrymycompanynumber;
        }

        public String getEntrycompanynumber() {
            return entrycompanynumber;
        }

        public void setEntrycompanynumber(String entrycompanynumber) {
            this.entrycompanynumber = entrycompanynumber;
        }

        public Long getEntrydatasort() {
            return entrydatasort;
        }

        public void setEntrydatasort(Long entrydatasort) {
            this.entrydatasort = entrydatasort;
        }

        public boolean isMerge() {
            return merge;
        }

        public void setMerge(boolean merge) {
            this.merge = merge;
        }

        public int getEntryDiffMode() {
            return entryDiffMode;
        }

        @Override
        public void setEntryDiffMode(int entryDiffMode) {
            this.entryDiffMode = entryDiffMode;
        }

        public int getEntryDiffMethod() {
            return entryDiffMethod;
        }

        @Override
        public void setEntryDiffMethod(int entryDiffMethod) {
            this.entryDiffMethod = entryDiffMethod;
        }

        public int getDiffType() {
            return diffType;
        }

        @Override
        public void setDiffType(int diffType) {
            this.diffType = diffType;
        }

        public BigDecimal getOcmoney() {
            return ocmoney;
        }

        public void setOcmoney(BigDecimal ocmoney) {
            this.ocmoney = ocmoney;
        }

        /**
         * Lists only the dimension, account and amount fields; id, ab, di, group, company numbers
         * and datasort are left out.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("seq=").append(this.seq).append(',');
            sb.append("entrymodel=").append(this.entrymodel).append(',');
            sb.append("dc=").append(this.dc).append(',');
            sb.append("entryscene=").append(this.entryscene).append(',');
            sb.append("entryyear=").append(this.entryyear).append(',');
            sb.append("entryperiod=").append(this.entryperiod).append(',');
            sb.append("entryprocess=").append(this.entryprocess).append(',');
            sb.append("entryaudittrail=").append(this.entryaudittrail).append(',');
            sb.append("entryorg=").append(this.entryorg).append(',');
            sb.append("entrymycompany=").append(this.entrymycompany).append(',');
            sb.append("entrycompany=").append(this.entrycompany).append(',');
            sb.append("entrydebitaccout=").append(this.entrydebitaccout).append(',');
            sb.append("entrycreditaccout=").append(this.entrycreditaccout).append(',');
            sb.append("entrychangetype=").append(this.entrychangetype).append(',');
            sb.append("entrymultigaap=").append(this.entrymultigaap).append(',');
            sb.append("entrycurrency=").append(this.entrycurrency).append(',');
            sb.append("entrydim1=").append(this.entrydim1).append(',');
            sb.append("entrydim2=").append(this.entrydim2).append(',');
            sb.append("entrydim3=").append(this.entrydim3).append(',');
            sb.append("entrydim4=").append(this.entrydim4).append(',');
            sb.append("entrydim5=").append(this.entrydim5).append(',');
            sb.append("entrydim6=").append(this.entrydim6).append(',');
            sb.append("entrydebit=").append(this.entrydebit).append(',');
            sb.append("entrycredit=").append(this.entrycredit).append(',');
            sb.append("entrydebelimval=").append(this.entrydebelimval).append(',');
            sb.append("entrycreelimval=").append(this.entrycreelimval);
            return sb.toString();
        }

        /**
         * Signed amount: a debit is positive and a credit is negated. Example: debit 50 gives 50,
         * credit 30 gives -30. Any dc other than 1, including the placeholder -1, reads the credit
         * field.
         */
        @Override
        public BigDecimal getValue() {
            return this.dc == 1 ? this.entrydebit : this.entrycredit.negate();
        }

        /**
         * Applies the same sign rule to the base-currency amount ocmoney.
         */
        @Override
        public BigDecimal getOCValue() {
            return this.dc == 1 ? this.ocmoney : this.ocmoney.negate();
        }

        /**
         * Writes the raw amount, with no sign change, into the field matching dc; the other field
         * is kept.
         */
        @Override
        public void setValue(BigDecimal v) {
            if (dc == 1) {
                this.setEntrydebit(v);
            } else {
                this.setEntrycredit(v);
            }
        }

        /**
         * Writes the elimination amount on dc's side and zeroes the other, so a line never carries
         * both.
         */
        public void setElimValue(BigDecimal v) {
            if (dc == 1) {
                this.setEntrydebelimvalue(v);
                this.setEntrycreelimvalue(BigDecimal.ZERO);
            } else {
                this.setEntrydebelimvalue(BigDecimal.ZERO);
                this.setEntrycreelimvalue(v);
            }
        }

        @Override
        public boolean isAb() {
            return this.ab;
        }

        public void setAb(boolean ab) {
            this.ab = ab;
        }

        @Override
        public boolean isDi() {
            return this.di;
        }

        public void setDi(boolean di) {
            this.di = di;
        }

        /**
         * True when exactly one of own-side and debit holds, e.g. an own-side credit line or an
         * other-side debit line.
         */
        public boolean isAbDc() {
            return isAb() ^ isDc();
        }

        /**
         * Builds the group key once and caches it. The key is the template entry group (a blank
         * group becomes "1") plus '@', then dims 1 to 6 and audit trail joined by '&'. Each value
         * appears only when its position "1".."7" is in the comma list checkconfig, else a single
         * space. Example: checkconfig "1,3", blank group, dim1 101, dim3 303 gives "1@101& &303& &
         * & & ". A line without a template gets no prefix.
         */
        @Override
        public String getGroup() {
            if (StringUtils.isNotEmpty(group)) return group;
            String checkConfig = CheckRecord.this.getCheckconfig();
            Set<String> dimSets = null;
            if (!StringUtils.isEmpty(checkConfig)) {
                // Split without trimming, so "1, 3" yields " 3", which matches no position.
                dimSets = Stream.of(checkConfig.split(",")).collect(Collectors.toSet());
            } else {
                dimSets = new HashSet<>(16);
            }
            StringBuilder sb = new StringBuilder();
            if (this.tmplEntry != null) {
                sb.append(StringUtils.isEmpty(this.tmplEntry.getEntrygroup()) ? "1" : this.tmplEntry.getEntrygroup()).append('@');
            }
            sb.append(getEntrydim1() != null && dimSets.contains("1") ? getEntrydim1().toString() : " ").append('&');
            sb.append(getEntrydim2() != null && dimSets.contains("2") ? getEntrydim2().toString() : " ").append('&');
            sb.append(getEntrydim3() != null && dimSets.contains("3") ? getEntrydim3().toString() : " ").append('&');
            sb.append(getEntrydim4() != null && dimSets.contains("4") ? getEntrydim4().toString() : " ").append('&');
            sb.append(getEntrydim5() != null && dimSets.contains("5") ? getEntrydim5().toString() : " ").append('&');
            sb.append(getEntrydim6() != null && dimSets.contains("6") ? getEntrydim6().toString() : " ").append('&');
            sb.append(getEntryaudittrail() != null && dimSets.contains("7") ? getEntryaudittrail().toString() : " ");
            // Later calls return this cached key, so changes to checkconfig or dimensions made
            // afterwards do not show until setGroup replaces it.
            group = sb.toString();
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        @Override
        public boolean isDc() {
            return this.dc == 1;
        }

        public void setDc(int dc) {
            this.dc = dc;
        }

        /**
         * Orders by the sortKey string; a null sortKey on this line throws NullPointerException.
         */
        @Override
        public int compareTo(Entry o) {
            return this.getSortKey().compareTo(o.getSortKey());
        }

        public String getSortKey() {
            return sortKey;
        }

        public void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }

        /**
         * Builds the key from the cached group key.
         */
        public String genSortKey() {
            return genSortKey(getGroup());
        }

        public Long getMappingAccountId() {
            return MappingAccountId;
        }

        public void setMappingAccountId(Long mappingAccountId) {
            MappingAccountId = mappingAccountId;
        }

        /**
         * The key is the group, then '1' for a debit, '2' for any other regular line and '3' for a
         * difference line, then the template seq padded to five digits. Within a group, lines
         * therefore sort debit, credit, difference, each by seq. Example: a debit line with seq 7
         * gives the group followed by "100007". Without a template the seq part is empty.
         */
        public String genSortKey(String group) {
            String tmplEntrySeq = tmplEntry == null ? "" : String.format("%05d", tmplEntry.getSeq());
            char seq;
            if (isDi()) {
                seq = '3';
            } else if (isDc()) {
                seq = '1';
            } else {
                seq = '2';
            }
            return group + seq + tmplEntrySeq;
        }

        /**
         * Creates a new line with a fresh global id and seq 0, copying template, dimensions,
         * accounts, companies and flags from this one. The sort key is built from groupKey
         * together with the copied di and dc.
         */
        public Entry copyEntity(String groupKey) {
            Entry entry = new Entry();
            entry.setEntrydebelimval(BigDecimal.ZERO);
            entry.setEntrycreelimval(BigDecimal.ZERO);
            entry.setMyecmoney(BigDecimal.ZERO);
            entry.setOpecmoney(BigDecimal.ZERO);
            entry.setMycvtpath("");
            entry.setOpcvtpath("");
            entry.setMyrate(BigDecimal.ZERO);
            // The other-side rate is copied, while every other conversion field starts at zero or
            // empty.
            entry.setOprate(oprate);
            entry.setMycvtmoney(BigDecimal.ZERO);
            entry.setOpcvtmoney(BigDecimal.ZERO);
            entry.setCvtdifmoney(BigDecimal.ZERO);
            entry.setMyaccount(myaccount);
            entry.setOpaccount(opaccount);
            entry.setTmplEntry(tmplEntry);
            entry.setId(GlobalIdUtil.genGlobalLongId());
            entry.setSeq(0);
            entry.setEntrymodel(this.entrymodel);
            entry.setEntryscene(this.entryscene);
            entry.setEntryyear(this.entryyear);
            entry.setEntryperiod(this.entryperiod);
            entry.setEntryprocess(this.entryprocess);
            entry.setEntryaudittrail(this.entryaudittrail);
            entry.setEntryorg(this.entryorg);
            entry.setEntrycompany(this.entrycompany);
            entry.setEntrydebitaccout(this.entrydebitaccout);
            entry.setEntrycreditaccout(this.entrycreditaccout);
            entry.setEntrychangetype(this.entrychangetype);
            entry.setEntrymultigaap(this.entrymultigaap);
            entry.setEntrycurrency(this.entrycurrency);
            entry.setEntrydim1(this.entrydim1);
            entry.setEntrydim2(this.entrydim2);
            entry.setEntrydim3(this.entrydim3);
            entry.setEntrydim4(this.entrydim4);
            entry.setEntrydim5(this.entrydim5);
            entry.setEntrydim6(this.entrydim6);
            entry.setEntrydebit(this.entrydebit);
            entry.setEntrycredit(this.entrycredit);
            entry.setEntrydebelimvalue(this.entrydebelimval);
            entry.setEntrycreelimvalue(this.entrycreelimval);
            entry.setEntrymycompany(this.entrymycompany);
            entry.setEntryorgnumber(this.entryorgnumber);
            entry.setEntrymycompanynumber(this.entrymycompanynumber);
            entry.setEntrycompanynumber(this.entrycompanynumber);
            entry.setEntrydatasort(this.entrydatasort);
            entry.setMerge(false);
            // Runs before setDc below, so the new line's dc is still 0 here. It therefore clears
            // the copied credit amount and both elimination amounts, while the copied debit amount
            // stays.
            entry.setValue(BigDecimal.ZERO);
            entry.setElimValue(BigDecimal.ZERO);
            entry.setAb(this.ab);
            entry.setDi(this.di);
            entry.setDc(this.dc);
            // Copies the cached group string as it is; it is null when getGroup was never called
            // on this line, and the copy then builds its own key on first use.
            entry.setGroup(this.group);
            entry.setSortKey(entry.genSortKey(groupKey));
            entry.setEntryDiffMode(this.entryDiffMode);
            entry.setEntryDiffMethod(this.entryDiffMethod);
            entry.setDiffType(this.diffType);
            entry.setOcmoney(this.ocmoney);
            return entry;
        }
    }

}
