package kd.fi.bcm.business.invest.function;

/**
 * An operation on 4 arguments that returns nothing.
 */
@FunctionalInterface
public interface QuadraConsumer<P1, P2, P3, P4> {

    void accept(P1 p1, P2 p2, P3 p3, P4 p4);
}
