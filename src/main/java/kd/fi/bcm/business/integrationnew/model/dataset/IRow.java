package kd.fi.bcm.business.integrationnew.model.dataset;

import java.util.Set;

/**
 * A row of data a provider reads: values by key.
 */
public interface IRow {

    <T> T get(String key);

    Set<String> getKeySet();
}
