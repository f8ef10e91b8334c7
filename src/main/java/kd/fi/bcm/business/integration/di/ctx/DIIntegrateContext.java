/*
 * Extends the base integration context with one value list that collects the run's values. It also
 * offers two views of the scheme's target dimensions, both built anew on each call from the
 * mappings the base context loaded: default member numbers keyed by dimension number, and the list
 * of target dimension numbers.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;

/**
 * The context of a DI collection run of a scheme for an organization, year, period, currency and scene, holding the
 * values collected; target dimensions and their default members come from the scheme's mappings.
 */
public class DIIntegrateContext extends IntegrateContext implements DIIIntegrateContext {

    /**
     * Made with the context and returned as is, so callers add values straight into this one list.
     */
    private final ValueList valueList = new ValueList();

    public DIIntegrateContext(long schemeId, long orgId, long fyId, long periodId, long currencyId, long sceneId) {
        super(schemeId, orgId, fyId, periodId, currencyId, sceneId);
    }

    @Override
    public ValueList getValueList() {
        return valueList;
    }

    @Override
    public Map<String, List<String>> getDefMapping() {
        // A dimension appears only once it has at least one default value. Relations that share a
        // dimension number are merged under one key; for example, defaults A and B of dimension
        // Entity give {Entity=[A, B]}.
        Map<String, List<String>> defaults = new LinkedHashMap<>(8);
        getTargetDefaultValsMap().values().forEach(rela -> rela.getDefVals()
                .forEach(v -> defaults.computeIfAbsent(rela.getDimItem().getNumber(), k -> new ArrayList<>(2)).add(v.getNumber())));
        return defaults;
    }

    @Override
    public List<String> getAllTarDim() {
        List<String> dims = new ArrayList<>(16);
        // Dimensions of the single mappings come first, in the order of the mapping table's column
        // keys.
        for (MappedDimItem target : getMappedRelation().getSingleMappedRelationPair().columnKeySet()) {
            dims.add(target.getNumber());
        }
        for (DimMappedRelation.DimAndDefValRela rela : getTargetDefaultValsMap().values()) {
            // Dimensions that only have default values are added after those, and the contains
            // check keeps each number once.
            if (!dims.contains(rela.getDimItem().getNumber())) {
                dims.add(rela.getDimItem().getNumber());
            }
        }
        return dims;
    }
}
