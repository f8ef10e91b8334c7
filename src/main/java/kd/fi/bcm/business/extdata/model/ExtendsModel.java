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
 * ({@code t_bcm_structofextend}), in their order.
 */
public class ExtendsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final List<ExtFieldEntry> extFieldEntry = new ArrayList<>();

    public ExtendsModel(long id) {
        this.id = id;
        String sql = "select f.fid, f.fnumber, m.fseq from t_bcm_extmodelfield m"
                + " inner join t_bcm_structofextend f on f.fid = m.fextfield"
                + " where m.fextmodelid = ? order by m.fseq, m.fid";
        try (DataSet ds = DB.queryDataSet("ExtendsModel.extFieldEntry", DBRoute.of("bcm"), sql, new Object[]{id})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object seq = row.get("fseq");
                extFieldEntry.add(new ExtFieldEntry(new ExtField(row.getLong("fid"), row.getString("fnumber")),
                        seq instanceof Number ? ((Number) seq).intValue() : 0));
            }
        }
    }

    public long getId() {
        return id;
    }

    /** The fields the model takes, in their order. */
    public List<ExtFieldEntry> getExtFieldEntry() {
        return Collections.unmodifiableList(extFieldEntry);
    }
}
