/*
 * Wraps one change-type record read from a DynamicObject, copying its id, number, localized name,
 * change flag, order and related change type into fields. An empty-change value comes back from
 * change() as "0". A zero order on a default type is replaced by the default order from
 * OrgBizChangeTypeEnum, looked up by number. Instances compare and sort by their effective change
 * type: the related type's number when one was read, otherwise the model's own number.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 变动类型模型
 */
public class ChangeTypeModel implements Serializable,Comparable {
    private static final long serialVersionUID = 1L;

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ChangeTypeModel.class);
    private long id;
    private int seq;
    private String number;
    private ILocaleString name;
    private boolean isdefault;
    private String change;

    private String relatedChangeType;

    /**
     * A null record returns at once and leaves every field at its Java default (id 0, seq 0,
     * references null).
     */
    public ChangeTypeModel(DynamicObject changeTypeDy) {
        if (changeTypeDy == null) {
            return;
        }
        this.id = changeTypeDy.getLong("id");
        this.number = changeTypeDy.getString("number");
        this.name = changeTypeDy.getLocaleString("name");
        this.change = changeTypeDy.getString("change");
        this.seq = changeTypeDy.getInt("dseq");
        // Relies on number having been set above, because the enum is looked up by this record's
        // number.
        OrgBizChangeTypeEnum orgBizTypeEnum = OrgBizChangeTypeEnum.getEnumByValue4Rule(number);
        // isdefault has to be read before the check below, which needs it. For example, dseq 0
        // with isdefault true and a matching enum takes the enum's default order, while dseq 5
        // keeps 5.
        this.isdefault = changeTypeDy.getBoolean("isdefault");
        // 如果顺序为0，并且isdefault=true，则使用枚举中的默认顺序
        if (seq == 0 && isdefault && null != orgBizTypeEnum) {
            seq = orgBizTypeEnum.getDefaultDseq();
        }
        
        // Any failure reading the related type's number is only logged, so relatedChangeType stays
        // null and getRealChangeType falls back to number.
        try {
			this.relatedChangeType = changeTypeDy.getString("relatedchangetype.number");
		} catch (Throwable t) {	// 读取失败时只记录日志
			LOG.error(t);
		}
    }

    public long getId() {
        return id;
    }

    public String name() {
        return name.getLocaleValue();
    }

    public boolean isdefault() {
        return isdefault;
    }

    public String change() {
        return StringUtil.isEmptyString(change) ? "0" : change;
    }

    public int seq() {
        return seq;
    }

    public String number() {
        return number;
    }
    
    public String relatedChangeType() {
		return relatedChangeType;
	}
    
    /**
     * Gives the key used by compareTo, so two models sharing a related type compare as equal even
     * if their own numbers differ.
     */
    public String getRealChangeType() {
    	return (relatedChangeType == null) ? number : relatedChangeType;
    }

    public boolean GetIsdefault() {
        return isdefault;
    }

    public ChangeTypeModel setSeq(int seq) {
        this.seq = seq;
        return this;
    }

	@Override
	public int compareTo(@NotNull Object o) {
		// Any argument that is not a ChangeTypeModel raises KDBizException instead of
		// ClassCastException.
		if (o instanceof ChangeTypeModel) {
			return this.getRealChangeType().compareTo(((ChangeTypeModel)o).getRealChangeType());
		} else {
			throw new KDBizException("the method param type is error of ChangeTypeModel class");
		}
	}
}
