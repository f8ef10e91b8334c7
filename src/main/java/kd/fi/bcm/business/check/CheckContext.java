/*
 * Answers a reconciliation run's questions about its model and organizations from the model's
 * entity tree, reading the checked organization's node by id through MemberReader wherever it is
 * needed. The companies taking part are collected once into orgs. The currency map and the
 * pairwise common-parent map are derived from that list, and the parent map is also kept after its
 * first build. The properties map holds further named values for the run.
 */
package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A reconciliation run over the organization of the parameters, read from the model's entity tree.
 */
public class CheckContext implements ICheckContext {

    private final CheckParam checkParam;
    private final Map<String, Object> properties = new HashMap<>(8);
    /**
     * Null until getSortedOrgByChangeType first runs; afterwards the same map is returned on every
     * call.
     */
    private Map<String, Pair<Long, String>> orgs;
    /**
     * Keyed by an ordered pair of company numbers; both orders of a pair are stored.
     */
    private Map<EntityKey, Pair<Long, String>> parentMap;

    public CheckContext(CheckParam checkParam) {
        this.checkParam = checkParam;
    }

    @Override
    public CheckParam getCheckParam() {
        return checkParam;
    }

    @Override
    public Pair<Long, String> getModel() {
        return checkParam.getModel();
    }

    private IDNumberTreeNode entityNode() {
        return MemberReader.findEntityMemberById(getModel().p1, checkParam.getEntity().p1);
    }

    @Override
    public Tuple<Long, String, String> getEntity() {
        IDNumberTreeNode node = entityNode();
        return Tuple.create(checkParam.getEntity().p1, checkParam.getEntity().p2, node.getLongNumber());
    }

    @Override
    public boolean isCompany() {
        return entityNode().isLeaf();
    }

    @Override
    public boolean isSpptMyCompany() {
        return MemberReader.getDimensionIdByNum(getModel().p1, PresetConstant.MYCOMPANY_DIM) != 0L;
    }

    /** The companies under the merge organization (the parent of a company checked on its own). */
    @Override
    public Map<String, Pair<Long, String>> getSortedOrgByChangeType() {
        if (orgs == null) {
            IDNumberTreeNode node = entityNode();
            // A company checked on its own is widened to its parent so its sibling companies take
            // part; a merge organization, or a company with no parent, is used as it is.
            IDNumberTreeNode merge = node.isLeaf() && node.getParent() != null ? node.getParent() : node;
            orgs = new LinkedHashMap<>(16);
            for (IDNumberTreeNode child : merge.getAllChildren()) {
                // Only leaf members count as companies; intermediate merge organizations under it
                // are left out.
                if (child.isLeaf()) {
                    orgs.put(child.getNumber(), Pair.onePair(child.getId(), child.getNumber()));
                }
            }
        }
        return orgs;
    }

    @Override
    public Map<String, String> getEntCurrencyMapped() {
        Map<String, String> result = new HashMap<>(16);
        String modelNum = getModel().p2;
        getSortedOrgByChangeType().values().forEach(p -> result.put(p.p2,
                MemberReader.findEntityMemberById(modelNum, p.p1).getCurrency()));
        IDNumberTreeNode node = entityNode();
        // The checked organization is put last, so its currency wins if its number is also a
        // company's.
        result.put(node.getNumber(), node.getCurrency());
        return result;
    }

    @Override
    public Map<EntityKey, Pair<Long, String>> getParentMap() {
        if (parentMap == null) {
            parentMap = new HashMap<>(16);
            String modelNum = getModel().p2;
            List<Pair<Long, String>> companies = new ArrayList<>(getSortedOrgByChangeType().values());
            for (Pair<Long, String> a : companies) {
                List<IDNumberTreeNode> path = ancestors(MemberReader.findEntityMemberById(modelNum, a.p1));
                for (Pair<Long, String> b : companies) {
                    if (a == b) {
                        continue;
                    }
                    IDNumberTreeNode p = MemberReader.findEntityMemberById(modelNum, b.p1).getParent();
                    // Walking up from b until a node on a's ancestor path gives their lowest
                    // common parent. For example, with G over H1 (holding A and B) and C, the pair
                    // A,B gets H1 and A,C gets G. Where no common node is found, no entry is made.
                    while (p != null && !path.contains(p)) {
                        p = p.getParent();
                    }
                    if (p != null) {
                        parentMap.put(EntityKey.genKey(a.p2, b.p2), Pair.onePair(p.getId(), p.getNumber()));
                    }
                }
            }
        }
        return parentMap;
    }

    /**
     * Parent first, root last; the node itself is not included.
     */
    private static List<IDNumberTreeNode> ancestors(IDNumberTreeNode node) {
        List<IDNumberTreeNode> result = new ArrayList<>(8);
        for (IDNumberTreeNode p = node.getParent(); p != null; p = p.getParent()) {
            result.add(p);
        }
        return result;
    }

    @Override
    public String getCurrencyNumber() {
        return checkParam.getCurrency() != null ? checkParam.getCurrency().p2 : entityNode().getCurrency();
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }
}
