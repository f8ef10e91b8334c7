package kd.fi.bcm.business.invest.function;

/**
 * An operation on 5 arguments that returns nothing.
 */
@FunctionalInterface
public interface PentaConsumer<P1, P2, P3, P4, P5> {

    void accept(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5);
}
