/*
 * Holds the calculation context for one cube: the cube number fixed at construction, a free-form
 * property map, and pluggable providers and handles that formula calculators read back through the
 * ICalContext getters. Each setter just stores a reference, and each getter returns it, or null if
 * it was never set. getCalculateService reads the "calculateService" entry of the property map, so
 * that entry must be stored with setProperty before any calculator asks for the service.
 * getProperties and getConvertParam hand out the maps themselves, so changes made through them are
 * seen by every holder of this context.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 公式计算上下文信息
 * 
 */
public abstract class AbstractCalContext implements ICalContext, Serializable {

	public static final long serialVersionUID = 1L;

	private final String cubeNumber;
	/**
	 * Backing store for getProperty, setProperty and removeProperty; it is created empty in the
	 * constructor, so looking up an absent key returns null rather than failing.
	 */
	private final Map<String, Object> properties;
	private INestDataProvider provider;
	private IExternalDataProvider externalProvider;
	private IFormulaHandle fhandle;
	private IFormulaHandle defaultParamHandle;
	private ICollectResultHandle collectResultHandle;
	private ICollectStableResultHandle collectStableResultHandle;
	private Predicate<IFormula> predicate;
	private IFormulaHandle vFormulaPeriodHandle;
	/**
	 * Starts empty with initial capacity 16; getConvertParam returns this same map, so callers
	 * fill it in place.
	 */
	private Map<String, Tuple<String, String, String>> convertParam = new HashMap<>(16);

	public AbstractCalContext(String cubeNumber) {
		super();
		this.cubeNumber = cubeNumber;
		this.properties = new HashMap<>();
	}

	@Override
	public String getCubeNumber() {
		return this.cubeNumber;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getProperty(String key) {
		// The cast is unchecked: if the stored value is not the type the caller expects, the
		// ClassCastException appears at the caller's assignment, not here.
		return (T) properties.get(key);
	}

	@Override
	public <T> void setProperty(String key, T val) {
		properties.put(key, val);
	}

	@Override
	public void removeProperty(String key) {
		properties.remove(key);
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}

	@Override
	public void setNestDataProvider(INestDataProvider ndp) {
		provider = ndp;
	}

	@Override
	public INestDataProvider getNestDataProvider() {
		return provider;
	}

	@Override
	public IExternalDataProvider getExternalDataProvider() {
		return this.externalProvider;
	}

	@Override
	public void setExternalDataProvider(IExternalDataProvider ndp) {
		this.externalProvider = ndp;
	}

	@Override
	public CalculateService getCalculateService() {
		// Yields null if the entry was never set, and fails with ClassCastException if the entry
		// holds another type.
		return (CalculateService) this.getProperty("calculateService");
	}

	@Override
	public void setFormulaHandle(IFormulaHandle handle) {
		this.fhandle = handle;
	}

	@Override
	public IFormulaHandle getFormulaHandle() {
		return this.fhandle;
	}

	@Override
	public void setDefaultParamHandle(IFormulaHandle handle) {
		this.defaultParamHandle = handle;
	}

	@Override
	public IFormulaHandle getDefaultParamHandle() {
		return this.defaultParamHandle;
	}

	/**
	 * Returns the map itself, not a copy, so writes through it bypass setProperty but are still
	 * seen by getProperty.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}
	
	@Override
	public void setCollectResultHandle(ICollectResultHandle handle){
		this.collectResultHandle = handle;
	}
	
	@Override
	public ICollectResultHandle getCollectResultHandle(){
		return this.collectResultHandle;
	}
	
	@Override
	public void setCollectStableResultHandle(ICollectStableResultHandle handle){
		this.collectStableResultHandle = handle;
	}
	
	@Override
	public ICollectStableResultHandle getCollectStableResultHandle(){
		return this.collectStableResultHandle;
	}
	
	@Override
	public void setCheckFormulaHandle(Predicate<IFormula> predicate){
		this.predicate = predicate;
	}
	
	@Override
	public Predicate<IFormula> getCheckFormulaHandle(){
		return this.predicate;
	}

	@Override
	public void setVFormulaPeriodHandle(IFormulaHandle handle) {
		vFormulaPeriodHandle = handle;
	}

	@Override
	public IFormulaHandle getVFormulaPeriodHandle() {
		return vFormulaPeriodHandle;
	}

	@Override
	public Map<String, Tuple<String, String, String>> getConvertParam() {
		return convertParam;
	}
}
