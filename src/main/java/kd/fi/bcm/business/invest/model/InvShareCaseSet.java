package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * One share-case setting of a model (bcm_invsharecaseset): for a scenario, the orgs of an entity range
 * (only the entity, or all its non-leaf descendants) use a share case; dseq orders the settings.
 */
public class InvShareCaseSet {

    public static final String[] FIELDS = {"model", "scenario", "entity", "range", "sharecase", "dseq"};

    private final Map<String, Object> values = new HashMap<>(8);

    public String getDataEntityNumber() {
        return "bcm_invsharecaseset";
    }

    public Object get(String field) {
        return values.get(field);
    }

    public static List<InvShareCaseSet> genInvShareCaseSet(DynamicObjectCollection dynamicObjects) {
        List<InvShareCaseSet> list = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dy : dynamicObjects) {
            InvShareCaseSet set = new InvShareCaseSet();
            set.values.put("model", dy.getLong("model"));
            set.values.put("scenario", dy.getLong("scenario"));
            set.values.put("entity", dy.getLong("entity"));
            set.values.put("range", dy.getString("range"));
            set.values.put("sharecase", dy.getLong("sharecase"));
            set.values.put("dseq", dy.getInt("dseq"));
            list.add(set);
        }
        list.sort((a, b) -> Integer.compare((Integer) a.get("dseq"), (Integer) b.get("dseq")));
        return list;
    }
}
