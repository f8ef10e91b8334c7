package kd.fi.bcm.business.allinone.service.thread;

/**
 * A piece of work run by {@link ThreadPoolService}.
 */
@FunctionalInterface
public interface IRunner {

    void run();
}
