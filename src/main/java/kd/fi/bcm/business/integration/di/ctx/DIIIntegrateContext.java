package kd.fi.bcm.business.integration.di.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;

/**
 * The context of a DI collection run: an integration context with the collected values, the default members of
 * the target dimensions and every target dimension of the scheme.
 */
public interface DIIIntegrateContext extends IIntegrateContext {

    /** The values collected. */
    ValueList getValueList();

    /** Target dimension number -> its default members. */
    Map<String, List<String>> getDefMapping();

    /** The numbers of every target dimension of the scheme's mappings. */
    List<String> getAllTarDim();
}
