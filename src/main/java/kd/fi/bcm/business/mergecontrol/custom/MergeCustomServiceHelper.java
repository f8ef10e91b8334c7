package kd.fi.bcm.business.mergecontrol.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds the customer services of the merge flow: the implementations of MergeFlowCustomService the deployment
 * registers (META-INF/services).
 */
public class MergeCustomServiceHelper {

    private MergeCustomServiceHelper() {
    }

    public static List<MergeFlowCustomService> findCustomService() {
        List<MergeFlowCustomService> services = new ArrayList<>();
        ServiceLoader.load(MergeFlowCustomService.class).forEach(services::add);
        return services;
    }
}
