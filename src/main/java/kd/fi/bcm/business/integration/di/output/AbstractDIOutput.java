/*
 * Writes integrated results in three fixed steps: beforeOutput, then doOutput, then afterOutput.
 * Subclasses supply doOutput and may override the other two. beforeOutput must run first, because
 * it fills the dimension list and its index map used by getDimIndex. It also stores the model's
 * lock dimension in the context under "lockDim". getAutoCvts caches its per-thread result keyed by
 * entity, scenario, year and period.
 */
package kd.fi.bcm.business.integration.di.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.cache.MemberReader;

public abstract class AbstractDIOutput implements IOutput {

    protected DIIIntegrateContext _ctx;

    protected List<String> dimNumbers;

    private Map<String, Integer> dimIndexMap;

    protected static final String LOCK_DIM = "lockDim";

    public AbstractDIOutput(DIIIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public void output() {
        //1.before process
        beforeOutput();

        //2. do output to target table;
        doOutput();

        //3. after handler
        afterOutput();
    }

    protected void beforeOutput(){
        // Dimension numbers follow the iteration order of the map's values, and each number's
        // index in dimIndexMap is its position in this list.
        this.dimNumbers = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(this._ctx.getModel().p2).values());
        this.dimIndexMap = new HashMap<>(this.dimNumbers.size());
        for (int i = 0; i < this.dimNumbers.size(); i++) {
            dimIndexMap.put(this.dimNumbers.get(i), i);
        }
        _ctx.putCustomParam(LOCK_DIM, IntegrationUtil.getLockDim(_ctx.getModel().p1));
    }

    /**
     * 核心向目标数据源表输出数据；
     */
    protected abstract void doOutput();

    /**
     * 向目标源输出数据完成后的后续处理；
     */
    protected void afterOutput() {
    }

    /**
     * The lookup is unboxed to int, so an unknown number, or a call before beforeOutput has filled
     * the map, throws NullPointerException.
     */
    protected int getDimIndex(String number){
        return this.dimIndexMap.get(number);
    }

    protected Set<String> getAutoCvts(String orgNum,String scenarioNum,String yearNum,String periodNum) {
        // For example, a key of "E1|S1|Y1|P1" makes repeated calls on one thread for the same
        // entity, scenario, year and period reuse one set.
        return ThreadCache.get(orgNum+"|"+scenarioNum+"|"+yearNum+"|"+periodNum,()->{
            //已转
            Set<String> currengcys = ConvertServiceHelper.getAutoPCByOrgNum(this._ctx.getModel().p2, orgNum,scenarioNum,yearNum,periodNum);
            //组织币种
            String orgEC = MemberReader.findEntityMemberByNum(this._ctx.getModel().p2,orgNum).getCurrency();
            // The entity's own currency is taken out, so the result holds only the other
            // automatically converted currencies.
            currengcys.remove(orgEC);
            return currengcys;
        });
    }

}
