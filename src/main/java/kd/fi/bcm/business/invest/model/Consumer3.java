package kd.fi.bcm.business.invest.model;

/**
 * 三个参数的消费型接口
 */
public interface Consumer3<P1, P2, P3> {
    
    /**
     * performs this operation on the given params
     * @param p1 parameter
     * @param p2 parameter
     * @param p3 parameter
     */
    void accept(P1 p1, P2 p2, P3 p3);
}
