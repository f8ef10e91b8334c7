package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Integration schemes and their products.
 */
public class SchemeUtil {

    /**
     * The numbers of the DI collection products (bcm_isproduct with isdi).
     */
    public static List<String> getDIProduct() {
        return QueryServiceHelper.query("bcm_isproduct", "number", new QFilter("isdi", "=", "1").toArray()).stream()
                .map(p -> p.getString("number")).collect(Collectors.toList());
    }
}
