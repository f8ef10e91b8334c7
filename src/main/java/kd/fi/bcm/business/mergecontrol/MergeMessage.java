/*
 * Enumerates the result and skip messages of merge processing. Each constant pairs a code string
 * with a MultiLangEnumBridge that holds the Chinese default text, a MergeMessage_ resource key and
 * the fi-bcm-business module name. Callers read the code through getCode and the text through
 * getText. Nothing in the enum fills placeholders, so %s or %1$s and %2$s must be supplied by the
 * caller with as many arguments as the template names. Many entries are skip reasons reported for
 * one organisation, a few are whole-request failures without placeholders, and FLOW_PENDING,
 * FLOW_UNDONE and FLOW_SUBMIT are plain status labels.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @Description 合并处理结果码值描述
 */
public enum MergeMessage {

    /**
     * The first group reports why a single organisation, named by the one %s, was skipped: no flow
     * permission, already archived, or the default-currency flow (overall or for the current
     * stage) already submitted. Keys are not in declaration order; for example STAGE_HAS_SUBMIT
     * uses MergeMessage_45 right after MergeMessage_3. Look entries up by constant, not by key
     * number.
     */
    EMPTY_DATA("",
            new MultiLangEnumBridge("无可处理的数据", "MergeMessage_0", "fi-bcm-business")), NONE_PERM("",
            new MultiLangEnumBridge("%s被跳过处理：无该组织的流程操作权限", "MergeMessage_1", "fi-bcm-business")), HAS_ARCHIVE("",
                    new MultiLangEnumBridge("%s被跳过处理：组织已归档", "MergeMessage_2", "fi-bcm-business")), HAS_SUBMIT("",
                            new MultiLangEnumBridge("%s被跳过处理：默认币流程已提交", "MergeMessage_3", "fi-bcm-business")), STAGE_HAS_SUBMIT(
                                    "",
                                    new MultiLangEnumBridge("%s被跳过处理：当前阶段默认币流程已提交",
                                            "MergeMessage_45",
                                            "fi-bcm-business")),

    /**
     * Flow-in-process reasons block sending back (打回) a default-currency or translation-currency
     * flow, either overall or for the current stage. Each takes one organisation argument.
     */
    HAS_PC_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：折算币流程已提交", "MergeMessage_43", "fi-bcm-business")), EC_FLOW_IN_PROCESS("",
            new MultiLangEnumBridge("%s被跳过处理：默认币流程为处理中，不能打回", "MergeMessage_51", "fi-bcm-business")), PC_FLOW_IN_PROCESS("",
                    new MultiLangEnumBridge("%s被跳过处理：折算币流程为处理中，不能打回", "MergeMessage_52", "fi-bcm-business")), STAGE_EC_FLOW_IN_PROCESS(
                            "",
                            new MultiLangEnumBridge("%s被跳过处理：当前阶段默认币流程为处理中，不能打回",
                                    "MergeMessage_53",
                                    "fi-bcm-business")), STAGE_PC_FLOW_IN_PROCESS("",
                                            new MultiLangEnumBridge("%s被跳过处理：当前阶段折算币流程为处理中，不能打回",
                                                    "MergeMessage_54", "fi-bcm-business")),

    /**
     * Stage-order rules: a stage cannot be submitted while the previous stage is unsubmitted, and
     * cannot be sent back while the next stage is under approval or submitted. Default currency
     * and translation currency each have their own entries.
     */
    STAGE_HAS_PC_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：当前阶段折算币流程已提交", "MergeMessage_46", "fi-bcm-business")), LAST_STAGE_NOT_SUBMIT(
            "",
            new MultiLangEnumBridge("%s被跳过处理：上一阶段默认币流程未提交，不能提交", "MergeMessage_47", "fi-bcm-business")), NEXT_STAGE_HAS_SUBMIT("",
                    new MultiLangEnumBridge("%s被跳过处理：下一阶段默认币流程审批中或已提交，不能打回", "MergeMessage_49", "fi-bcm-business")), LAST_STAGE_PC_NOT_SUBMIT(
                            "",
                            new MultiLangEnumBridge("%s被跳过处理：上一阶段折算币流程未提交，不能提交", "MergeMessage_48", "fi-bcm-business")), NEXT_STAGE_PC_HAS_SUBMIT(
                                    "",
                                    new MultiLangEnumBridge("%s被跳过处理：下一阶段折算币流程审批中或已提交，不能打回", "MergeMessage_50", "fi-bcm-business")),

    /**
     * Calculation, general-ledger closing and approval-step checks. CANT_HIGN, CANT_LOW and
     * HAS_PCCOMMIT use positional %1$s and %2$s. In a call such as String.format(text, orgA,
     * orgB), orgA fills the organisation being processed and orgB the related lower or upper
     * organisation.
     */
    NOT_CALC("", new MultiLangEnumBridge("%s被跳过处理：计算未完成", "MergeMessage_4", "fi-bcm-business")), NOT_SETTLE("",
            new MultiLangEnumBridge("%s被跳过处理：总账未结账", "MergeMessage_5", "fi-bcm-business")), MUST_HIGN("",
                    new MultiLangEnumBridge("%s被跳过处理：请求的审批环节必须高于已审批环节", "MergeMessage_6", "fi-bcm-business")), CANT_HIGN("",
                            new MultiLangEnumBridge("%1$s被跳过处理：请求的审批环节不能高于下级组织%2$s", "MergeMessage_7", "fi-bcm-business")), CANT_LOW("",
                                    new MultiLangEnumBridge("%1$s被跳过处理：请求的审批环节不能低于上级组织%2$s", "MergeMessage_17", "fi-bcm-business")), HAS_PCCOMMIT(
                                            "",
                                            new MultiLangEnumBridge("%1$s被跳过处理：组织%2$s下折算币已审批或已提交",
                                                    "MergeMessage_8",
                                                    "fi-bcm-business")),

    /**
     * Mixed entries. ONLY_ONE, SKIP_SUBMIT, SKIP_ARCHIVE and NONE_STEP have no placeholder and
     * describe a failure of the whole request. PARENT_HASSUBMIT takes the organisation and its
     * parent, and TIP_SCHEMA takes a view name. FLOW_PENDING, FLOW_UNDONE and FLOW_SUBMIT are
     * labels for flow states rather than errors. NOT_CHECKUP is the only constant in the enum with
     * the code "005", so getCode can tell a failed check apart from other results.
     */
    HAS_PROCESSING("", new MultiLangEnumBridge("%s被跳过处理：流程状态为处理中", "MergeMessage_9", "fi-bcm-business")), NOT_CONVERT("",
            new MultiLangEnumBridge("%s被跳过处理：折算未完成", "MergeMessage_10", "fi-bcm-business")), NOT_SUBMIT("",
                    new MultiLangEnumBridge("%s被跳过处理：默认币流程未提交", "MergeMessage_11", "fi-bcm-business")), NOT_ARCHIVE("",
                            new MultiLangEnumBridge("%s被跳过处理：组织未归档", "MergeMessage_12", "fi-bcm-business")), NONE_TASK("",
                                    new MultiLangEnumBridge("%s被跳过处理：无可处理的流程任务", "MergeMessage_13", "fi-bcm-business")), ONLY_ONE("",
                                            new MultiLangEnumBridge("处理失败：非明细组织只能选一条", "MergeMessage_14", "fi-bcm-business")), SKIP_SUBMIT(
                                                    "",
                                                    new MultiLangEnumBridge("处理失败：所属组织默认币流程未提交，所有数据不做处理", "MergeMessage_15", "fi-bcm-business")), SKIP_ARCHIVE(
                                                            "",
                                                            new MultiLangEnumBridge("处理失败：所属组织默认币流程未归档，所有数据不做处理",
                                                                    "MergeMessage_16", "fi-bcm-business")), PARENT_HASSUBMIT(
                                                                            "",
                                                                            new MultiLangEnumBridge("%1$s处理失败:上级组织%2$s默认币流程已提交",
                                                                                    "MergeMessage_18", "fi-bcm-business")), TIP_SCHEMA("",
                                                                                            new MultiLangEnumBridge("切换到视图[%s]",
                                                                                                    "MergeMessage_20", "fi-bcm-business")), FLOW_PENDING(
                                                                                                            "",
                                                                                                            new MultiLangEnumBridge("待处理",
                                                                                                                    "MergeMessage_21",
                                                                                                                    "fi-bcm-business")), FLOW_UNDONE(
                                                                                                                            "",
                                                                                                                            new MultiLangEnumBridge("处理中",
                                                                                                                                    "MergeMessage_22",
                                                                                                                                    "fi-bcm-business")), FLOW_SUBMIT(
                                                                                                                                            "",
                                                                                                                                            new MultiLangEnumBridge("已提交",
                                                                                                                                                    "MergeMessage_23",
                                                                                                                                                    "fi-bcm-business")), NOT_CHECKUP(
                                                                                                                                                            "005",
                                                                                                                                                            new MultiLangEnumBridge("%s处理失败：勾稽检查不通过", "MergeMessage_24", "fi-bcm-business")), NONE_STEP(
                                                                                                                                                                    "",
                                                                                                                                                                    new MultiLangEnumBridge("处理失败：审批环节不存在", "MergeMessage_25",
                                                                                                                                                                            "fi-bcm-business")),

    /**
     * Like NONE_STEP, this failure has no placeholder and names no organisation.
     */
    NONE_STAGE("", new MultiLangEnumBridge("处理失败：所选阶段不存在", "MergeMessage_44", "fi-bcm-business")),

    /**
     * Translation-currency and permission reasons. HAS_PCNOTCOMMIT takes the organisation and a
     * subordinate one. ROOT_CANTPC and SKIP_NONEPC use %1$s alone, which formats the same as %s
     * with one argument. NO_ORGPERM names the organisation lacking permission, and its text
     * cancels the whole run rather than skipping one item.
     */
    HAS_PCNOTCOMMIT("",
            new MultiLangEnumBridge("%1$s跳过处理：下级组织%2$s折算币流程未提交", "MergeMessage_26", "fi-bcm-business")), ROOT_CANTPC("",
                    new MultiLangEnumBridge("%1$s被跳过处理：根节点无需处理折算币", "MergeMessage_27", "fi-bcm-business")), SKIP_NONEPC("", new MultiLangEnumBridge("%1$s被跳过处理：不涉及折算", "MergeMessage_28", "fi-bcm-business")), NONE_PARENTPERM(
                            "",
                            new MultiLangEnumBridge("%s被跳过处理：无当前组织或者父级组织读写权限", "MergeMessage_29", "fi-bcm-business")), NO_CHECKSTATUS("", new MultiLangEnumBridge("%s被跳过处理：对账状态未确认",
                                    "MergeMessage_30", "fi-bcm-business")), HAS_CHECKED("", new MultiLangEnumBridge("%s被跳过处理：对账状态已确认", "MergeMessage_41", "fi-bcm-business")), NO_ORGPERM("",
                                            new MultiLangEnumBridge("存在无读写权限的组织[%s]，取消处理", "MergeMessage_31", "fi-bcm-business")),

    /**
     * Version checks. In PARENT_NOTVERSIONED and CHILD_NOTVERSIONED the %s names the parent or
     * child organisation, not the one being processed. ONLY_VERSIONED takes no argument.
     */
    PARENT_NOTVERSIONED("",
            new MultiLangEnumBridge("上级“%s”未版本化，下级不能处理", "MergeMessage_32", "fi-bcm-business")), CHILD_NOTVERSIONED("", new MultiLangEnumBridge("下级“%s”已版本化，上级不能撤销", "MergeMessage_33", "fi-bcm-business")), ONLY_VERSIONED(
                    "",
                    new MultiLangEnumBridge("只有版本化情景才支持此操作", "MergeMessage_34", "fi-bcm-business")),

    /**
     * Remaining single-organisation skip reasons. The comma after REPORT_NOT_SUBMIT, just before
     * the semicolon, is legal Java, so a new constant can be appended after it.
     */
    CHK_CHECKING("",
            new MultiLangEnumBridge("%s被跳过处理：正在执行勾稽检查，不能提交流程", "MergeMessage_40", "fi-bcm-business")), HAS_VERSIONED("", new MultiLangEnumBridge("%s被跳过处理：已版本化无需处理", "MergeMessage_36", "fi-bcm-business")), NOT_VERSIONED(
                    "",
                    new MultiLangEnumBridge("%s被跳过处理：未版本化无需处理", "MergeMessage_37", "fi-bcm-business")), NONE_WRITEPERM("",
                            new MultiLangEnumBridge("%s被跳过处理：无当前组织读写权限", "MergeMessage_38", "fi-bcm-business")), NOT_OPENPERIOD("",
                                    new MultiLangEnumBridge("%s被跳过处理：数据期间未打开", "MergeMessage_39", "fi-bcm-business")), NOT_MERGE("",
                                            new MultiLangEnumBridge("%s被跳过处理：合并状态未完成，请重新执行合并后提交", "MergeMessage_42", "fi-bcm-business")),REPORT_NOT_SUBMIT("",
            new MultiLangEnumBridge("%s被跳过处理：组织报表未全部上报, 不能提交", "MergeMessage_55", "fi-bcm-business")),;

    /**
     * 错误码
     */
    private final String code;

    /**
     * 描述信息
     */
    private final MultiLangEnumBridge bridge;

    /**
     * Runs once per constant when the enum class loads. Both fields are final, so each constant's
     * code and bridge stay fixed.
     */
    MergeMessage(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Returns the raw code as given in the constant's declaration, for example "005" for
     * NOT_CHECKUP.
     */
    public String getCode() {
        return code;
    }

    /**
     * Delegates to the bridge's loadKDString on every call, so the text is fetched each time
     * rather than stored in the enum.
     */
    public String getText() {
        return bridge.loadKDString();
    }

}
