package kd.fi.bcm.business.integrationnew.ctx;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;

/**
 * What one integration run works in: the scheme, the model, the organization, year, period, currency and scene
 * (id and number each), the scheme's dimension mappings and the parameters the steps of the run hand on.
 */
public interface IIntegrateContext {

    Pair<Long, String> getSchema();

    Pair<Long, String> getModel();

    Pair<Long, String> getOrg();

    Pair<Long, String> getFy();

    Pair<Long, String> getPeriod();

    Pair<Long, String> getCurrency();

    Pair<Long, String> getScene();

    Object getCustomParam(String key);

    void putCustomParam(String key, Object value);

    DimMappedRelation getMappedRelation();

    /** A dimension of the mappings, source or target, by id; null when no mapping has it. */
    MappedDimItem getMappedDimItemById(long dimId);

    /** Source dimension id -> its default members. */
    Map<Object, DimMappedRelation.DimAndDefValRela> getSourceDefaultValsMap();

    /** Target dimension id -> its default members. */
    Map<Object, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap();

    /** The values of the run by the mapping row that gave them. */
    Map<MappedRow, ValueList> getResult();

    /** The groups of the scheme's combined mappings. */
    List<MappedGroup> getCombineMappedGroup();

    /** The report templates the scheme's combined mappings apply to, with all their versions. */
    Set<Long> getAllVersionTemplateIds();
}
