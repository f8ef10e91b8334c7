/*
 * Checks how operation log entries are built and stored in t_log_applog. The model's shownumber is
 * put before each description. The business object and app come from the arguments, the view or
 * the thread cache. Config changes are found by comparing entry rows against earlier values held
 * in a page cache. The tests call the utility directly with small anonymous stubs of the page
 * cache, the form view and its data model.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

class OperationLogUtilTest {

    @BeforeEach
    void seed() {
        // Model 1's shownumber M01 is the prefix seen in the descriptions below.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'shownumber': 'M01'}]}");
    }

    @Test
    void writesOneEntryPerDescriptionPrefixedWithTheModel() {
        OperationLogUtil.writeOperationLog("保存", "T1 保存成功", 1L, "bcm_templateentity");
        // Model id 0 gives these descriptions no prefix, and each list item becomes its own row.
        OperationLogUtil.batchWriteOperationLog("删除", Arrays.asList("A", "B"), 0L, "bcm_rptadjust", true);

        List<Map<String, Object>> rows = Fixture.rows("t_log_applog");
        assertEquals(3, rows.size());
        assertEquals("M01 T1 保存成功", rows.get(0).get("fopdescription"));
        assertEquals("保存", rows.get(0).get("fopname"));
        assertEquals("bcm_templateentity", rows.get(0).get("fbizobjid"));
        // The app id cm is written even though no app is passed.
        assertEquals("cm", rows.get(0).get("fbizappid"));
        assertEquals(1L, ((Number) rows.get(0).get("fuserid")).longValue());
        assertEquals("B", rows.get(2).get("fopdescription"));
    }

    @Test
    void configChangesAreLoggedOnTheParentViewAsOneEnabledAndOneDisabledEntry() {
        DynamicObjectType rowType = new DynamicObjectType("entry", Arrays.asList("presetname", "isshow"));
        DynamicObjectCollection entry = new DynamicObjectCollection(rowType, null);
        entry.add(row(rowType, "A", true));
        entry.add(row(rowType, "B", false));
        entry.add(row(rowType, "C", true));
        Map<String, String> cache = new HashMap<>();
        // Each key is a preset name followed by the view's page id and holds the earlier isshow
        // value. A went from off to on, B from on to off, and C is unchanged.
        cache.put("Ap1", "false");
        cache.put("Bp1", "true");
        cache.put("Cp1", "true");
        // Both views carry number N1, and only the parent has an app id.
        IFormView parent = view("bcm_parent", "bcm", null, "p0");
        IFormView view = view("bcm_config", null, parent, "p1");

        OperationLogUtil.writeConfigLog(entry, pageCache(cache), view, 1L, false);
        // The second identical call writes no further rows.
        OperationLogUtil.writeConfigLog(entry, pageCache(cache), view, 1L, false);

        List<Map<String, Object>> rows = Fixture.rows("t_log_applog");
        assertEquals(2, rows.size());
        // Entries are logged under the parent view's form id and app id, not those of the config
        // view.
        assertEquals("bcm_parent", rows.get(0).get("fbizobjid"));
        assertEquals("bcm", rows.get(0).get("fbizappid"));
        // The first row starts with the newly enabled A and the second with the newly disabled B.
        assertTrue(rows.get(0).get("fopdescription").toString().startsWith("M01 N1 A ,"));
        assertTrue(rows.get(1).get("fopdescription").toString().startsWith("M01 N1 B ,"));
    }

    @Test
    void apiCallsShowAsWebAndTheAppComesFromTheThreadWhenNotSet() {
        // The log info gets no app id of its own, so the one stored under current_app_id in the
        // thread cache is written.
        ThreadCache.put("current_app_id", "bcm");
        AppLogInfo info = OperationLogUtil.buildLogInfo(new OpNameMultiLangEnumBridge("导入", "k1", "fi-bcm-business", "import"),
                new OPDescMultiLangEnumBridge("%1$s 导入 %2$s 行", "k2", "fi-bcm-business", new String[]{"T1", "3"}), 1L, "bcm_x");
        // A client type of api is stored as web, with a fixed client name.
        info.setClientType("api");
        OperationLogUtil.writeOperationLog(info);

        Map<String, Object> row = Fixture.rows("t_log_applog").get(0);
        // The description pattern is filled with the arguments T1 and 3, then prefixed with M01.
        assertEquals("M01 T1 导入 3 行", row.get("fopdescription"));
        assertEquals("bcm", row.get("fbizappid"));
        assertEquals("web", row.get("fclienttype"));
        assertEquals("EPM客户端", row.get("fclientname"));
    }

    private static DynamicObject row(DynamicObjectType type, String name, boolean show) {
        DynamicObject d = new DynamicObject(type);
        d.set("presetname", name);
        d.set("isshow", show);
        return d;
    }

    /**
     * Page cache stub backed by the given map, on which get and remove act directly.
     */
    private static IPageCache pageCache(Map<String, String> cache) {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /**
     * Builds a view stub whose form id is the entity name and whose data entity has number N1. The
     * stub also carries the given app id, parent view and page id.
     */
    private static IFormView view(String entity, String appId, IFormView parent, String pageId) {
        DynamicObjectType type = new DynamicObjectType(entity, Arrays.asList("number"));
        DynamicObject data = new DynamicObject(type);
        data.set("number", "N1");
        FormShowParameter fs = new FormShowParameter();
        fs.setFormId(entity);
        fs.setAppId(appId);
        IDataModel model = new IDataModel() {
            @Override
            public DynamicObjectType getDataEntityType() {
                return type;
            }

            @Override
            public DynamicObject getDataEntity() {
                return data;
            }
        };
        return new IFormView() {
            @Override
            public IDataModel getModel() {
                return model;
            }

            @Override
            public FormShowParameter getFormShowParameter() {
                return fs;
            }

            @Override
            public IFormView getParentView() {
                return parent;
            }

            @Override
            public String getPageId() {
                return pageId;
            }
        };
    }
}
