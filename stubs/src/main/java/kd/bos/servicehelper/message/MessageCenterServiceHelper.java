// Stands in for the host platform: the message center, messages kept in table t_msg_message (one row per receiver).
package kd.bos.servicehelper.message;

import java.util.Collection;
import java.util.Date;

import kd.bos.host.Store;

public class MessageCenterServiceHelper {

    /** Sends the message to each receiver; returns the number of messages written. */
    public static int sendMessage(String title, String content, Collection<Long> receivers, String type) {
        Date now = new Date();
        for (Long receiver : receivers) {
            Store.execute("INSERT INTO t_msg_message (fid, ftitle, fcontent, freceiverid, ftype, fsendtime) VALUES (?, ?, ?, ?, ?, ?)",
                    Store.newId(), title, content, receiver, type, new java.sql.Timestamp(now.getTime()));
        }
        return receivers.size();
    }
}
