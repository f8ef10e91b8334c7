package kd.fi.bcm.business.extdata.model;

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
 * ({@code t_bcm_structofextend}), in their order; and its number and group (t_bcm_dimension_ext).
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
        String sql = "select f.fid, f.fnumber, f.ffieldmapped, m.fseq, m.funiquecheck from t_bcm_extmodelfield m"
                + " inner join t_bcm_structofextend f on f.fid = m.fextfield"
                + " where m.fextmodelid = ? order by m.fseq, m.fid";
        try (DataSet ds = DB.queryDataSet("ExtendsModel.extFieldEntry", DBRoute.of("bcm"), sql, new Object[]{id})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object seq = row.get("fseq");
                extFieldEntry.add(new ExtFieldEntry(new ExtField(row.getLong("fid"), row.getString("fnumber"), row.getString("ffieldmapped")),
                        seq instanceof Number ? ((Number) seq).intValue() : 0));
                fieldEntry.add(new FieldEntry(row.getString("fnumber"), "1".equals(row.getString("funiquecheck"))));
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

    /** The fields the model takes with their unique checks, in their order. */
    public List<FieldEntry> getFieldEntry() {
        return Collections.unmodifiableList(fieldEntry);
    }
}
