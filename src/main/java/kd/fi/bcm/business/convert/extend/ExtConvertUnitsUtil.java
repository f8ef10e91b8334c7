package kd.fi.bcm.business.convert.extend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.extdata.model.ExtendsModel;

/**
 * The units of one conversion batch (same model, scene, year, period and target currency): the units that need a
 * conversion (source currency other than the target), the orgs of each extension model, and the extension models
 * read once each.
 */
public class ExtConvertUnitsUtil {

    private final List<ExtConvertBaseUnit> units;
    private final List<ExtConvertBaseUnit> effectiveUnits = new ArrayList<>();
    private final Map<Long, ExtendsModel> extModels = new HashMap<>(8);

    public ExtConvertUnitsUtil(List<ExtConvertBaseUnit> units) {
        this.units = units;
        for (ExtConvertBaseUnit unit : units) {
            if (!Objects.equals(unit.getOrginCurrency(), unit.getTargetCurrency())) {
                effectiveUnits.add(unit);
            }
        }
    }

    /** The units whose source currency differs from the target currency. */
    public List<ExtConvertBaseUnit> getEffectiveExtConvertBaseUnit() {
        return effectiveUnits;
    }

    public BaseData getBaseData() {
        return units.get(0).getBaseData();
    }

    public String getTargetCurrency() {
        return units.get(0).getTargetCurrency();
    }

    /** The extension model by id, read once. */
    public synchronized ExtendsModel getExtModelById(long extModelId) {
        return extModels.computeIfAbsent(extModelId, ExtendsModel::new);
    }

    /** Extension model to the orgs converted into it, over the units that need a conversion. */
    public Map<SimpleVo, Collection<SimpleVo>> groupByExtModelOrgs() {
        Map<SimpleVo, Collection<SimpleVo>> orgsByModel = new LinkedHashMap<>(8);
        for (ExtConvertBaseUnit unit : effectiveUnits) {
            for (SimpleVo extModel : unit.getExtModels()) {
                orgsByModel.computeIfAbsent(extModel, k -> new LinkedHashSet<>()).add(unit.getOrg());
            }
        }
        return orgsByModel;
    }
}
