/*
 * Looks up a dimension member by model, dimension and member number through MemberReader and
 * copies the cached tree node into a standalone BCMMemberTreeNode. The copy reaches one level up
 * and one level down: the found member gets its parent and its direct children, but those
 * relatives carry neither a parent nor children of their own.
 */
package kd.fi.bcm.business.disclosure;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.disclosure.model.BCMMemberTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * description: 成员帮助类
 */
public class BCMMemberHelper {

    /**
     * 根据编码获取成员公共对象
     */
    public static BCMMemberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
        // MemberReader can report a miss either as null or as the NotFoundTreeNode sentinel, so
        // both cases give a null result.
        if (treeNode == null || treeNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        } else {
            return convertTo(treeNode, true, true);
        }
    }

    /**
     * 将IDNumberTreeNode递归转换为BCMMemberTreeNode
     */
    private static BCMMemberTreeNode convertTo(IDNumberTreeNode treeNode, boolean parent, boolean children) {
        if (treeNode == null || treeNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        BCMMemberTreeNode newBcmMember = new BCMMemberTreeNode();
        newBcmMember.setId(treeNode.getId());
        newBcmMember.setNumber(treeNode.getNumber());
        newBcmMember.setName(treeNode.getName());
        newBcmMember.setLongNumber(treeNode.getLongNumber());
        newBcmMember.setdSeq(treeNode.getdSeq());
        newBcmMember.setLevel(treeNode.getLevel());
        newBcmMember.setLeaf(treeNode.isLeaf());
        newBcmMember.setShare(treeNode.isShare());

        if (parent) {
            // Passing false for both flags stops the recursion, so the parent copy has no parent
            // or children; a root member simply keeps no parent.
            BCMMemberTreeNode parentMember = convertTo(treeNode.getParent(), false, false);
            if (parentMember != null) {
                newBcmMember.setParent(parentMember);
            }
        }

        if (children) {
            // When children are requested the list is always set, and is empty for a leaf; each
            // child is copied flat, without grandchildren or a link back to this node.
            List<BCMMemberTreeNode> childList = new ArrayList<>(treeNode.getChildren().size());
            for (IDNumberTreeNode child : treeNode.getChildren()) {
                BCMMemberTreeNode childMember = convertTo(child, false, false);
                if (childMember != null) {
                    childList.add(childMember);
                }
            }
            newBcmMember.setChildren(childList);
        }
        return newBcmMember;
    }
}
