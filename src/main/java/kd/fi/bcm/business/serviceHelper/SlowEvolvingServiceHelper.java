/*
 * Builds OLAP metadata commands for slow-evolving dimension members and sends each one, with the
 * model number, to OlapServiceHelper.executeCommand. createTags declares tag names on a dimension,
 * and tagMembers and untagMembers attach or drop tags on member lists. The two
 * aggregate-expression methods make a member aggregate the members carrying a tag, the second
 * switching on the observed "parent" property. setMemberSlowEvolving gives a member date-keyed
 * values for that property.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.AggTagExpressionMetadataItem;
import kd.bos.olap.dataSources.AggTagSlowEvolvingExpressionMetadataItem;
import kd.bos.olap.dataSources.DateValueSlowEvolvingPairMetadataItem;
import kd.bos.olap.dataSources.DateValueSlowEvolvingSetMetadataItem;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.SlowEvolvingProfileMetadataItem;
import kd.bos.olap.dataSources.TagMetadataItem;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 慢变维相关方法封装
 */
public class SlowEvolvingServiceHelper {

    /**
     * Used both as the observed property in setAggTagSlowEvolvingExpression and as the profiled
     * property in setMemberSlowEvolving, so both refer to the same member property.
     */
    public static final String OBSERVE_NAME = "parent";

    /**
     * 为指定维度创建 tag
     */
    public static void createTags(String modelNum, String dimNum, String[] tags) {
        // Alters the Dimension itself: the owner is the model and the name is the dimension
        // number.
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNum);
        // Tags are sent as one comma-joined string, e.g. {"a","b"} becomes "a,b"; a null array
        // throws from String.join.
        cmd.setTagDefinitions(String.join(",",tags));

        executeCommand(cmd,modelNum);
    }

    /**
     * 将指定 tag 绑定到成员上
     */
    public static void tagMembers(String modelNum, String dimNum, String tag, List<String> members) {
        // An empty member list or empty tag makes the call a no-op and sends no command.
        if(CollectionUtils.isEmpty(members) || StringUtils.isEmpty(tag))
            return;
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        // Tag commands are owned by the model and named by the dimension, unlike member commands,
        // which use "model.dim" as owner.
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setName(dimNum);
        cmd.setMetadataType(MetadataTypes.Tag);
        TagMetadataItem item = new TagMetadataItem(tag);
        item.setMembers(members);
        cmd.getItems().add(item);

        executeCommand(cmd,modelNum);
    }

    /**
     * 解除成员上的指定 tag
     */
    public static void untagMembers(String modelNum, String dimNum, String[] tags, List<String> members) {
        // Null or empty tags or members send nothing.
        if(CollectionUtils.isEmpty(members) || tags == null || tags.length == 0)
            return;
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setName(dimNum);
        cmd.setMetadataType(MetadataTypes.Tag);
        // One item is built per tag, each sharing the same member list; e.g. 2 tags over 3 members
        // give 2 items.
        for(int i=0;i<tags.length;i++){
            TagMetadataItem item = new TagMetadataItem(tags[i]);
            item.setMembers(members);
            cmd.getItems().add(item);
        }

        executeCommand(cmd,modelNum);
    }

    /**
     * 将指定成员绑定该成员 tag 标记的所有成员
     */
    public static void setAggTagExpression(String modelNum, String dimNum, String member, String tag){
        MetadataCommandInfo cmd = new MetadataCommandInfo();

        cmd.setAction(CommandTypes.alter);
        // Member commands are owned by "model.dim"; the char '.' is appended as text because
        // modelNum is a String.
        cmd.setOwnerUniqueName(modelNum+'.'+ dimNum);
        cmd.setMetadataType(MetadataTypes.Member);
        //成员名
        MemberMetadataItem item = new MemberMetadataItem(member);
        AggTagExpressionMetadataItem aggTag = new AggTagExpressionMetadataItem();
        //成员的tag
        aggTag.setTags(tag);

        item.setExpression(aggTag);

        cmd.getItems().add(item);

        executeCommand(cmd,modelNum);
    }

    /**
     * 将指定成员绑定该成员的慢变维元数据
     */
    public static void setAggTagSlowEvolvingExpression(String modelNum, String dimNum, String member, String tag){
        MetadataCommandInfo cmd = new MetadataCommandInfo();

        cmd.setAction(CommandTypes.alter);
        cmd.setOwnerUniqueName(modelNum+'.'+ dimNum);
        cmd.setMetadataType(MetadataTypes.Member);

        MemberMetadataItem item = new MemberMetadataItem(member);
        // The slow-evolving expression wraps a plain tag aggregate as its base and adds the
        // observed property name.
        AggTagSlowEvolvingExpressionMetadataItem expression = new AggTagSlowEvolvingExpressionMetadataItem();
        //观察的属性
        expression.setObservedPropertyNames(OBSERVE_NAME);

        AggTagExpressionMetadataItem aggTag = new AggTagExpressionMetadataItem();
        aggTag.setTags(tag);
        expression.setBaseExpression(aggTag);

        item.setExpression(expression);

        cmd.getItems().add(item);

        executeCommand(cmd,modelNum);
    }

    /**
     * 将指定成员设为慢变维成员
     */
    public static void setMemberSlowEvolving(String modelNum, String dimNum, String member, TreeMap<Integer, String> pairList, String defaultTag) {
        // A null or empty map sends nothing.
        if(pairList == null || pairList.isEmpty())
            return;
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setOwnerUniqueName(modelNum+'.'+ dimNum);
        cmd.setMetadataType(MetadataTypes.Member);

        MemberMetadataItem item = new MemberMetadataItem(member);
        //慢变的属性
        SlowEvolvingProfileMetadataItem slowEvolvingItem = new SlowEvolvingProfileMetadataItem();
        slowEvolvingItem.setPropertyName(OBSERVE_NAME);

        DateValueSlowEvolvingSetMetadataItem dateValueSlowEvolvingItem = new DateValueSlowEvolvingSetMetadataItem();
        //日期模型
        dateValueSlowEvolvingItem.setDateModel("bcmGetDate");
        // TreeMap iterates keys in ascending order, so the date/value pairs are added sorted by
        // their integer key.
        pairList.forEach((k,v) -> {
            dateValueSlowEvolvingItem.getItems().add(new DateValueSlowEvolvingPairMetadataItem(k,v));
        });
        // defaultTag becomes the initial value of the property, alongside the dated pairs.
        dateValueSlowEvolvingItem.setInitValue(defaultTag);

        slowEvolvingItem.setSlowEvolvingSet(dateValueSlowEvolvingItem);

        item.setSlowEvolvingProfiles(Collections.singletonList(slowEvolvingItem));

        cmd.getItems().add(item);

        executeCommand(cmd,modelNum);
    }

    /**
     * Every command in this class goes through this one call, with the model number passed next to
     * the command.
     */
    private static void executeCommand(MetadataCommandInfo cmd, String modelNum) {
        OlapServiceHelper.executeCommand(cmd,modelNum);
    }
}
