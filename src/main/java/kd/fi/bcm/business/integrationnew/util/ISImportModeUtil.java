/*
 * Copies one scheme's import modes to another scheme. It loads every bcm_isimportmode row of the
 * old scheme, clones each row, points the clone at the new scheme's primary key and saves all
 * copies in one batch.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The import modes of schemes (bcm_isimportmode).
 */
public class ISImportModeUtil {

    /** Gives the new scheme copies of the old scheme's import modes. */
    public static void copyImportModeToNewScheme(Long oldSchemeId, DynamicObject newScheme) {
        DynamicObject[] modes = BusinessDataServiceHelper.load("bcm_isimportmode", "id,scheme,model,importmode",
                new QFilter("scheme", "=", oldSchemeId).toArray());
        CloneUtils cloneUtils = new CloneUtils(true, true);
        List<DynamicObject> copies = new ArrayList<>(modes.length);
        for (DynamicObject mode : modes) {
            DynamicObject copy = (DynamicObject) cloneUtils.clone(mode);
            // Only scheme changes; model and importmode stay as in the source row. When the old
            // scheme has no rows, an empty array is saved.
            copy.set("scheme", newScheme.getPkValue());
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
