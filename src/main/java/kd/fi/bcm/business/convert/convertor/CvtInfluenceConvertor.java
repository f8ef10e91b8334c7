package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.GeneratorContext;

/**
 * Carries profit into the opening: the opening amounts (ChangeType Opening) of profit-and-loss accounts in the
 * context's period are the year-to-date amounts of the period before (the previous year's last period before the
 * first period of a year).
 */
public class CvtInfluenceConvertor extends AbstractGenerator {

    private final boolean isConvert;

    public CvtInfluenceConvertor(GeneratorContext ctx, boolean isConvert) {
        super(ctx);
        this.isConvert = isConvert;
    }

    public boolean isConvert() {
        return isConvert;
    }

    @Override
    protected Map<String, BigDecimal> compute() {
        String[] previous = previousPeriod(1, true);
        Map<String, BigDecimal> result = new LinkedHashMap<>(32);
        lossCells(previous[0], previous[1], YTD).forEach((key, ytd) -> result.put(withChangeType(key, OPENING), ytd));
        return result;
    }
}
