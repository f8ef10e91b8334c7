/*
 * Holds the working state of one shareholding calculation for a model, scenario, year and period.
 * addShareRela records each holder-to-investee scale in relaMap under a "holder->investee" key,
 * fills the number-to-id maps and links the matching ShareNode objects. addUnitAndHolderRela
 * appends a UnitHolderRelaInfo per unit and indexes it by holder number, querying the member tree
 * for the holder id when it is not yet known. getAllWalkPath merges the walk paths of every
 * recorded unit the first time it is called and then returns that cached set, so all units and
 * their paths must be added before the first call.
 */
package kd.fi.bcm.business.invest.shareholder.model;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Description:
 * 持股关系计算上下文对象
 */

public class HoldingCalcContext extends AbstractContext {

    /**
     * Separator that sugerKey puts between two unit numbers, so holder "A" and investee "B" give
     * the relaMap key "A->B".
     */
    public static final String Arrow_Flag = "->";


    /**
     * 持股单位编码->被投资单位编码 - 持股比例
     */
    private Map<String, BigDecimal> relaMap = new HashMap<>();

    /**
     * number - sharenode
     */
    private Map<String, ShareNode> shareNodes = new HashMap<>();

    /**
     * Every UnitHolderRelaInfo from addUnitAndHolderRela, in call order; a holder number added
     * twice stays here twice.
     */
    private List<UnitHolderRelaInfo> holderList = new ArrayList<>();

    /**
     * Keyed by holder number, so a later record for the same holder replaces the earlier one here
     * while both remain in holderList.
     */
    private Map<String, UnitHolderRelaInfo> holdingNumMapRelaInfos = new HashMap<>();

    /**
     * The getter returns the live set and the setter swaps in the caller's set as it is.
     */
    private Set<String> outSideCompSet = new HashSet<>();

    /**
     * Null until getAllWalkPath first runs; after that it is the cached union of walk paths.
     */
    private Set<WalkPath> allWalkPath;

    /**
     * Nothing in this class writes to this map; it is filled and read through its getter.
     */
    private Map<String, String> holdMapInvestee = new HashMap<>();


    /**
     * Filled by addShareRela and by the member-tree lookup in addUnitAndHolderRela; a later put
     * for the same number overwrites the id.
     */
    private Map<String, Long> holdCompNum2IdMap = new HashMap<>();
    /**
     * Filled only by addShareRela; the last id given for an investee number wins.
     */
    private Map<String, Long> invteeCompNum2IdMap = new HashMap<>();

    /**
     * 打标日志对象
     */
    private final TraceLog traceLog = TraceLogUtil.getLogInstance("redis");

    //方案和单位数据
    private HashMultimap<Long, String> scheme2OrgNums = HashMultimap.create();
    private String orgUnitNumber;

    /**
     * Hands the key and loader to the trace log instance obtained for the "redis" log type.
     */
    public <T> void addTag(String key, CacheLoader<T> loader) {
        traceLog.addTag(key, loader);
    }

    public HoldingCalcContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public Map<String, BigDecimal> getRelaMap() {
        return relaMap;
    }

    /**
     * Nodes are keyed by number alone, so if the number is already present the given id is ignored
     * and the existing node is returned.
     */
    public ShareNode getOrCreateShareNode(long id, String number) {
        return shareNodes.computeIfAbsent(number,
                key -> new ShareNode(id, number));
    }

    public Map<String, ShareNode> getShareNodes() {
        return shareNodes;
    }

    /**
     * 添加持股关系信息
     *
     * @param holdNumber 持股单位编码
     * @param hId        持股单位id
     * @param invNumber  被投资单位编码
     * @param invId      被投资单位id
     * @param scale      持股比例
     */
    public void addShareRela(String holdNumber, long hId, String invNumber, long invId, BigDecimal scale, boolean isOut) {
        // A repeated holder/investee pair overwrites the earlier scale rather than adding to it.
        relaMap.put(sugerKey(holdNumber, invNumber), scale);
        holdCompNum2IdMap.put(holdNumber, hId);
        invteeCompNum2IdMap.put(invNumber, invId);
        ShareNode holdNode = getOrCreateShareNode(hId, holdNumber);
        // Set on every call, so the isOut of the last relation added for a holder is what the node
        // keeps.
        holdNode.setOut(isOut);
        ShareNode InvteeNode = getOrCreateShareNode(invId, invNumber);
        // Both nodes come from the shared map, so relations added for the same investee all point
        // at one node.
        holdNode.addInvestee(InvteeNode);
    }


    /**
     * @param id           单位id
     * @param unitNum      单位编码
     * @param holderNumber 持股单位编码
     * @return 单位持股关系对象
     */
    public UnitHolderRelaInfo addUnitAndHolderRela(long id, String unitNum, String holderNumber) {
        UnitHolderRelaInfo relaInfo = new UnitHolderRelaInfo(id, unitNum, holderNumber);
        // The member tree is queried only for holders not already mapped; if no member is found
        // the holder stays unmapped, but the record is still added.
        if (!holdCompNum2IdMap.containsKey(holderNumber)) {
            DynamicObject dyna = MemberServiceHelper.getBaseMember("bcm_icmembertree",
                    "id", new QFilter("number", "=", holderNumber).and("model", "=", getModelId()));
            if (dyna != null) {
                holdCompNum2IdMap.put(holderNumber, dyna.getLong("id"));
            }
        }
        holderList.add(relaInfo);
        // Overwrites any earlier record for this holder number in the index, while holderList
        // keeps both.
        holdingNumMapRelaInfos.put(holderNumber, relaInfo);
        return relaInfo;
    }

    public List<UnitHolderRelaInfo> getHolderList() {
        return holderList;
    }

    public Set<String> getOutSideCompSet() {
        return outSideCompSet;
    }

    public void setOutSideCompSet(Set<String> outSideCompSet) {
        this.outSideCompSet = outSideCompSet;
    }

    public Map<String, String> getHoldMapInvestee() {
        return holdMapInvestee;
    }

    /**
     * 持股单位编码 -> id
     */
    public Map<String, Long> getHoldCompNum2IdMap() {
        return holdCompNum2IdMap;
    }

    /**
     * 被投资方单位编码 -> id
     */
    public Map<String, Long> getInvteeCompNum2IdMap() {
        return invteeCompNum2IdMap;
    }

    public Set<WalkPath> getAllWalkPath() {
        // Built once; units or paths added after the first call are not reflected. WalkPath
        // equality uses only the path string, so the same path from two units appears once, with
        // the first unit's scale and cycle flag.
        if (allWalkPath == null) {
            allWalkPath = new HashSet<>();
            //向上遍历结果
            this.getHolderList().forEach(e -> allWalkPath.addAll(e.walkPath));
        }
        return allWalkPath;
    }


    /**
     * Per-unit record of one holder relation; it collects walk paths and the child and company
     * sets that callers fill through the getters.
     */
    public static class UnitHolderRelaInfo {
        private long unitId;
        private String unitNum;
        private String unitLongNum;
        private String holderNumber;

        /**
         * Insertion-ordered, and because WalkPath equality is by path string, adding the same path
         * again keeps the first scale and cycle flag.
         */
        private Set<WalkPath> walkPath = new LinkedHashSet<>();
        private Set<String> directChildren = new HashSet<>();
        private Set<String> realDirectChildren = new HashSet<>();
        private Set<String> allChildren = new HashSet<>();
        private Set<String> cachePath = new HashSet<>();
        private Map<String, Long> allCompanyNum2IdMap = new HashMap<>();
        private Map<String, String> allCompanyNum2LongMap = new HashMap<>();


        /**
         * Stays 0 until setCslscheme is called.
         */
        private long cslscheme = 0L;

        public long getCslscheme() {
            return cslscheme;
        }

        public void setCslscheme(long cslscheme) {
            this.cslscheme = cslscheme;
        }


        public long getUnitId() {
            return unitId;
        }

        public void setUnitNum(String unitNum) {
            this.unitNum = unitNum;
        }

        public String getUnitNum() {
            return unitNum;
        }

        public String getUnitLongNum() {
            return unitLongNum;
        }

        public void setUnitLongNum(String unitLongNum) {
            this.unitLongNum = unitLongNum;
        }

        public String getHolderNumber() {
            return holderNumber;
        }


        public Set<WalkPath> getWalkPath() {
            return walkPath;
        }

        /**
         * 直接被投资单位集合
         */
        public Set<String> getDirectChildren() {
            return directChildren;
        }

        /**
         * 全部被投资单位集合
         */
        public Set<String> getAllChildren() {
            return allChildren;
        }

        /**
         * 实际被投资单位集合
         */
        public Set<String> getRealDirectChildren() {
            return realDirectChildren;
        }


        public Set<String> getCachePath() {
            return cachePath;
        }

        /**
         * @param unitId       单位id
         * @param unitNum      单位编码
         * @param holderNumber 持股单位编码
         */
        public UnitHolderRelaInfo(long unitId, String unitNum, String holderNumber) {
            this.holderNumber = holderNumber;
            this.unitNum = unitNum;
            this.unitId = unitId;
        }

        /**
         * Wraps the values in a WalkPath; a path string already present is not replaced.
         */
        public void addWalkPath(String path, BigDecimal scale, boolean isCyclePath) {
            walkPath.add(new WalkPath(path, scale, isCyclePath));
        }

        @Override
        public String toString() {
            return ToStringHelper.deepToString(this);
        }


        /**
         * 单位编码 -> id
         */
        public Map<String, Long> getAllCompanyNum2IdMap() {
            return allCompanyNum2IdMap;
        }

        /**
         * 单位编码 -> 长编码
         */
        public Map<String, String> getAllCompanyNum2LongMap() {
            return allCompanyNum2LongMap;
        }

    }

    /**
     * holderNumber - unitHolder
     */
    public Map<String, UnitHolderRelaInfo> getHoldingNumMapRelaInfos() {
        return holdingNumMapRelaInfos;
    }

    /**
     * Joins the two numbers with Arrow_Flag; the result is the key used in relaMap.
     */
    public String sugerKey(String k1, String k2) {
        return k1 + Arrow_Flag + k2;
    }

    /**
     * One path found while walking up the holders, with its combined scale and cycle flag; equals
     * and hashCode use only the path, so two WalkPaths with the same path but different scales
     * count as equal in sets.
     */
    public static class WalkPath {
        /**
         * 向上遍历时单条路径
         */
        private String path;
        /**
         * 该路径的总占比
         */
        private BigDecimal scale;
        /**
         * 该路径是否包含嵌套 (出现回溯)
         */
        private boolean isCyclePath = false;

        public String getPath() {
            return path;
        }

        public BigDecimal getScale() {
            return scale;
        }

        public boolean isCyclePath() {
            return isCyclePath;
        }

        WalkPath(String path, BigDecimal scale, boolean isCyclePath) {
            this.path = path;
            this.scale = scale;
            this.isCyclePath = isCyclePath;
        }

        @Override
        public String toString() {
            return ToStringHelper.deepToString(this);
        }

        @Override
        public int hashCode() {
            // Hashes the path alone to stay consistent with equals.
            return new HashCodeBuilder()
                    .append(path)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (other instanceof WalkPath) {
                WalkPath o = (WalkPath) other;
                return this.path.equals(o.path);
            }
            return false;
        }
    }

    /**
     * Scheme id to organisation numbers; as a HashMultimap it keeps each number once per scheme.
     */
    public HashMultimap<Long, String> getScheme2OrgNums() {
        return scheme2OrgNums;
    }

    public void setScheme2OrgNums(HashMultimap<Long, String> scheme2OrgNums) {
        this.scheme2OrgNums = scheme2OrgNums;
    }

    public String getOrgUnitNumber() {
        return orgUnitNumber;
    }

    public void setOrgUnitNumber(String orgUnitNumber) {
        this.orgUnitNumber = orgUnitNumber;
    }
}
