package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * One step of a model's upgrade. {@link #doExcuteUpgrade()} prepares the changes ({@link #readyUpgradeData()}),
 * writes them in one transaction ({@link #saveData()}) and records the outcome of the step in bcm_upgradestatus
 * (model, step number, status, detail): on success the status alone, on failure the error.
 */
public abstract class AbstractUpgradeService {

    private static final String STATUS_ENTITY = "bcm_upgradestatus";

    protected final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

    /** The numbers of the steps this one sits under, outermost first. */
    protected final List<String> parentNumbers;
    /** The step's number: the key of its status record within the model. */
    protected final String number;
    protected final LocaleString name;
    protected UpgradeContext context;

    protected AbstractUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        this.parentNumbers = parentNumbers == null ? new ArrayList<>() : parentNumbers;
        this.number = number;
        this.name = name;
        this.context = context;
    }

    /** Works out what the step changes, without writing. */
    protected abstract void readyUpgradeData();

    /** Writes what {@link #readyUpgradeData()} prepared; runs inside the step's transaction. */
    abstract void saveData();

    /**
     * Runs the step: prepares, saves in one transaction (rolled back on any failure), then records the status.
     *
     * @return whether the step went through
     */
    public boolean doExcuteUpgrade() {
        log.startWatch();
        try {
            readyUpgradeData();
            try (TXHandle tx = TX.required()) {
                try {
                    saveData();
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            log.errorEnd("upgrade step " + number + " of model " + modelId() + " failed: " + e);
            saveExcuteStatus(ExcuteEnum.FAIL, ThrowableHelper.toString(e));
            return false;
        }
        log.infoEnd("upgrade step " + number + " of model " + modelId() + " done");
        saveExcuteStatus(ExcuteEnum.SUCESS, "");
        return true;
    }

    /**
     * Records the step's status and detail for the model, replacing what an earlier run of the step recorded.
     */
    protected void saveExcuteStatus(ExcuteEnum status, String detail) {
        long modelId = modelId();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(STATUS_ENTITY, "id,name,parentnumbers,status,detail,excutetime",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(STATUS_ENTITY);
            row.set("model", modelId);
            row.set("number", number);
        }
        row.set("name", name == null ? "" : name.getLocaleValue());
        row.set("parentnumbers", String.join("/", parentNumbers));
        row.set("status", status.getCode());
        row.set("detail", detail == null ? "" : detail);
        row.set("excutetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private long modelId() {
        return context == null ? 0L : context.getModelId();
    }
}
