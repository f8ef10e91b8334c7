package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.model.SimpleItem;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * An extension model ({@code t_bcm_extendsmodel}) with the extended fields it takes, read when it is made: the
 * rows of {@code t_bcm_extmodelfield} that link the model to fields of the extended-data structure
 * ({@code t_bcm_structofextend}), in their order; the dimensions its rows carry (t_bcm_extendsmodel_dim); its number and
 * group (t_bcm_dimension_ext).
 */
public class ExtendsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final List<ExtFieldEntry> extFieldEntry = new ArrayList<>();
    private final List<FieldEntry> fieldEntry = new ArrayList<>();
    private String number;
    private String extendsGroupNumber;
    private String extendsGroupType;

    public ExtendsModel(long id) {
        this.id = id;
        String sql = "select f.fid, f.fnumber, f.ffieldmapped, f.fdatatype, m.fseq, m.funiquecheck, m.fisnecessary from t_bcm_extmodelfield m"
                + " inner join t_bcm_structofextend f on f.fid = m.fextfield"
                + " where m.fextmodelid = ? order by m.fseq, m.fid";
        try (DataSet ds = DB.queryDataSet("ExtendsModel.extFieldEntry", DBRoute.of("bcm"), sql, new Object[]{id})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object seq = row.get("fseq");
                extFieldEntry.add(new ExtFieldEntry(new ExtField(row.getLong("fid"), row.getString("fnumber"), row.getString("ffieldmapped"), row.getString("fdatatype")),
                        seq instanceof Number ? ((Number) seq).intValue() : 0));
                fieldEntry.add(new FieldEntry(extFieldEntry.get(extFieldEntry.size() - 1).getExtField(), "1".equals(row.getString("funiquecheck")), "1".equals(row.getString("fisnecessary"))));
            }
        }
        String dims = "select d.fnumber, m.funiquecheck, m.fisnecessary from t_bcm_extendsmodel_dim m"
                + " inner join t_bcm_dimension d on d.fid = m.fdimensionid where m.fid = ? order by m.fseq, m.fentryid";
        try (DataSet ds = DB.queryDataSet("ExtendsModel.dims", DBRoute.of("bcm"), dims, new Object[]{id})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                fieldEntry.add(new FieldEntry(row.getString("fnumber"), "1".equals(row.getString("funiquecheck")), "1".equals(row.getString("fisnecessary"))));
            }
        }
        String head = "select e.fnumber, g.fnumber fgroupnumber, g.fgrouptype from t_bcm_extendsmodel e"
                + " left join t_bcm_dimension_ext g on g.fid = e.fextendsgroupid where e.fid = ?";
        try (DataSet ds = DB.queryDataSet("ExtendsModel.head", DBRoute.of("bcm"), head, new Object[]{id})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                number = row.getString("fnumber");
                extendsGroupNumber = row.getString("fgroupnumber");
                extendsGroupType = row.getString("fgrouptype");
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** The number of the model's group of extended data. */
    public String getExtendsGroupNumber() {
        return extendsGroupNumber;
    }

    /** The type of the model's group (ExtendDimGroupType). */
    public String getExtendsGroupType() {
        return extendsGroupType;
    }

    /** The fields the model takes, in their order. */
    public List<ExtFieldEntry> getExtFieldEntry() {
        return Collections.unmodifiableList(extFieldEntry);
    }

    /** The dimensions and then the fields the model takes, with their checks, in their order. */
    public List<FieldEntry> getFieldEntry() {
        return Collections.unmodifiableList(fieldEntry);
    }

    // Members below added by helper extdata (callers: ExtendService, EquityBizRuleExtFuncService).
    private String modelShowNumber;
    private List<DimFieldEntry> dimFieldEntry;

    /** The show number of the model (bcm_model) the extension model belongs to. */
    public String getModelShowNumber() {
        if (modelShowNumber == null) {
            String sql = "select m.fshownumber from t_bcm_extendsmodel e inner join t_bcm_model m on m.fid = e.fmodelid where e.fid = ?";
            try (DataSet ds = DB.queryDataSet("ExtendsModel.modelShowNumber", DBRoute.of("bcm"), sql, new Object[]{id})) {
                modelShowNumber = ds.hasNext() ? ds.next().getString("fshownumber") : "";
            }
        }
        return modelShowNumber;
    }

    private Long modelId;

    /** The id of the model (bcm_model) the extension model belongs to. */
    public Long getModelId() {
        if (modelId == null) {
            try (DataSet ds = DB.queryDataSet("ExtendsModel.modelId", DBRoute.of("bcm"), "select fmodelid from t_bcm_extendsmodel where fid = ?", new Object[]{id})) {
                modelId = ds.hasNext() ? ds.next().getLong("fmodelid") : 0L;
            }
        }
        return modelId;
    }

    /** The dimensions the model's rows are kept by (entry dimfieldentry), in their order. */
    public List<DimFieldEntry> getDimFieldEntry() {
        if (dimFieldEntry == null) {
            dimFieldEntry = new ArrayList<>(8);
            String sql = "select d.fid, d.fnumber from t_bcm_extendsmodel_dim e inner join t_bcm_dimension d on d.fid = e.fdimensionid where e.fid = ? order by e.fseq, e.fentryid";
            try (DataSet ds = DB.queryDataSet("ExtendsModel.dimFieldEntry", DBRoute.of("bcm"), sql, new Object[]{id})) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    dimFieldEntry.add(new DimFieldEntry(SimpleItem.newOne(row.getLong("fid"), row.getString("fnumber"))));
                }
            }
        }
        return dimFieldEntry;
    }

    /** The field entry of a field by number, null when the model does not take the field. */
    public FieldEntry getFieldEntryByNumber(String number) {
        return fieldEntry.stream().filter(f -> f.getNumber().equals(number)).findFirst().orElse(null);
    }
}
