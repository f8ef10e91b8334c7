package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Base of the upgrade services the host's upgrade runner calls: {@link #upgrade()} does the work and answers with
 * the runner's result map; the models to upgrade come from bcm_model.
 */
public class BcmUpgradeService {

    /** Runs the upgrade; the base has nothing of its own to do. */
    public Map<String, Object> upgrade() {
        return success();
    }

    /** The result the upgrade runner takes as done. */
    protected Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        return result;
    }

    /** The consolidation models: (id, number). */
    protected List<Pair<Long, String>> queryBcmModel() {
        return models(new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex()));
    }

    /** The consolidation and report models: (id, number). */
    protected List<Pair<Long, String>> getCmAndRptModel() {
        List<String> types = new ArrayList<>();
        types.add(ApplicationTypeEnum.CM.getOIndex());
        types.add(ApplicationTypeEnum.RPT.getOIndex());
        return models(new QFilter("reporttype", "in", types));
    }

    private static List<Pair<Long, String>> models(QFilter filter) {
        List<Pair<Long, String>> models = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_model", "id,number", filter.toArray(), "id")) {
            models.add(Pair.onePair(row.getLong("id"), row.getString("number")));
        }
        return models;
    }
}
