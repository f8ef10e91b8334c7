/*
 * Turns a scheme's bcm_isdimmap rows into lookup structures, all filled by load. Target-default
 * rows go into targetDefaultVals, keyed by target dimension id. Source-to-target rows become one
 * SingleDimRelationPair per source and target dimension, stored both in a table keyed by the two
 * dimensions and in lists keyed by target dimension number. Every other type only records its
 * source dimensions by id. The getters return the live maps and table, so changes a caller makes
 * are seen by every holder of the same relation.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * The dimension mappings of a scheme (bcm_isdimmap): for every source-to-target mapping (mappedtype 1) its source
 * and target dimension; the target dimensions' default members (mappedtype 2); the source dimensions of combined
 * mappings (the other types).
 */
public class DimMappedRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The row key is the source dimension and the column key the target; keys compare by id and
     * number, so a second mapping of the same pair replaces the first here.
     */
    private final Table<MappedDimItem, MappedDimItem, SingleDimRelationPair> singleMappedRelationPair = HashBasedTable.create();
    /**
     * Unlike the table, each list keeps every pair added, so a repeated source and target pair
     * appears twice under its target's number.
     */
    private final Map<String, List<SingleDimRelationPair>> tarDim2Pairs = new HashMap<>(16);
    /**
     * Keyed by the target dimension's Long id in loaded-row order; a later row for the same id
     * replaces the earlier one.
     */
    private final Map<Object, DimAndDefValRela> targetDefaultVals = new LinkedHashMap<>(16);
    private final Map<Object, DimAndDefValRela> sourceDefaultVals = new LinkedHashMap<>(16);
    /**
     * Holds the source dimensions of every mapping type other than target default and single.
     */
    private final MultiDimRelaionPair multiDimRelaionPair = new MultiDimRelaionPair();

    /** The mappings of a scheme, read from its bcm_isdimmap rows. */
    public static DimMappedRelation load(long schemeId) {
        DimMappedRelation relation = new DimMappedRelation();
        // Sorted by sequence, so later rows overwrite earlier ones in the keyed maps in a fixed
        // order.
        DynamicObject[] maps = BusinessDataServiceHelper.load("bcm_isdimmap", "id,mappedtype,isdimmapsrcentry,isdimmaptargentry",
                new QFilter("scheme", "=", schemeId).toArray(), "sequence");
        for (DynamicObject map : maps) {
            String type = map.getString("mappedtype");
            // Target-default rows have no sources to read, so once their defaults are filed the
            // loop moves on to the next row.
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(type)) {
                for (DynamicObject tar : map.getDynamicObjectCollection("isdimmaptargentry")) {
                    DimAndDefValRela rela = new DimAndDefValRela(target(tar));
                    // Each default-value entry becomes a MappedDefaultVal made from its member id,
                    // number and name, kept in entry order.
                    tar.getDynamicObjectCollection("isdimmaptargdefval").forEach(d ->
                            rela.getDefVals().add(new MappedDefaultVal(d.getLong("tagmemb"), d.getString("targetmemnum"), d.getString("tagmemname"))));
                    relation.targetDefaultVals.put(rela.getDimItem().getId(), rela);
                }
                continue;
            }
            List<MappedDimItem> sources = new ArrayList<>(4);
            map.getDynamicObjectCollection("isdimmapsrcentry").forEach(s -> {
                DynamicObject dim = s.getDynamicObject("srcdimension");
                // Source entries without a dimension are skipped, so a single mapping whose
                // entries all lack one adds no pairs.
                if (dim != null) {
                    sources.add(new MappedDimItem(dim.getLong("id"), dim.getString("number"), dim.getString("name"), dim.getString("entitynumber")));
                }
            });
            if (DimMappTypeEnum.SINGLE.getCode().equals(type)) {
                for (DynamicObject tar : map.getDynamicObjectCollection("isdimmaptargentry")) {
                    MappedDimItem target = target(tar);
                    for (MappedDimItem source : sources) {
                        // The type is set to 1 whatever the row's code, and each pair gets its own
                        // wrappers with empty default lists. Example: a row with sources A and B
                        // and target T gives pairs (A,T) and (B,T), both listed under T's number.
                        SingleDimRelationPair pair = new SingleDimRelationPair(map.getLong("id"), 1, new DimAndDefValRela(source), new DimAndDefValRela(target));
                        relation.singleMappedRelationPair.put(source, target, pair);
                        relation.tarDim2Pairs.computeIfAbsent(target.getNumber(), k -> new ArrayList<>(2)).add(pair);
                    }
                }
            } else {
                // Keyed by source id, so a dimension used by several such rows is kept once, at
                // the place it was first added.
                sources.forEach(s -> relation.multiDimRelaionPair.getSourceDimMap().put(s.getId(), s));
            }
        }
        return relation;
    }

    private static MappedDimItem target(DynamicObject tar) {
        // For a target, the entity its members are read from is the dimension's membermodel field.
        DynamicObject dim = tar.getDynamicObject("tagdimension");
        return new MappedDimItem(dim.getLong("id"), dim.getString("number"), dim.getString("name"), dim.getString("membermodel"));
    }

    /** Source dimension, target dimension -> their mapping. */
    public Table<MappedDimItem, MappedDimItem, SingleDimRelationPair> getSingleMappedRelationPair() {
        return singleMappedRelationPair;
    }

    /** Target dimension number -> the mappings into it. */
    public Map<String, List<SingleDimRelationPair>> getTarDim2Pairs() {
        return tarDim2Pairs;
    }

    /** The mapping whose source or target dimension has this id, null when there is none. */
    public SingleDimRelationPair getSingeDimRelationByDimId(long dimId) {
        // Linear scan that checks both the source and the target id; when several pairs share the
        // id, which one is returned depends on the table's hash iteration order.
        for (SingleDimRelationPair pair : singleMappedRelationPair.values()) {
            if (pair.getSourceDimItem().getDimItem().getId() == dimId || pair.getTargetDimItem().getDimItem().getId() == dimId) {
                return pair;
            }
        }
        return null;
    }

    public MultiDimRelaionPair getMultiDimRelaionPair() {
        return multiDimRelaionPair;
    }

    /** Target dimension id -> its default members. */
    public Map<Object, DimAndDefValRela> getTargetDefaultVals() {
        return targetDefaultVals;
    }

    /** Source dimension id -> its default members. */
    public Map<Object, DimAndDefValRela> getSourceDefaultVals() {
        return sourceDefaultVals;
    }

    /** A dimension with its default members. */
    public static class DimAndDefValRela implements Serializable {

        private static final long serialVersionUID = 1L;

        private final MappedDimItem dimItem;
        private final List<MappedDefaultVal> defVals = new ArrayList<>(2);

        public DimAndDefValRela(MappedDimItem dimItem) {
            this.dimItem = dimItem;
        }

        public MappedDimItem getDimItem() {
            return dimItem;
        }

        public List<MappedDefaultVal> getDefVals() {
            return defVals;
        }
    }

    /** A source-to-target mapping of one dimension: the bcm_isdimmap id and type and the two dimensions. */
    public static class SingleDimRelationPair implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long dimMappedId;
        private final int mappedType;
        private final DimAndDefValRela sourceDimItem;
        private final DimAndDefValRela targetDimItem;

        public SingleDimRelationPair(long dimMappedId, int mappedType, DimAndDefValRela sourceDimItem, DimAndDefValRela targetDimItem) {
            this.dimMappedId = dimMappedId;
            this.mappedType = mappedType;
            this.sourceDimItem = sourceDimItem;
            this.targetDimItem = targetDimItem;
        }

        public long getDimMappedId() {
            return dimMappedId;
        }

        public int getMappedType() {
            return mappedType;
        }

        public DimAndDefValRela getSourceDimItem() {
            return sourceDimItem;
        }

        public DimAndDefValRela getTargetDimItem() {
            return targetDimItem;
        }
    }

    /** The source dimensions of the combined mappings. */
    public static class MultiDimRelaionPair implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<Long, MappedDimItem> sourceDimMap = new LinkedHashMap<>(8);

        public Map<Long, MappedDimItem> getSourceDimMap() {
            return sourceDimMap;
        }
    }
}
