// Stands in for the host platform: the formula service (FormulaMsService) of the epm "far" app, answering fetch formulas from the cubes of this host.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * getResult takes the arguments of a fetch formula as text: {@code "CM","<model show number>","<default>",
 * "<conditions>","<return field>"} for one value, {@code "CM_MUTI","<model>","<conditions>","<return fields>",
 * "<text fields>"} for rows. Conditions are "dim.member", "dim.{m1,m2}" (a ".90" range suffix is read as the member
 * itself) and, for rows, "dim.@mapping" (the dimension the rows are grouped by); dims by short number or number.
 * The value is the sum of the return measure over the cells of the model's cube (t_olap_cell) that match; rows
 * carry the grouping members by short number and the measure. Answers {ret: true, result} or {ret: false, msg}.
 */
public class FarFormulaMsService {

    public Map<String, Object> getResult(String previewFormula) {
        Map<String, Object> res = new HashMap<>(4);
        try {
            List<String> args = args(previewFormula);
            String type = args.get(0);
            boolean multi = type.endsWith("_MUTI");
            String base = multi ? type.substring(0, type.length() - 5) : type;
            if (!"CM".equals(base) && !"RPT".equals(base)) {
                throw new IllegalArgumentException("far: fetch type " + type + " is not served by this host");
            }
            List<Object[]> model = Store.query("SELECT fid, fnumber FROM t_bcm_model WHERE fshownumber = ? OR fnumber = ?", args.get(1), args.get(1)).rows;
            if (model.isEmpty()) {
                throw new IllegalArgumentException("far: no model " + args.get(1));
            }
            Map<String, String> dims = new HashMap<>(16);
            Map<String, String> shortOf = new HashMap<>(16);
            for (Object[] d : Store.query("SELECT fnumber, fshortnumber FROM t_bcm_dimension WHERE fmodelid = ?", model.get(0)[0]).rows) {
                dims.put((String) d[0], (String) d[0]);
                dims.put((String) d[1], (String) d[0]);
                shortOf.put((String) d[0], (String) d[1]);
            }
            String conditions = multi ? args.get(2) : args.get(3);
            String measure = (multi ? args.get(3) : args.get(4)).split(",")[0];
            Map<String, Set<String>> filter = new LinkedHashMap<>(8);
            List<String> groupBy = new ArrayList<>(2);
            for (String chunk : chunks(conditions)) {
                int dot = chunk.indexOf('.');
                String dim = dims.get(chunk.substring(0, dot));
                if (dim == null) {
                    throw new IllegalArgumentException("far: no dimension " + chunk.substring(0, dot));
                }
                String m = chunk.substring(dot + 1);
                if (m.startsWith("@")) {
                    groupBy.add(dim);
                    continue;
                }
                Set<String> members = new LinkedHashSet<>();
                for (String one : (m.startsWith("{") ? m.substring(1, m.length() - 1) : m).split(",")) {
                    members.add(one.replaceAll("\\.\\d+$", ""));
                }
                filter.put(dim, members);
            }
            BigDecimal sum = null;
            Map<List<String>, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Object[] cell : Store.query("SELECT fmembers, fvalue FROM t_olap_cell WHERE fcube = ? AND fmeasure = ? ORDER BY fid",
                    model.get(0)[1], measure).rows) {
                Map<String, String> members = new HashMap<>(16);
                for (String part : ((String) cell[0]).split(";")) {
                    int eq = part.indexOf('=');
                    members.put(part.substring(0, eq), part.substring(eq + 1));
                }
                if (cell[1] == null || !filter.entrySet().stream().allMatch(f -> f.getValue().contains(members.get(f.getKey())))) {
                    continue;
                }
                BigDecimal v = (BigDecimal) cell[1];
                sum = sum == null ? v : sum.add(v);
                List<String> key = new ArrayList<>(groupBy.size());
                groupBy.forEach(g -> key.add(members.get(g)));
                Map<String, Object> row = rows.computeIfAbsent(key, k -> {
                    Map<String, Object> r = new LinkedHashMap<>(4);
                    for (int i = 0; i < groupBy.size(); i++) {
                        r.put(shortOf.get(groupBy.get(i)), k.get(i));
                    }
                    r.put(measure, BigDecimal.ZERO);
                    return r;
                });
                row.put(measure, ((BigDecimal) row.get(measure)).add(v));
            }
            res.put("ret", Boolean.TRUE);
            res.put("result", multi ? new ArrayList<>(rows.values()) : sum == null ? args.get(2) : sum);
        } catch (RuntimeException e) {
            res.put("ret", Boolean.FALSE);
            res.put("msg", e.getMessage());
        }
        return res;
    }

    /**
     * The drill-through pages of fetch formulas: paramJson is {"formulaName", "param": {uuid: [type, model, default,
     * conditions, return field]}, "commParam": {...}}; the answer is the JSON text {"pageParam": [page, ...]}, one page
     * (form far_datalinkquery) per formula carrying its arguments, its value and the common parameters, or
     * {"error": {uuid: message}} for a formula it cannot answer.
     */
    public String getLinkPageParam(String paramJson) {
        com.alibaba.fastjson.JSONObject in = com.alibaba.fastjson.JSON.parseObject(paramJson);
        com.alibaba.fastjson.JSONArray pages = new com.alibaba.fastjson.JSONArray();
        com.alibaba.fastjson.JSONObject errors = new com.alibaba.fastjson.JSONObject();
        com.alibaba.fastjson.JSONObject params = in.getJSONObject("param");
        if (params != null) {
            params.forEach((uuid, v) -> {
                List<String> args = ((com.alibaba.fastjson.JSONArray) v).toJavaList(String.class);
                StringBuilder text = new StringBuilder();
                args.forEach(a -> text.append(text.length() == 0 ? "" : ",").append('"').append(a.replace("\"", "\\\"")).append('"'));
                Map<String, Object> value = getResult(text.toString());
                if (Boolean.FALSE.equals(value.get("ret"))) {
                    errors.put(uuid, value.get("msg"));
                    return;
                }
                com.alibaba.fastjson.JSONObject page = new com.alibaba.fastjson.JSONObject();
                page.put("formId", "far_datalinkquery");
                com.alibaba.fastjson.JSONObject custom = new com.alibaba.fastjson.JSONObject();
                custom.put("formula", args);
                custom.put("value", value.get("result"));
                custom.put("commParam", in.get("commParam"));
                page.put("customParams", custom);
                pages.add(page.toJSONString());
            });
        }
        com.alibaba.fastjson.JSONObject out = new com.alibaba.fastjson.JSONObject();
        if (!errors.isEmpty()) {
            out.put("error", errors);
        }
        out.put("pageParam", pages);
        return out.toJSONString();
    }

    /** The quoted arguments, \" read as a quote. */
    private static List<String> args(String text) {
        List<String> out = new ArrayList<>(6);
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (sb == null) {
                if (c == '"') {
                    sb = new StringBuilder();
                }
            } else if (c == '\\' && i + 1 < text.length()) {
                sb.append(text.charAt(++i));
            } else if (c == '"') {
                out.add(sb.toString());
                sb = null;
            } else {
                sb.append(c);
            }
        }
        return out;
    }

    /** The conditions, split at the commas outside braces. */
    private static List<String> chunks(String conditions) {
        List<String> out = new ArrayList<>(8);
        int depth = 0;
        StringBuilder sb = new StringBuilder();
        for (char c : conditions.toCharArray()) {
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                out.add(sb.toString().trim());
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        if (sb.length() > 0) {
            out.add(sb.toString().trim());
        }
        return out;
    }
}
