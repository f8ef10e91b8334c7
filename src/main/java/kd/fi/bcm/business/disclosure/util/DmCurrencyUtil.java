/*
 * Works out, per entity and process, which concrete currency numbers apply, turning the preset
 * codes DC, EC and PC into real currencies through TransMemberUtil, and flattens the result into
 * CurrencyDto objects. handleECDC stores a HashSet of currency numbers under each entity and
 * process key and changes the caller's entity and process lists while it runs; convertTo reads
 * those keys and sets back out.
 */
package kd.fi.bcm.business.disclosure.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.business.disclosure.model.CurrencyDto;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * @description 继承抛转分组实体、组织、过程辅助类
 */
public class DmCurrencyUtil {
    //币种默认key
    private static final String DC = "DC";
    private static final String EC = "EC";
    private static final String PC = "PC";
    private static final List<String> presetCurrencys = Lists.newArrayList(DC, EC, PC);
    //组织关联关系分隔符
    public static final String ORG_RELA_SIGN = "_";


    private static final List<String> presetProcess = Lists.newArrayList("CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ","ARPT","ADJ","Rpt","IRpt","RAdj");
    private static final List<String> changeentityprocess = Lists.newArrayList("ERpt","EIRpt", "ERAdj","Rpt","IRpt","RAdj");
    /**
     * 按组织和过程分组取币种，预设币种DC、EC、PC按组织和过程转换为实际币种
     */
    @SuppressWarnings("rawtypes")
    public static MultiKeyMap handleECDC(String cubeNumber, List<String> entitys, List<String> currencys, List<String> processs, Boolean bpall) {
        MultiKeyMap<String, Object> currencyresult = new MultiKeyMap<String, Object>();
        // The array is taken before related-org numbers are appended to entitys, so the loops
        // below cover only the caller's original entities.
        String[] myentitys = entitys.toArray(new String[]{});
        Set<String> addOrgs = new HashSet<>(entitys.size());
        if (currencys.contains(DC) && Boolean.TRUE == bpall) {
            for (String s : entitys) {
                if (s.contains(ORG_RELA_SIGN)) {
                    int index = s.indexOf(ORG_RELA_SIGN);
                    // For a related entity such as "A_B" this keeps the text after the first
                    // separator, "B"; "A_B_C" would give "B_C".
                    addOrgs.add(s.substring(index + 1));
                }
            }
        }
        entitys.addAll(addOrgs);
        //handle EC and DC
        for (int i = 0; i < myentitys.length; i++) {
            // An empty process list gets one empty process, added to the caller's own list, only
            // when bpall is exactly FALSE; with TRUE or null and no processes the loops never run
            // and the map stays empty.
            if (processs.size() == 0 && Boolean.FALSE == bpall) {
                processs.add("");
            }
            for (String process : processs) {
                String entitynumber = myentitys[i];//组织编码
                String entitykey = myentitys[i];
                Set<String> mycurrency = new HashSet<>(currencys.size());
                for (String currencynumber : currencys) {
                    entitynumber = myentitys[i];
                    IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(cubeNumber, entitynumber);
                    //非关联组织跳过PC；预设过程下非关联组织跳过DC
                    if ((PC.equalsIgnoreCase(currencynumber) && !entitynumber.contains(ORG_RELA_SIGN)) || (presetProcess.contains(process) && DC.equalsIgnoreCase(currencynumber) && !entitynumber.contains(ORG_RELA_SIGN))) {
                        // Example: for entity "E1" under process "CC" with currencies DC, EC and
                        // PC, both PC and DC are skipped and only EC is translated.
                        continue;
                    }
                    //预设币种按组织和过程转换为实际币种
                    if (presetCurrencys.contains(currencynumber.toUpperCase())) {
                        Pair<String, String> transCur = TransMemberUtil.transOrgAndCurbyOrgId(cubeNumber, entityNode.getId(), process, currencynumber, 0L, 0L);
                        if (transCur != null && StringUtils.isNotEmpty(transCur.p2)) {
                            mycurrency.add(transCur.p2);
                        }
                    } else {
                        mycurrency.add(currencynumber);
                    }
                    // Under these processes a related entity's DC moves the result key to the
                    // number of the node found for that entity, and the caller's list entry at the
                    // same index is replaced; the key stays changed for the rest of this process
                    // pass.
                    if (changeentityprocess.contains(process) && DC.equalsIgnoreCase(currencynumber) && entitynumber.contains(ORG_RELA_SIGN)) {
                        entitykey = entityNode.getNumber();
                        entitys.set(i, entitykey);
                    }
                }
                // Sets stored by earlier passes under the same entity and process are merged in,
                // and an empty set is never stored, so a pair whose currencies all translate to
                // nothing is absent unless an earlier pass filled it.
                Object c = currencyresult.get(entitykey, process);
                if (Objects.nonNull(c)) {
                    mycurrency.addAll((Collection) c);
                }
                if (mycurrency.size() > 0) {
                    currencyresult.put(entitykey, process, mycurrency);
                }
            }
        }
        return currencyresult;
    }

    public static List<CurrencyDto> convertTo(MultiKeyMap<String, Object> multiKeyMap) {
        List<CurrencyDto> dtoList = new ArrayList<>(multiKeyMap.size());
        for (Map.Entry<MultiKey<? extends String>, Object> entry : multiKeyMap.entrySet()) {
            CurrencyDto currencyDto = new CurrencyDto();
            // Key 0 is the entity and key 1 the process, the same order handleECDC uses when it
            // puts a set.
            currencyDto.setEntity(entry.getKey().getKey(0));
            currencyDto.setProcess(entry.getKey().getKey(1));
            currencyDto.setCurrencyList((Set) entry.getValue());
            dtoList.add(currencyDto);
        }
        return dtoList;
    }
}
