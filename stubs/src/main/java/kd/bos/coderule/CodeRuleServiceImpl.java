// Stands in for the host platform: code rules kept in table t_bas_coderule (entity, prefix, sequence length, next sequence, enabled).
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * A number is the rule's prefix followed by its next sequence value, zero-padded to the sequence
 * length: prefix "ADJ-", length 4, next 7 gives "ADJ-0007".
 */
public class CodeRuleServiceImpl implements ICodeRuleService {

    @Override
    public boolean isExist(String entity, DynamicObject data, String orgId) {
        return !Store.query("SELECT fid FROM t_bas_coderule WHERE fbizobjectid = ? AND fenable = '1'", entity).rows.isEmpty();
    }

    @Override
    public List<String> getNumbers(String entity, List<DynamicObject> data) {
        synchronized (CodeRuleServiceImpl.class) {
            List<Object[]> rows = Store.query("SELECT fid, fprefix, fseqlength, fnextseq FROM t_bas_coderule"
                    + " WHERE fbizobjectid = ? AND fenable = '1' ORDER BY fid", entity).rows;
            List<String> numbers = new ArrayList<>(data.size());
            if (rows.isEmpty()) {
                return numbers;
            }
            Object[] rule = rows.get(0);
            String prefix = rule[1] == null ? "" : rule[1].toString();
            int length = rule[2] == null ? 0 : ((Number) rule[2]).intValue();
            long next = rule[3] == null ? 1L : ((Number) rule[3]).longValue();
            for (int i = 0; i < data.size(); i++) {
                String seq = String.valueOf(next++);
                StringBuilder sb = new StringBuilder(prefix);
                for (int pad = seq.length(); pad < length; pad++) {
                    sb.append('0');
                }
                numbers.add(sb.append(seq).toString());
            }
            Store.execute("UPDATE t_bas_coderule SET fnextseq = ? WHERE fid = ?", next, rule[0]);
            return numbers;
        }
    }
}
