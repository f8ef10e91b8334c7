/*
 * Mutable serializable holder for an investment template's settings: identity, type, order,
 * version, spread content and data, relation lists, field layout and sheet entries. Every field is
 * set and read through plain accessors with no validation, so an unset field stays null.
 * getLocalName is the only accessor with logic: it turns the loosely typed name into text for the
 * current language.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.common.Pair;

public class InvTemplate implements Serializable {
	/**
	 * Fixed serial version. Changing it stops instances that were serialized earlier from
	 * deserializing.
	 */
	private static final long serialVersionUID = 6905747325506911822L;

	private String number;
	/**
	 * Typed as Object because it may hold either an OrmLocaleValue carrying several languages or a
	 * plain value. getLocalName handles both cases.
	 */
	private Object name;
	private String templatetype;
	private Integer sequence;
	private String versionNumber;
	private String versiondescriction;
	private String spreadJson;
	private String data;
	private String description;
	private String extmodelNumber;
	private String spreadType;

	private String showType;
	/**
	 * The setters below store the list or set reference they are given, so callers share that
	 * collection with this object.
	 */
	private List<String> relationCslList;
	private Set<String> invrelationTypeNumbers;

	/**
	 * Boxed Integer, so null can mean "not set", separate from a count of zero.
	 */
	private Integer count;
	private String processNumber;

	/**
	 * Each Pair holds two strings. Their meaning is defined by whoever fills the layout.
	 */
	private List<Pair<String, String>> fieldLayout;
	private List<InvSheetEntry> invSheetEntryList;

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public String getExtmodelNumber() {
        return extmodelNumber;
    }

    public void setExtmodelNumber(String extmodelNumber) {
        this.extmodelNumber = extmodelNumber;
    }

    public String getSpreadType() {
		return spreadType;
	}

	public void setSpreadType(String spreadType) {
		this.spreadType = spreadType;
	}

	public Set<String> getInvrelationTypeNumbers() {
		return invrelationTypeNumbers;
	}

	public void setInvrelationTypeNumbers(Set<String> invrelationTypeNumbers) {
		this.invrelationTypeNumbers = invrelationTypeNumbers;
	}

	public String getProcessNumber() {
		return processNumber;
	}

	public void setProcessNumber(String processNumber) {
		this.processNumber = processNumber;
	}

	public List<InvSheetEntry> getInvSheetEntryList() {
		return invSheetEntryList;
	}

	public void setInvSheetEntryList(List<InvSheetEntry> invSheetEntryList) {
		this.invSheetEntryList = invSheetEntryList;
	}

	public List<Pair<String, String>> getFieldLayout() {
		return fieldLayout;
	}

	public void setFieldLayout(List<Pair<String, String>> fieldLayout) {
		this.fieldLayout = fieldLayout;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Object getName() {
		return name;
	}

	public void setName(Object name) {
		this.name = name;
	}

	/**
	 * 获取当前语言的value
	 * 
	 * @return 当前语言的名称
	 */
	public String getLocalName() {
		Object value = this.getName();
		// A localized value returns only the text for the current language rather than the whole
		// multi-language object.
		if (value instanceof OrmLocaleValue) {
			OrmLocaleValue localValue = (OrmLocaleValue) value;
			return localValue.getLocaleValue();
		}
		// Any other non-null value, such as a plain String, is returned through toString, and an
		// unset name yields null rather than an empty string.
		return value == null ? null : value.toString();
	}

	public void setRelationCslList(List<String> relationCslList) {
		this.relationCslList = relationCslList;
	}

	public List<String> getRelationCslList() {
		return relationCslList;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public String getTemplatetype() {
		return templatetype;
	}

	public void setTemplatetype(String templatetype) {
		this.templatetype = templatetype;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getVersiondescriction() {
		return versiondescriction;
	}

	public void setVersiondescriction(String versiondescriction) {
		this.versiondescriction = versiondescriction;
	}

	public String getSpreadJson() {
		return spreadJson;
	}

	public void setSpreadJson(String spreadJson) {
		this.spreadJson = spreadJson;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
