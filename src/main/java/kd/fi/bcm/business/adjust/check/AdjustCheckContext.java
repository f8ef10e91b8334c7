/*
 * Holds the state shared by one adjustment check or clear run for a model, scenario, year and
 * period: entry ids, dimension combinations, a record log, a dimension trace log and a recompute
 * locker. Several members are built lazily on first access: the scheme context from the model id,
 * the trace log stamped with the current ids, the dimension key array and the id lists. Model,
 * scenario, year and period must therefore be set before those getters are first called. Setters
 * called later do not change objects that are already built.
 */
package kd.fi.bcm.business.adjust.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

public class AdjustCheckContext {
	
	/**
	 * p1 is the model id, used for the scheme context and the trace log; p2 is the model number,
	 * used for member lookups and the lock prefix.
	 */
	private Pair<Long,String> model;
	private long cslSchemeId = 0L;
	private long scene;
	private long year;
	private long period;
	private boolean isAudit;
	private SchemeContext sctx;
	
	private List<Long> pks;
	private List<Long> detailPks;
	
	private Set<String> dimCombineSet = new HashSet<>(300);

	private String[] dimKeys;
	/**
	 * Excluded from Java serialization. It starts non-null and setAdjRecordLog ignores null, so
	 * getAdjRecordLog never returns null.
	 */
	private transient AdjRecordLog log = new AdjRecordLog();

	private AdjustDimOperationTraceLogImpl traceLog;

	public AdjustCheckContext() {
	}
	
	/**
	 * The model number is looked up once through MemberReader here; the no-argument constructor
	 * leaves model null until setModel is called.
	 */
	public AdjustCheckContext(long model, long scene, long year, long period) {
		this.model = Pair.onePair(model,MemberReader.findModelNumberById(model));
		this.scene = scene;
		this.year = year;
		this.period = period;
	}

	/**
	 * Built once from the model id and cached, so a later setModel does not rebuild it.
	 */
	public SchemeContext getSctx() {
		if (sctx == null) {
			sctx = SchemeContext.getInstance(getModel().p1);
		}
		return sctx;
	}
	
	public void setAudit(boolean audit)
	{
		this.isAudit = audit;
	}

	public boolean isAudit()
	{
		return this.isAudit;
	}
	
	public AdjRecordLog getAdjRecordLog() {
		return log;
	}
	
	public void setAdjRecordLog(AdjRecordLog log) {
		if (log != null)
			this.log = log;
	}

	/**
	 * The trace log takes the model, scenario, year and period current at its first creation and
	 * is then reused as it is.
	 */
	public AdjustDimOperationTraceLogImpl getTraceLog() {
		if(traceLog == null){
			traceLog = new AdjustDimOperationTraceLogImpl();
			traceLog.setModelId(getModel().p1);
			traceLog.setSceneId(getScene());
			traceLog.setYearId(getYear());
			traceLog.setPeriodId(getPeriod());
		}
		return traceLog;
	}

	public void addPreparedLockKey(String groupId, String lockKey) {
		// The prefix is the model, scenario, year and period numbers joined by "_". It is kept in
		// the thread cache under a key built from the model, scenario, year and period ids and
		// reused for later calls with the same ids on the same thread. For
		// example, M, S, Y, P and group g give "M_S_Y_P_g".
		String newGroupId = ThreadCache
				.get("cachekey_" + getModel().p1 + "_" + getScene() + "_" + getYear() + "_" + getPeriod(),
						() -> new StringJoiner("_").add(getModel().p2)
								.add(BcmThreadCache.findNodeById(getModel().p2, "Scenario", getScene()).getNumber())
								.add(BcmThreadCache.findNodeById(getModel().p2, "Year", getYear()).getNumber())
								.add(BcmThreadCache.findNodeById(getModel().p2, "Period", getPeriod()).getNumber()).toString())
				.concat("_").concat(groupId);

		// The prefixed group id and lock key are registered with the recompute locker, along with
		// the localized message shown when the combination is busy recomputing.
		locker.addPreparedLockKey(newGroupId, lockKey, ResManager.loadKDString("当前维度组合正在数据重算中，请勿操作。","AdjustCheckContext_1","fi-bcm-business",new Object[0]));
	}

	/**
	 * One recompute-type locker per context; every lock key added through addPreparedLockKey goes
	 * into it.
	 */
	private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.RecomputeLocker);

	public AdjustApplicationLocker getLocker() {
		return locker;
	}

	public void addonlyUpStatusPk(long pk){
	}
	
	public void setPeriod(long period) {
		this.period = period;
	}
	
	public long getScene()
	{
		return this.scene;
	}
	
	public void setScene(long scene)
	{
		this.scene = scene;
	}

	public long getYear()
	{
		return this.year;
	}
	
	public void setYear(long year)
	{
		this.year = year;
	}
	
	public long getPeriod() {
		return this.period;
	}

	public long getCslSchemeId() {
		return cslSchemeId;
	}

	public void setCslSchemeId(long cslSchemeId) {
		this.cslSchemeId = cslSchemeId;
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public void setModel(Pair<Long, String> model) {
		this.model = model;
	}

	/**
	 * Created on first access, so a setPks(null) makes the next call return a fresh empty list.
	 */
	public List<Long> getPks() {
		if(pks == null){
			pks = new ArrayList<>();
		}
		return pks;
	}

	public List<Long> getDetailPks() {
		if(detailPks == null){
			detailPks = new ArrayList<>();
		}
		return detailPks;
	}

	public void setPks(List<Long> pks) {
		this.pks = pks;
	}

	public Set<String> getDimCombineSet() {
		return dimCombineSet;
	}

	public void addDimCombine(String dimcombine) {
		if(dimcombine == null){
			dimCombineSet = new HashSet<>(16);
		}
		dimCombineSet.add(dimcombine);
	}

	private boolean isNoCheckDimCombineSet = false;

	public void setNoCheckDimCombineSet(boolean noCheckDimCombineSet) {
		isNoCheckDimCombineSet = noCheckDimCombineSet;
	}

	public boolean isNoCheckDimCombineSet() {
		return isNoCheckDimCombineSet;
	}

	/**
	 * The result is cached after the first call, so whichever branch that first caller hits fixes
	 * the keys for the life of the context. Inside a GetJLEntryCalculate run the keys are the
	 * scheme dimensions' numbers, de-duplicated in dimension order; otherwise they are the keys of
	 * the scheme's number map.
	 */
	public String[] getDimKeys() {
		if (dimKeys == null) {
			if (GetJLEntryCalculate.isFromGetJLEntryCalculate()){
				dimKeys = getSctx()
						.getDimensions().stream()
						.map(Dimension::getNumber)
						.distinct()
						.toArray(String[]::new);
			} else {
				dimKeys = getSctx().getNumberMap().keySet().toArray(new String[0]);
			}
		}
		return dimKeys;
	}
}
