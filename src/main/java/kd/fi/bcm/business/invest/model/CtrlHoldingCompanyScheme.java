package kd.fi.bcm.business.invest.model;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Finds the controlling holding company of an investee within one consolidation scheme for a
 * scenario, year and period. Control comes from the shareholding relations of the model
 * ({@code bcm_invsharerela} rows marked {@code iscontrol}, invested by the end of the period); the
 * holding company is the first controller, going up from the investee (its controller, the
 * controller's controller, ...), that is an organization of the scheme, i.e. lies under the child of
 * the root "Entity" that belongs to the scheme. The relations and the scheme's organizations are read
 * once and kept for every later search with the same object. Shareholding relations hold for every
 * scenario, so the scenario does not change the result.
 */
public class CtrlHoldingCompanyScheme {

    private final long modelId;
    private final long cslId;
    private final long fyId;
    private final long periodId;

    /** investee number -> number of its controlling shareholder */
    private Map<String, String> investee2Controller;
    /** numbers of the organizations of the scheme */
    private Set<String> schemeOrgNums;

    public CtrlHoldingCompanyScheme(long modelId, long cslId, long sceneId, long fyId, long periodId) {
        this.modelId = modelId;
        this.cslId = cslId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    /**
     * The number of the controlling holding company of the investee in the scheme; empty when no
     * controller of the investee, direct or further up, belongs to the scheme.
     *
     * @param investOrg the number of the investee
     */
    public String searchCtrlHoldingCompany(String investOrg) {
        if (investOrg == null || investOrg.isEmpty()) {
            return "";
        }
        Map<String, String> controllers = getControllers();
        Set<String> orgNums = getSchemeOrgNums();
        Set<String> visited = new HashSet<>(8);
        String current = investOrg;
        visited.add(current);
        String controller;
        while ((controller = controllers.get(current)) != null && visited.add(controller)) {
            if (orgNums.contains(controller)) {
                return controller;
            }
            current = controller;
        }
        return "";
    }

    private Map<String, String> getControllers() {
        if (investee2Controller == null) {
            investee2Controller = new HashMap<>(16);
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("iscontrol", "=", "1");
            Date periodEnd = null;
            // the latest investment decides when an investee changed its controller
            for (DynamicObject rela : QueryServiceHelper.query("bcm_invsharerela",
                    "shareholder.number,investeecompany.number,investdate", qf.toArray(), "investdate desc")) {
                Date investDate = rela.getDate("investdate");
                if (investDate != null) {
                    if (periodEnd == null) {
                        periodEnd = PeriodUtils.calcStartAndEndDate(modelId, fyId, periodId)[1];
                    }
                    if (investDate.after(periodEnd)) {
                        continue;
                    }
                }
                investee2Controller.putIfAbsent(rela.getString("investeecompany.number"),
                        rela.getString("shareholder.number"));
            }
        }
        return investee2Controller;
    }

    private Set<String> getSchemeOrgNums() {
        if (schemeOrgNums == null) {
            schemeOrgNums = new HashSet<>(16);
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode root = BcmThreadCache.findMemberByNum(modelNum, "Entity", "Entity");
            for (IDNumberTreeNode schemeRoot : root.getChildren()) {
                Object schemeId = schemeRoot.getProperty("cslscheme.id");
                if (schemeId instanceof Number && ((Number) schemeId).longValue() == cslId) {
                    schemeOrgNums.add(schemeRoot.getNumber());
                    schemeRoot.getAllChildren().forEach(org -> schemeOrgNums.add(org.getNumber()));
                }
            }
        }
        return schemeOrgNums;
    }
}
