/*
 * Runs one metadata command against a model's cube. The action, owner and type are set on a single
 * MetadataCommandInfo together with every item given, and it is passed to
 * OlapServiceHelper.executeCommand, which opens a connection named by the cube number and closes
 * it after the run.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Arrays;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * 多维数据库元数据（数据范围、分段表达式等）的命令封装。
 */
public class OlapScopeHelper {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private OlapScopeHelper() {
    }

    /**
     * 对体系立方体执行一条元数据命令：所有者下指定类型的元数据按动作创建、修改或删除。没有元数据项时不执行。
     *
     * @param cubeNum 立方体（体系）编码
     * @param ownerName 元数据所有者，如 "M1"（立方体）或 "M1.InternalCompany.ICEntity"（成员）
     * @param type 元数据类型
     * @param action 动作
     * @param items 元数据项
     */
    public static void execCubeMetadata(String cubeNum, String ownerName, MetadataTypes type, CommandTypes action, MetadataItem[] items) {
        // Null or empty items return before any command is built, so no connection is opened.
        if (items == null || items.length == 0) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(action);
        cmd.setOwnerUniqueName(ownerName);
        cmd.setMetadataType(type);
        cmd.getItems().addAll(Arrays.asList(items));
        OlapServiceHelper.executeCommand(cmd, cubeNum);
    }
}
