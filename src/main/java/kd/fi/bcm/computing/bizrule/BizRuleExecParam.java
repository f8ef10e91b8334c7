package kd.fi.bcm.computing.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * What one run of business rules works on: the model (by number), the common dimension members the
 * rules read their data at (dimension number -> member id and number, e.g. "Entity" -> (12, "C1")),
 * the rules to run (rule id and script), the kind of rules run and, for equity papers, the paper
 * template they run for.
 */
public class BizRuleExecParam {

    private final String modelNum;
    private final CommonParam commonParam = new CommonParam();
    private List<Pair<Long, String>> bizRuleList = new ArrayList<>(16);
    private BizRuleExecuteTypeEnum executeType;
    private String paperTemplateNumber;

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    /** The common dimension members of the run. */
    public CommonParam getCommonParam() {
        return commonParam;
    }

    /** Sets the common member of a dimension: (member id, member number). */
    public void addCommonParamPair(String dimNumber, Pair<Long, String> member) {
        commonParam.addCommonParamPair(dimNumber, member.p1, member.p2);
    }

    /** The rules to run: (rule id, script). */
    public List<Pair<Long, String>> getBizRuleList() {
        return bizRuleList;
    }

    public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
        this.bizRuleList = bizRuleList == null ? new ArrayList<>(16) : bizRuleList;
    }

    public BizRuleExecuteTypeEnum getExecuteType() {
        return executeType;
    }

    public void setExecuteType(BizRuleExecuteTypeEnum executeType) {
        this.executeType = executeType;
    }

    public String getPaperTemplateNumber() {
        return paperTemplateNumber;
    }

    public void setPaperTemplateNumber(String paperTemplateNumber) {
        this.paperTemplateNumber = paperTemplateNumber;
    }

    /**
     * The common dimension members of a run, by dimension number; setting a dimension again replaces
     * its member.
     */
    public static class CommonParam {

        private final Map<String, Pair<Long, String>> members = new LinkedHashMap<>(16);

        public void addCommonParamPair(String dimNumber, long memberId, String memberNumber) {
            members.put(dimNumber, Pair.onePair(memberId, memberNumber));
        }

        /** Dimension number -> (member id, member number), in the order set. */
        public Map<String, Pair<Long, String>> getCommonParamPairs() {
            return Collections.unmodifiableMap(members);
        }
    }
}
