/*
 * Holds one equity-tracking elimination template, built from a platform data object in one of two
 * ways. load2Model reads a template bill through trans2Model, and trans2ModelFromSheetSet reads a
 * sheet setting through trans2ModelFromSheet. The two loaders fill different fields, read the
 * number from different keys and build entries with different InvElimTemplateEntry loaders. The
 * constructor is private, so these two static factories are the only way to create an instance.
 * Extra parameters live in a string-keyed property map, and getSpreadManger reads the "data" entry
 * from it as spreadsheet JSON.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant.LinkCreateTypeEnum;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 *  股权追踪抵消模板
 */
public class InvElimTemplateModel implements ITransfer {

	// 关系类型
    private Pair<String, String> relaType;
    // 模板编码
    private String number;
    // 模板名称
    private String name;
    // 模板说明
    private String desc;
    // 模板ID
    private long templateId;
    // 投资抵消调整模板
    private boolean isUsedInvAdjElimTmpl = false;
    // 是否抵消当外币报表处理
	private boolean isCvtAlone = false;
    // 是否仅关联抵消分录
	private boolean isOnlyLinked = false;
    // 过程编码（股权抵消模板）
	private String process;
    // 抵消分录类型
	private String journaltype;
	// 余额方向
	private BalanceTypeEnum balanceType;
	// 抵消模板目录
	private Long templatecatalog;
	// 调整分录生成方式
	private LinkCreateTypeEnum linkCreateType;

	/**
	 * 模板的抵消分录
	 */
    private List<InvElimTemplateEntry> entries = new ArrayList<>();
    /**
     * 存放新增参数
     */
    private Map<String, Object> property = new HashMap<>();

    public Long getTemplatecatalog() {
        return templatecatalog;
    }

    public void setTemplatecatalog(Long templatecatalog) {
        this.templatecatalog = templatecatalog;
    }

    /**
     * Falls back to BALANCE when the field is null, which happens when trans2Model reads a
     * balance-type index that getEnumByIndex does not resolve, since that path assigns the field
     * directly.
     */
    public BalanceTypeEnum getBalanceType() {
        if(Objects.isNull(balanceType)){
            return BalanceTypeEnum.BALANCE;
        }
		return balanceType;
	}

	/**
	 * Unknown indexes are stored as BALANCE, so after this setter the field is never null.
	 */
	public void setBalanceType(int enumByIndex) {
	    BalanceTypeEnum balanceType = BalanceTypeEnum.getEnumByIndex(enumByIndex);
	    if (balanceType == null) {
	        balanceType = BalanceTypeEnum.BALANCE;
        }
		this.balanceType = balanceType;
	}

	/**
	 * Returns AUTOCREATEADJUST while the field is unset, for example before either loader has run.
	 */
	public LinkCreateTypeEnum getLinkCreateType() {
		if(Objects.isNull(linkCreateType)){
			return LinkCreateTypeEnum.AUTOCREATEADJUST;
		}
		return linkCreateType;
	}

	/**
	 * Stores AUTOCREATEADJUST when getEnumByValue finds no constant for the value.
	 */
	public void setLinkCreateType(String value) {
		LinkCreateTypeEnum linkCreateType = LinkCreateTypeEnum.getEnumByValue(value);
		if (linkCreateType == null) {
			linkCreateType = LinkCreateTypeEnum.AUTOCREATEADJUST;
		}
		this.linkCreateType = linkCreateType;
	}

	public Pair<String, String> getRelaType() {
        return relaType;
    }

    /**
     * Takes a raw Pair, so the string types of its two parts are not checked here.
     */
    public void setRelaType(Pair relaType) {
        this.relaType = relaType;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isUsedInvAdjElimTmpl() {
        return isUsedInvAdjElimTmpl;
    }
    
    public long getTemplateId() {
        return templateId;
    }

    public boolean isOnlyLinked() {
        return isOnlyLinked;
    }
   
    public List<InvElimTemplateEntry> getEntries() {
        return entries;
    }

    public boolean isCvtAlone() {
		return isCvtAlone;
	}

	public String getProcess() {
		return process;
	}

	/**
	 * Returns the same value it stores.
	 */
	public String setProcess(String process) {
		this.process = process;
		return process;
	}

	public String getJournaltype() {
		return journaltype;
	}

	public void setJournaltype(String journaltype) {
		this.journaltype = journaltype;
	}

	private InvElimTemplateModel() {
    }

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

    public void setProperty(String key, Object value) {
        this.property.put(key,value);
    }

    /**
     * Unchecked cast: a key that is absent gives null, and a stored value of another type fails
     * with ClassCastException where the caller assigns the result.
     */
    public <T> T getProperty(String key) {
        return (T) this.property.get(key);
    }
    
    /**
     * Returns the removed value, or null if the key had no entry.
     */
    public Object clearProperty(String key) {
        return this.property.remove(key);
    }
	
    @Override
	public void trans2Model(DynamicObject dyna) {
    	this.templateId = dyna.getLong("id");
    	this.name = dyna.getString("name");
    	this.number = dyna.getString("billno");
    	this.desc = dyna.getString("remark");
    	this.isUsedInvAdjElimTmpl = dyna.getBoolean("adjustment");
        this.relaType = Pair.onePair(dyna.getString("invrelatypebase.categorized"), dyna.getString("invrelatypebase.number"));
        this.isCvtAlone = dyna.getBoolean("iscvtalone");
        this.isOnlyLinked = dyna.getBoolean("isonlylinked");
        this.process = dyna.getString("process.number");
        this.journaltype = dyna.getString("journaltype");
        this.templatecatalog = dyna.getLong("adjustcatalog.id");
        // Assigned without a fallback, unlike setBalanceType; getBalanceType supplies BALANCE when
        // this is null.
        this.balanceType = BalanceTypeEnum.getEnumByIndex( dyna.getInt("balancetype"));
        setLinkCreateType(dyna.getString("linkcreatetype"));
        DynamicObjectCollection coll = dyna.getDynamicObjectCollection("invelimtplentry");
        for (DynamicObject entry : coll) {
        	entries.add(InvElimTemplateEntry.load2Model(entry));
		}
    }
    
    public static InvElimTemplateModel load2Model(DynamicObject dyna) {
    	InvElimTemplateModel elim = new InvElimTemplateModel();
    	elim.trans2Model(dyna);
    	return elim;
    }

    /**
     * Returns null when the "data" property is missing or empty; otherwise it deserializes that
     * string into a SpreadManager, and the value must be a String for the cast to succeed.
     */
    public SpreadManager getSpreadManger() {
        String data = this.getProperty("data");
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return JsonSerializerUtil.toSpreadManager(data);
    }
    
    /**
     * Differs from trans2Model in these ways: the number comes from "number" instead of "billno",
     * and the adjustment flag is forced to false. It also leaves relaType, isCvtAlone and process
     * at their defaults, and it builds entries with load2ModelFromSheetSet.
     */
    public void trans2ModelFromSheet(DynamicObject dyna) {
    	this.templateId = dyna.getLong("id");
    	this.name = dyna.getString("name");
    	this.number = dyna.getString("number");
    	this.desc = dyna.getString("remark");
    	this.isUsedInvAdjElimTmpl = false;
    	this.isOnlyLinked = dyna.getBoolean("isonlylinked");
    	this.journaltype = dyna.getString("journaltype");
    	this.templatecatalog = dyna.getLong("adjustcatalog.id");
    	// Goes through the setter, so an unknown index is stored as BALANCE rather than null.
    	this.setBalanceType(dyna.getInt("balancetype"));
    	this.setLinkCreateType(dyna.getString("linkcreatetype"));
    	DynamicObjectCollection coll = dyna.getDynamicObjectCollection("invelimtplentry");
        for (DynamicObject entry : coll) {
        	entries.add(InvElimTemplateEntry.load2ModelFromSheetSet(entry));
		}
    }
    
    public static InvElimTemplateModel trans2ModelFromSheetSet(DynamicObject dyna) {
    	InvElimTemplateModel elim = new InvElimTemplateModel();
    	elim.trans2ModelFromSheet(dyna);
    	return elim;
    }
}
