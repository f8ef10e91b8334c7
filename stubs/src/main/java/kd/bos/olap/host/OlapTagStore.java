// Stands in for the host platform: a cube's tags, member expressions, slow-evolving profiles and piecewise expressions.
package kd.bos.olap.host;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.host.Store;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.DateValueSlowEvolvingPairMetadataItem;
import kd.bos.olap.dataSources.DateValueSlowEvolvingSetMetadataItem;
import kd.bos.olap.dataSources.ExpressionMetadataItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.SlowEvolvingProfileMetadataItem;
import kd.bos.olap.dataSources.TagMetadataItem;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * Kept in the host's database, by cube (the model number) and dimension:
 * <ul>
 * <li>{@code t_olap_tag}: the tags a dimension defines (a dimension alter with tag definitions sets them);</li>
 * <li>{@code t_olap_membertag}: which members carry which tag (tag create binds, tag drop frees);</li>
 * <li>{@code t_olap_memberexpr}: the expression a member computes with (its type, the tags it sums, the properties it
 * observes), set by a member alter;</li>
 * <li>{@code t_olap_slowevolving}: per member and property, the initial value and the date/value pairs (JSON) from
 * which the property takes another value, set by a member alter;</li>
 * <li>{@code t_olap_piecewise}: the named piecewise expressions of a member (owner "cube.dimension.member").</li>
 * </ul>
 * Tags named by a binding, an expression or a slow-evolving value must be defined on the dimension. Function
 * {@code getFactorsV2} (parameter {@code path} "dimension@member") gives
 * {@code [{"name": member, "calcExpression": {"expressions": [{"name", "expression"}]}}]}.
 */
public final class OlapTagStore {

    private OlapTagStore() {
    }

    /** Runs a dimension (tag definitions), tag or piecewise-expression command on the cube. */
    public static void execute(String cube, MetadataCommandInfo cmd) {
        MetadataTypes type = cmd.getMetadataType();
        if (type == MetadataTypes.Dimension) {
            owner(cube, cmd.getOwnerUniqueName(), 0);
            if (cmd.getAction() != CommandTypes.alter) {
                throw new KDException("olap: dimensions of cube " + cube + " are only altered here");
            }
            if (cmd.getTagDefinitions() != null) {
                defineTags(cube, cmd.getName(), split(cmd.getTagDefinitions()));
            }
        } else if (type == MetadataTypes.Tag) {
            owner(cube, cmd.getOwnerUniqueName(), 0);
            for (MetadataItem item : cmd.getItems()) {
                bind(cube, cmd.getName(), cmd.getAction(), (TagMetadataItem) item);
            }
        } else if (type == MetadataTypes.PiecewiseExpression) {
            String[] path = owner(cube, cmd.getOwnerUniqueName(), 2);
            if (cmd.getAction() != CommandTypes.drop) {
                throw new KDException("olap: piecewise expressions of cube " + cube + " are only dropped here");
            }
            for (MetadataItem item : cmd.getItems()) {
                if (Store.execute("DELETE FROM t_olap_piecewise WHERE fcube = ? AND fdimension = ? AND fmember = ? AND fname = ?",
                        cube, path[1], path[2], item.getName()) == 0) {
                    throw new KDException("olap: no piecewise expression " + item.getName() + " on " + cmd.getOwnerUniqueName());
                }
            }
        } else {
            throw new KDException("olap: unsupported metadata " + type);
        }
    }

    /** Sets what a member alter gives beyond storage and factors: the expression and the slow-evolving profiles. */
    public static void member(String cube, String dim, MemberMetadataItem item) {
        String number = item.getName();
        ExpressionMetadataItem expression = item.getExpression();
        if (expression != null) {
            String tags = expression.getTags();
            checkTags(cube, dim, split(tags));
            Store.execute("DELETE FROM t_olap_memberexpr WHERE fcube = ? AND fdimension = ? AND fmember = ?", cube, dim, number);
            Store.execute("INSERT INTO t_olap_memberexpr (fid, fcube, fdimension, fmember, fexprtype, ftags, fobserved) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    Store.newId(), cube, dim, number, expression.getExpressionType(), tags,
                    expression.getObservedPropertyNames() == null ? "" : expression.getObservedPropertyNames());
        }
        if (item.getSlowEvolvingProfiles() != null) {
            for (SlowEvolvingProfileMetadataItem profile : item.getSlowEvolvingProfiles()) {
                profile(cube, dim, number, profile);
            }
        }
    }

    /** Runs a function this store answers; its result array. */
    public static JSONArray function(String cube, FunctionCommandInfo function) {
        if (!"getFactorsV2".equals(function.getName())) {
            throw new KDException("olap: unknown function " + function.getName());
        }
        String path = function.getParameters().get("path");
        int at = path == null ? -1 : path.indexOf('@');
        if (at <= 0) {
            throw new KDException("olap: getFactorsV2 needs a path dimension@member, not " + path);
        }
        String dim = path.substring(0, at);
        String member = path.substring(at + 1);
        JSONArray expressions = new JSONArray();
        for (Object[] r : Store.query("SELECT fname, fexpression FROM t_olap_piecewise WHERE fcube = ? AND fdimension = ? AND fmember = ? ORDER BY fid",
                cube, dim, member).rows) {
            JSONObject e = new JSONObject(true);
            e.put("name", r[0]);
            e.put("expression", r[1]);
            expressions.add(e);
        }
        JSONObject calc = new JSONObject(true);
        calc.put("expressions", expressions);
        JSONObject factor = new JSONObject(true);
        factor.put("name", member);
        factor.put("calcExpression", calc);
        JSONArray out = new JSONArray();
        out.add(factor);
        return out;
    }

    // ------------------------------------------------------------------ tags

    private static void defineTags(String cube, String dim, Set<String> tags) {
        for (String old : defined(cube, dim)) {
            if (!tags.contains(old)) {
                Store.execute("DELETE FROM t_olap_membertag WHERE fcube = ? AND fdimension = ? AND ftag = ?", cube, dim, old);
            }
        }
        Store.execute("DELETE FROM t_olap_tag WHERE fcube = ? AND fdimension = ?", cube, dim);
        for (String tag : tags) {
            Store.execute("INSERT INTO t_olap_tag (fid, fcube, fdimension, fname) VALUES (?, ?, ?, ?)", Store.newId(), cube, dim, tag);
        }
    }

    private static void bind(String cube, String dim, CommandTypes action, TagMetadataItem item) {
        String tag = item.getName();
        checkTags(cube, dim, split(tag));
        for (String member : item.getMembers()) {
            Store.execute("DELETE FROM t_olap_membertag WHERE fcube = ? AND fdimension = ? AND fmember = ? AND ftag = ?", cube, dim, member, tag);
            if (action == CommandTypes.create || action == CommandTypes.alter) {
                Store.execute("INSERT INTO t_olap_membertag (fid, fcube, fdimension, fmember, ftag) VALUES (?, ?, ?, ?, ?)",
                        Store.newId(), cube, dim, member, tag);
            }
        }
    }

    private static Set<String> defined(String cube, String dim) {
        Set<String> tags = new LinkedHashSet<>();
        for (Object[] r : Store.query("SELECT fname FROM t_olap_tag WHERE fcube = ? AND fdimension = ? ORDER BY fid", cube, dim).rows) {
            tags.add(r[0].toString());
        }
        return tags;
    }

    private static void checkTags(String cube, String dim, Set<String> tags) {
        if (tags.isEmpty()) {
            throw new KDException("olap: no tag given for dimension " + dim + " of cube " + cube);
        }
        Set<String> defined = defined(cube, dim);
        for (String tag : tags) {
            if (!defined.contains(tag)) {
                throw new KDException("olap: tag " + tag + " is not defined on dimension " + dim + " of cube " + cube);
            }
        }
    }

    // ------------------------------------------------------------------ slow-evolving profiles

    private static void profile(String cube, String dim, String member, SlowEvolvingProfileMetadataItem profile) {
        String property = profile.getPropertyName();
        if (property == null || property.isEmpty()) {
            throw new KDException("olap: a slow-evolving profile of " + member + " names no property");
        }
        DateValueSlowEvolvingSetMetadataItem set = profile.getSlowEvolvingSet();
        Set<String> values = new LinkedHashSet<>();
        JSONArray pairs = new JSONArray();
        String init = null;
        String dateModel = null;
        if (set != null) {
            init = set.getInitValue();
            dateModel = set.getDateModel();
            if (init != null) {
                values.add(init);
            }
            int last = Integer.MIN_VALUE;
            for (DateValueSlowEvolvingPairMetadataItem pair : set.getItems()) {
                if (pair.getDate() <= last) {
                    throw new KDException("olap: slow-evolving dates of " + member + " must rise, " + pair.getDate() + " follows " + last);
                }
                last = pair.getDate();
                values.add(pair.getValue());
                JSONObject p = new JSONObject(true);
                p.put("date", pair.getDate());
                p.put("value", pair.getValue());
                pairs.add(p);
            }
        }
        if (!values.isEmpty()) {
            checkTags(cube, dim, values);
        }
        Store.execute("DELETE FROM t_olap_slowevolving WHERE fcube = ? AND fdimension = ? AND fmember = ? AND fproperty = ?", cube, dim, member, property);
        Store.execute("INSERT INTO t_olap_slowevolving (fid, fcube, fdimension, fmember, fproperty, fdatemodel, finitvalue, fpairs) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                Store.newId(), cube, dim, member, property, dateModel == null ? "" : dateModel, init == null ? "" : init, pairs.toJSONString());
    }

    // ------------------------------------------------------------------ names

    /** The owner's parts ("cube", "cube.dimension", "cube.dimension.member"), checked against the cube. */
    private static String[] owner(String cube, String owner, int dots) {
        String[] parts = owner == null ? new String[0] : owner.split("\\.", dots + 1);
        if (parts.length != dots + 1 || !parts[0].equals(cube)) {
            String form = dots == 0 ? cube : dots == 1 ? cube + ".<dimension>" : cube + ".<dimension>.<member>";
            throw new KDException("olap: owner must be " + form + ", not " + owner);
        }
        return parts;
    }

    private static Set<String> split(String joined) {
        Set<String> out = new LinkedHashSet<>();
        if (joined != null) {
            for (String s : joined.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }
}
