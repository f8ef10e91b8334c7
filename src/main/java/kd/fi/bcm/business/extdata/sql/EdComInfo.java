/*
 * Carries the context of one external-data operation: a show number, an external group, a data
 * model and a source tag. It also holds values filled in by setters, such as parent org, main org
 * id, an external flag and a multi-org map. Model id and number are looked up lazily from the show
 * number through MemberReader. That id and the group then build one ExtFieldMappedService on first
 * need, which supplies the group object and the column and dimension field mappings. Each of these
 * is cached here, so repeated calls with the same arrays skip the service.
 */
package kd.fi.bcm.business.extdata.sql;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.cache.MemberReader;

public class EdComInfo implements Serializable {

    /**
     * Leaves show number, group and data model null; this class has no setters for them, so an
     * instance built this way keeps them null.
     */
    public EdComInfo() {

    }

    private static final long serialVersionUID = 1L;
    private String showNumber;
    private String extGroup;
    private String datamodel;
    private String parentOrg;
    private DynamicObject groupObject;
    private String modelNumer;
    private Long modelId;
    /**
     * Defaults to an empty string; only the four-argument constructor and setSrcStr change it.
     */
    private String srcStr = "";
    private long mainOrgId;
    private boolean isExternal;
    /**
     * Never set to null through setMulOrgNumMap, which ignores a null argument; the getter hands
     * out this live map, so callers can fill it in place.
     */
    private Map<String, List<Long>> mulOrgNumMap = new HashMap<>(16);
    // 以列数组的 hashCode 为键缓存字段映射
    private Map<Integer, Map<String, String>> fieldMappedMap = new HashMap<>(2);
    // 以维度数组的 hashCode 为键缓存字段映射
    private Map<Integer, Map<String, String>> dimFieldMappedMap = new HashMap<>(2);
    /**
     * Built on first need from the model id and extGroup, then shared by getGroupObject and both
     * mapping lookups.
     */
    private ExtFieldMappedService fieldMappedService;

    public EdComInfo(String showNumber, String extGroup, String datamodel) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
    }

    public EdComInfo(String showNumber, String extGroup, String datamodel, String srcStr) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
        this.srcStr = srcStr;
    }

    public String getSrcStr() {
        return srcStr;
    }

    public void setSrcStr(String srcStr) {
        this.srcStr = srcStr;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getDatamodel() {
        return datamodel;
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }

    /**
     * Loads and caches the group object through getGroupObject when it is not yet held; both
     * branches then read the same grouptype field.
     */
    public String getGrouptype() {
        if (groupObject == null) {
            DynamicObject groupObject = getGroupObject();
            return groupObject.getString("grouptype");
        } else {
            return groupObject.getString("grouptype");
        }

    }

    /**
     * Asks the mapping service for the parent object once and keeps it; creating the service here
     * first resolves the model id via getModelId.
     */
    public DynamicObject getGroupObject() {
        if (groupObject == null) {
            if (fieldMappedService == null) {
                fieldMappedService = new ExtFieldMappedService(getModelId(), extGroup);
            }
            groupObject = fieldMappedService.getParentObject();
        }
        return groupObject;
    }

    /**
     * Resolves the id from the show number, then the number from that id; both fields are
     * overwritten together on every run.
     */
    private void initModel() {
        modelId = MemberReader.findModelIdByShowNum(getShowNumber());
        modelNumer = MemberReader.findModelNumberById(modelId);
    }

    public Long getModelId() {
        if (modelId == null)
            initModel();
        return modelId;
    }

    /**
     * Checks only modelNumer, so if the number lookup yields null, each call repeats both lookups.
     */
    public String getModelNum() {
        if (modelNumer == null)
            initModel();
        return modelNumer;
    }

    /**
     * The cache key is Arrays.hashCode of the array, so arrays with equal elements in the same
     * order share an entry: {"a","b"} hits what an earlier {"a","b"} stored, but {"b","a"} does
     * not. An empty array returns a fresh empty map and never reaches the service.
     */
    public Map<String, String> getFieldMappedForCols(String[] cols) {
        Map<String, String> fieldMapped = fieldMappedMap.getOrDefault(Arrays.hashCode(cols), Maps.newLinkedHashMap());
        // A cached but empty mapping counts as a miss, so the service is asked again for that
        // array.
        if (cols.length != 0 && fieldMapped.isEmpty()) {
            if (fieldMappedService == null) {
                fieldMappedService = new ExtFieldMappedService(getModelId(), extGroup);
            }
            Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(cols);
            fieldMappedMap.put(Arrays.hashCode(cols), colsFieldMapped);
            return colsFieldMapped;
        }
        return fieldMapped;
    }

    /**
     * This follows the same caching rules as getFieldMappedForCols, keyed in its own map.
     */
    public Map<String, String> getFieldMappedForDims(String[] dims) {
        Map<String, String> fieldMapped = dimFieldMappedMap.getOrDefault(Arrays.hashCode(dims), Maps.newLinkedHashMap());
        if (dims.length != 0 && fieldMapped.isEmpty()) {
            if (fieldMappedService == null) {
                fieldMappedService = new ExtFieldMappedService(getModelId(), extGroup);
            }
            Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(dims);
            dimFieldMappedMap.put(Arrays.hashCode(dims), dimsFieldMapped);
            return dimsFieldMapped;
        }
        return fieldMapped;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public Map<String, List<Long>> getMulOrgNumMap() {
        return mulOrgNumMap;
    }

    public void setMulOrgNumMap(Map<String, List<Long>> mulOrgNumMap) {
        if (mulOrgNumMap != null) {
            this.mulOrgNumMap = mulOrgNumMap;
        }
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean external) {
        isExternal = external;
    }

}
