package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.common.model.ResultBox;

/**
 * One merge-console operation (flow step, check complete, archive, versioning) run on a context.
 */
public interface IMergeExecutor {

    ResultBox doSubmit(McContext ctx);
}
