/*
 * Resolves and holds the model, scene, year and period, each as a SimpleVo number-id pair, that a
 * rate query or conversion runs in. Each constructor takes the members in a different shape: ids
 * looked up through MemberReader, SimpleItem, Pair of id and number, or tree nodes. When only the
 * model's id or number is given, the missing one is filled in from MemberReader. toString joins
 * the four numbers and becomes part of the thread-cache key in ExchangeQueryHelper.
 */
package kd.fi.bcm.business.convert.query;

import java.io.Serializable;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The model, scene, year and period a rate query or a conversion runs in.
 */
public class BaseData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleVo model;
    private final SimpleVo scene;
    private final SimpleVo year;
    private final SimpleVo period;

    /**
     * The model number is resolved first because the scene, year and period lookups are keyed by
     * that cube number.
     */
    public BaseData(Long modelId, Long sceneId, Long yearId, Long periodId) {
        String cube = MemberReader.findModelNumberById(modelId);
        this.model = SimpleVo.newOne(cube, modelId);
        this.scene = SimpleVo.newOne(MemberReader.findScenaMemberById(cube, sceneId));
        this.year = SimpleVo.newOne(MemberReader.findFyMemberById(cube, yearId));
        this.period = SimpleVo.newOne(MemberReader.findPeriodMemberById(cube, periodId));
    }

    public BaseData(Long modelId, SimpleItem scene, SimpleItem year, SimpleItem period) {
        this.model = SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId);
        this.scene = SimpleVo.newOne(scene.getNumber(), scene.getId());
        this.year = SimpleVo.newOne(year.getNumber(), year.getId());
        this.period = SimpleVo.newOne(period.getNumber(), period.getId());
    }

    /**
     * Each pair holds the id in p1 and the number in p2, so the order is swapped when building
     * each SimpleVo.
     */
    public BaseData(Long modelId, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period) {
        this.model = SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId);
        this.scene = SimpleVo.newOne(scene.p2, scene.p1);
        this.year = SimpleVo.newOne(year.p2, year.p1);
        this.period = SimpleVo.newOne(period.p2, period.p1);
    }

    public BaseData(Long modelId, IDNumberTreeNode scene, IDNumberTreeNode year, IDNumberTreeNode period) {
        this(SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId), scene, year, period);
    }

    /**
     * Given only the cube number, the model id is looked up by that number before delegating.
     */
    public BaseData(String cube, IDNumberTreeNode scene, IDNumberTreeNode year, IDNumberTreeNode period) {
        this(SimpleVo.newOne(cube, MemberReader.findModelIdByNum(cube)), scene, year, period);
    }

    private BaseData(SimpleVo model, IDNumberTreeNode scene, IDNumberTreeNode year, IDNumberTreeNode period) {
        this.model = model;
        this.scene = SimpleVo.newOne(scene);
        this.year = SimpleVo.newOne(year);
        this.period = SimpleVo.newOne(period);
    }

    public SimpleVo getModel() {
        return model;
    }

    public String getCube() {
        return model.number;
    }

    public SimpleVo getScene() {
        return scene;
    }

    public SimpleVo getYear() {
        return year;
    }

    public SimpleVo getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        // Gives CUBE|SC|Y1|P1; the ids are left out, so two BaseData with equal numbers share one
        // ModelRate thread-cache entry.
        return model.number + "|" + scene.number + "|" + year.number + "|" + period.number;
    }
}
