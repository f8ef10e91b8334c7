/*
 * Copies, moves and deletes platform attachment rows (bos_attachment) that are bound to report
 * adjustment entries (bcm_rptadjust) through the string field fInterID. copyAttachment first asks
 * getAttachmentSrcAdjust which entry actually holds each operated entry's attachments. It then
 * clones those attachment rows onto the newly generated entries. getAttachmentSrcAdjust follows
 * share entries recursively and source-linkage entries one step. moveAttachment rebinds
 * attachments in place and clearAttachment deletes them; copyAttachment and clearAttachment run in
 * a new transaction and log failures instead of rethrowing them.
 */
package kd.fi.bcm.business.adjust.attachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class AdjustAttachmentHelper {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustAttachmentHelper.class);

    private static final String BOS_ATTACHMENT = "bos_attachment";
    /**
     * fInterID stores the adjustment entry id as a string, so every filter and every write here
     * converts Long ids to strings first.
     */
    private static final String FINTERID = "fInterID";

    /**
     * 复制挂接到调整上的附件
     * @param src2tarAdjustMap key为被操作的分录; value为操作后新生成的分录;
     */
    public static void copyAttachment(Map<Long, Long> src2tarAdjustMap) {
        if(CollectionUtils.isEmpty(src2tarAdjustMap)) {
            return;
        }
        // key: 被操作的分录; value: 附件实际挂接的分录;
        Map<Long, Long> src2AttachmentAdjustMap = getAttachmentSrcAdjust(src2tarAdjustMap.keySet());

        // requiresNew gives the attachment writes their own transaction, apart from the caller's.
        // Any exception is only logged, so the caller carries on even if no copy was saved.
        try (TXHandle tx = TX.requiresNew(BOS_ATTACHMENT)) {
            // Loading every field of the entity means each clone carries all attachment columns,
            // not just the ones named here.
            String selectFields = String.join(",", EntityMetadataCache.getDataEntityType(BOS_ATTACHMENT).getAllFields().keySet());
            // Several operated entries may resolve to the same holding entry, so the values are
            // collected into a set before filtering.
            QFilter qf = new QFilter(FINTERID, "in", src2AttachmentAdjustMap.values().stream().map(Object::toString).collect(Collectors.toSet()))
                    .and("fBillType", "=", "bcm_rptadjust");
            DynamicObject[] attachmentCols = BusinessDataServiceHelper
                    .load(BOS_ATTACHMENT, selectFields, qf.toArray());
            if(attachmentCols!=null){
                // One global id per call, combined with a running counter, keeps each copied fnumber
                // distinct, e.g. rc-upload-copy-<gid>-0 and rc-upload-copy-<gid>-1.
                long gid = GlobalIdUtil.genGlobalLongId();
                CloneUtils cloneUtils = new CloneUtils(true, true);
                List<DynamicObject> copyList = new ArrayList<>(attachmentCols.length);
                int n = 0;
                // Each loaded attachment is matched against every mapping entry, so one attachment
                // is cloned once per operated entry that resolves to its holder. For example, if
                // operated entries 1 and 2 both resolve to entry 9 and entry 9 has one attachment,
                // two clones are made: one bound to the target of 1 and one to the target of 2.
                for(int i= 0; i< attachmentCols.length; i++) {
                    for (Map.Entry<Long, Long> entry : src2AttachmentAdjustMap.entrySet()) {
                        if (!entry.getValue().toString().equals(attachmentCols[i].getString(FINTERID))) {
                            continue;
                        }
                        DynamicObject clone = (DynamicObject) cloneUtils.clone(attachmentCols[i].getDataEntityType(), attachmentCols[i]);
                        // Every operated entry whose attachments hang on this entry gets a copy for
                        // its newly generated entry. The id is written back as a string because
                        // fInterID holds strings.
                        clone.set(FINTERID, src2tarAdjustMap.get(entry.getKey()) + "");
                        clone.set("fnumber", String.format("rc-upload-copy-%s-%s", gid, n++));
                        copyList.add(clone);
                    }
                }
                SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));
            }
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    /**
     * Unlike copyAttachment, this takes ids that are already strings and rebinds the existing
     * attachment rows to tarElimId without copying them. The work runs inside
     * PlatUtil.executeWithTX, and no exception is caught here.
     */
    public static void moveAttachment(Set<String> srcElimIds, String tarElimId){
        if(CollectionUtils.isEmpty(srcElimIds)) {
            return;
        }

        PlatUtil.executeWithTX(tx -> {
            QFilter qf = new QFilter(FINTERID, "in", srcElimIds)
                    .and("fBillType", "=", "bcm_rptadjust");
            String selectFields = String.join(",", EntityMetadataCache.getDataEntityType(BOS_ATTACHMENT).getAllFields().keySet());
            DynamicObject[] attachmentCols = BusinessDataServiceHelper
                    .load(BOS_ATTACHMENT, selectFields, qf.toArray());
            if(attachmentCols!=null){
                Arrays.stream(attachmentCols).forEach(attachment -> attachment.set(FINTERID, tarElimId));
                SaveServiceHelper.save(attachmentCols);
            }
        });
    }

    /**
     * Maps each given entry id to the entry that really holds its attachments. Ordinary entries
     * map to themselves and SOURCE_LINKAGE entries map to linkagelinksource. SHARE and
     * SHARE_LINKAGE entries take the shareadjust of their first shareentry row, and that id is
     * then resolved again by recursion. Example: entry 5 shares entry 7, and 7 is a source linkage
     * of 9. The first pass gives 5→7, the recursive pass gives 7→9, so the result holds 5→9. Ids
     * that are not found are absent from the result.
     */
    public static Map<Long, Long> getAttachmentSrcAdjust(Collection<Long> adjustIds) {
        Map<Long, Long> resMap = new HashMap<>(16);
        DynamicObject[] dys = BusinessDataServiceHelper
                .load("bcm_rptadjust",
                        "id,shareentry.shareadjust,linkagelinksource,entrysource", new QFilter[]{new QFilter("id", "in", adjustIds)});
        if(dys!=null){
            // <原分录，共享分录>
            Map<Long, Long> shareAdjustIds = new HashMap<>(10);
            for (DynamicObject dy: dys) {
                long adjustId = dy.getLong("id");
                String entrySource =  dy.getString("entrysource");
                if (ElimHeaderSourceEnum.SHARE.getValue().equals(entrySource) || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(entrySource)) {
                    adjustId = ((DynamicObject)dy.getDynamicObjectCollection("shareentry").get(0)).getLong("shareadjust.id");
                    // Keyed by the shared entry so that the recursive result, which is keyed by
                    // that entry, can be written back under the original id.
                    shareAdjustIds.put(adjustId, dy.getLong("id"));
                } else if (ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(entrySource)) {
                    adjustId = dy.getLong("linkagelinksource");
                }
                resMap.put(dy.getLong("id"), adjustId);
            }

            if(!CollectionUtils.isEmpty(shareAdjustIds)){
                Map<Long, Long> temp = getAttachmentSrcAdjust(shareAdjustIds.keySet());
                temp.forEach((shareAdjust,srcAdjust)-> {
                    resMap.put(shareAdjustIds.get(shareAdjust), srcAdjust);
                });
            }
        }
        return resMap;
    }


    /**
     * Deletes every adjustment-bound attachment of the given entries in a new transaction. An
     * empty collection deletes nothing, and errors are only logged.
     */
    public static void clearAttachment(Collection<Long> adjustIds){
        try (TXHandle tx = TX.requiresNew(BOS_ATTACHMENT)) {
            if(!CollectionUtils.isEmpty(adjustIds)){
                QFilter qf = new QFilter(FINTERID, "in", adjustIds.stream().map(Object::toString).collect(Collectors.toList()))
                        .and("fBillType", "=", "bcm_rptadjust");
                DeleteServiceHelper.delete(BOS_ATTACHMENT, qf.toArray());
            }
        } catch (Exception ex) {
            log.error(ex);
        }
    }

}
