package kd.fi.bcm.business.invest.shareholder;

import kd.fi.bcm.common.util.QFBuilder;

/**
 * Shareholding relations ({@code bcm_invsharerela}): each share case of a model keeps its own set of
 * relations, apart from the other cases of the model.
 */
public class InvShareRelaService {

    private InvShareRelaService() {
    }

    /**
     * The conditions that keep a query of {@code bcm_invsharerela} to the relations of one share case
     * of the model.
     */
    public static QFBuilder getIsolationQFilter(long modelId, long shareCaseId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("sharecase", "=", shareCaseId);
        return qfBuilder;
    }
}
