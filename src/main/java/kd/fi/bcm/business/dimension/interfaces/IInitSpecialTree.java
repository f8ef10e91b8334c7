package kd.fi.bcm.business.dimension.interfaces;

/**
 * 预置特殊成员树：由体系设置生成维度的预置成员（如期间、财年），挂在当前节点之下。
 */
public interface IInitSpecialTree {

    /**
     * 按体系设置生成预置成员树。
     */
    void initSpecialTrees();
}
