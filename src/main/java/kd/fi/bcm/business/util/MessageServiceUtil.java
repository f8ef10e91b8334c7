package kd.fi.bcm.business.util;

import java.util.List;

import kd.bos.servicehelper.message.MessageCenterServiceHelper;

/**
 * Messages of the consolidation app to users through the platform's message center.
 */
public class MessageServiceUtil {

    private MessageServiceUtil() {
    }

    /** Sends a notice with the title and content to each user. */
    public static void sendMessageByNotice(String title, String content, List<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        MessageCenterServiceHelper.sendMessage(title, content, userIds, "notice");
    }
}
