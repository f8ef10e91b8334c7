package kd.fi.bcm.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Drill-through of this app's own fetch formulas V and REF (service fi/bcm/FormulaLinkService, named by
 * formula/formulas.json): for each formula the page of the cell it reads, with its model, template and
 * dimension members.
 */
public class FormulaLinkServiceImpl {

    /**
     * paramJson is what LinkFormulaUtil sends: {"formulaName": "v" or "ref", "param": {uuid: [parameters]},
     * "linkTemplate": {uuid: template id}, "commParam": {"model": model id, dimension (number or short number):
     * member number, ...}}. A parameter "dim.member" names the member of a dimension; a dimension the formula
     * does not name takes the member commParam gives it; a parameter of REF without a dimension is the number of
     * the template referred to (otherwise the template is the formula's own from linkTemplate). Each page is the
     * link-query list of the cell (LinkFormulaUtil.getLinkQueryParameter) with its value, and the custom
     * parameters "model", "template" and "members" (dimension number to member number, in dimension order); ids
     * holds the model, template and member ids. A formula whose cell cannot be read throws with the reason.
     */
    public List<FormShowParameter> getLinkParam(String paramJson) {
        JSONObject in = JSON.parseObject(paramJson);
        JSONObject comm = in.getJSONObject("commParam");
        JSONObject params = in.getJSONObject("param");
        JSONObject templates = in.getJSONObject("linkTemplate");
        Long modelId = comm == null ? null : LongUtil.toLong(comm.get("model"));
        String modelNum = modelId == null ? null : MemberReader.findModelNumberById(modelId);
        if (modelNum == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系“%s”不存在。", "FormulaLinkServiceImpl_0",
                    "fi-bcm-business", new Object[0]), comm == null ? null : comm.get("model")));
        }
        String name = in.getString("formulaName");
        List<FormShowParameter> pages = new ArrayList<>();
        if (params != null) {
            params.forEach((uuid, args) -> pages.add(page(modelId, modelNum, name, ((JSONArray) args).toJavaList(String.class), comm,
                    templates == null ? null : LongUtil.toLong(templates.get(uuid)))));
        }
        return pages;
    }

    private FormShowParameter page(Long modelId, String modelNum, String name, List<String> args, Map<String, Object> comm, Long templateId) {
        StringJoiner text = new StringJoiner(",", name.toUpperCase(Locale.ENGLISH) + "(", ")");
        args.forEach(a -> text.add('"' + a + '"'));
        // short number to number of the model's dimensions, in dimension order
        Map<String, String> dims = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        Map<String, String> given = new HashMap<>(16);
        for (String arg : args) {
            int dot = arg.indexOf('.');
            String dim = dot < 0 ? null : dimNumber(dims, arg.substring(0, dot).trim());
            if (dim != null) {
                given.put(dim, arg.substring(dot + 1).trim());
            } else if (dot < 0 && "REF".equalsIgnoreCase(name) && !arg.trim().isEmpty()) {
                templateId = templateId(modelId, arg.trim());
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("公式%1$s的参数“%2$s”无效。", "FormulaLinkServiceImpl_1",
                        "fi-bcm-business", new Object[0]), text, arg));
            }
        }
        Map<String, String> members = new LinkedHashMap<>(16);
        Map<String, Object> ids = new LinkedHashMap<>(16);
        ids.put("model", modelId);
        ids.put("template", templateId);
        StringJoiner cell = new StringJoiner(",", "V(", ")");
        dims.forEach((shortNumber, dim) -> {
            String member = given.containsKey(dim) ? given.get(dim) : commMember(comm, shortNumber, dim);
            if (member == null) {
                return;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, member);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式%1$s的成员“%2$s”不存在。", "FormulaLinkServiceImpl_2",
                        "fi-bcm-business", new Object[0]), text, shortNumber + "." + member));
            }
            members.put(dim, member);
            ids.put(dim, node.getId());
            cell.add('"' + shortNumber + "." + member + '"');
        });
        CalContext ctx = new CalContext(modelNum, members.get("Entity"), members.get("Year"), members.get("Period"),
                members.get("Scenario"), members.get("Currency"));
        ctx.setProcess(members.get("Process"));
        Object value = new CalculateService(ctx).calculate(cell.toString());
        if (value instanceof Exception) {
            throw new KDBizException(text + ": " + ((Exception) value).getMessage());
        }
        FormShowParameter page = LinkFormulaUtil.getLinkQueryParameter(true, text.toString(), value, members.get("Entity"),
                members.get("Year"), members.get("Period"), ids);
        page.setCustomParam("model", modelId);
        page.setCustomParam("template", templateId);
        page.setCustomParam("members", members);
        return page;
    }

    /** The number of the dimension with this short number or number (case ignored), null when there is none. */
    private static String dimNumber(Map<String, String> dims, String dim) {
        for (Map.Entry<String, String> e : dims.entrySet()) {
            if (dim.equalsIgnoreCase(e.getKey()) || dim.equalsIgnoreCase(e.getValue())) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The member commParam gives the dimension (keyed by its short number or number, case ignored), null when none. */
    private static String commMember(Map<String, Object> comm, String shortNumber, String dim) {
        for (Map.Entry<String, Object> e : comm.entrySet()) {
            if ((e.getKey().equalsIgnoreCase(shortNumber) || e.getKey().equalsIgnoreCase(dim)) && e.getValue() != null
                    && !e.getValue().toString().isEmpty()) {
                return e.getValue().toString();
            }
        }
        return null;
    }

    private static Long templateId(Long modelId, String number) {
        DynamicObject t = QueryServiceHelper.queryOne("bcm_templateentity", "id",
                new QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
        if (t == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("模板“%s”不存在。", "FormulaLinkServiceImpl_3",
                    "fi-bcm-business", new Object[0]), number));
        }
        return t.getLong("id");
    }
}
