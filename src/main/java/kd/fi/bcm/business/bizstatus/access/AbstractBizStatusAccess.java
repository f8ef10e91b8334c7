package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Base of the business-status accesses: the query's fixed members and member lookups, the keys of the cells the
 * access locks (a key locked again is recorded as matched twice) and the colors set for single cells.
 */
public abstract class AbstractBizStatusAccess implements IBizStatusAccess {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBizStatusAccess.class);

    protected final BizStatusContext _ctx;
    private final Set<String> matchKey = new LinkedHashSet<>();
    private final Set<String> twiceMatchKey = new LinkedHashSet<>();
    private final Map<String, String> specialColor = new HashMap<>(16);
    protected final List<IBizStatusAccess> otherAccess = new ArrayList<>();

    protected AbstractBizStatusAccess(BizStatusContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public void addOtherAccess(List<IBizStatusAccess> accesses) {
        accesses.stream().filter(a -> a != this).forEach(otherAccess::add);
    }

    @Override
    public void perPareData() {
        doPrePareData();
    }

    /** Prepares what the checks of all cells need. */
    protected void doPrePareData() {
    }

    @Override
    public void beforeCheckSingle(Map<String, String> comb) {
    }

    @Override
    public boolean checkSingle(Map<String, String> comb) {
        if (!doCheckSingle(comb)) {
            return false;
        }
        String key = key(comb);
        if (!matchKey.add(key)) {
            twiceMatchKey.add(key);
        }
        return true;
    }

    /** Whether the access locks the cell. */
    protected abstract boolean doCheckSingle(Map<String, String> comb);

    @Override
    public Set<String> getMatchKey() {
        return matchKey;
    }

    public Set<String> getTwiceMatchKey() {
        return twiceMatchKey;
    }

    @Override
    public Map<String, String> getSpecialColor() {
        return specialColor;
    }

    protected void setColor(Map<String, String> comb, String color) {
        specialColor.put(key(comb), color);
    }

    /** The access's status holds for the whole page: the accesses after it need not prepare. */
    protected void stopPreData() {
        _ctx.stopAt(getStatusCode());
    }

    private String key(Map<String, String> comb) {
        return _ctx.getQueryCommandInfo().getKeyPacker().apply(comb);
    }

    protected Map<String, String> getFixDimension() {
        return _ctx.getQueryCommandInfo().getFixDimension();
    }

    protected long getModelId() {
        return MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());
    }

    protected IDNumberTreeNode getMember(String dimNumber, String memberNumber) {
        return MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), dimNumber, memberNumber);
    }

    protected IDNumberTreeNode getMemberFromFixDim(String dimNumber) {
        return getMember(dimNumber, getFixDimension().get(dimNumber));
    }

    /** The id of the member fixed for the dimension, 0 when none is. */
    protected long getMemberId(String dimNumber) {
        return getMemberId(dimNumber, getFixDimension().get(dimNumber));
    }

    protected long getMemberId(String dimNumber, String memberNumber) {
        return memberNumber == null ? 0L : getMember(dimNumber, memberNumber).getId();
    }

    protected String getMemberNumber(String dimNumber) {
        return getFixDimension().get(dimNumber);
    }

    protected IDNumberTreeNode findNodeById(String dimNumber, Long memberId) {
        return MemberReader.findMemberById(_ctx.getQueryCommandInfo().getModelNumber(), dimNumber, memberId);
    }
}
