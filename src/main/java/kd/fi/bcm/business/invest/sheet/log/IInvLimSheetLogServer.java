/*
 * Defines the contract for recording investment-sheet data changes: four calls collect one entry
 * per removed, copied or saved record, and successLogAsync or failLogAsync then writes the
 * collected entries or deletes entries by trace id.
 */
package kd.fi.bcm.business.invest.sheet.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.spread.domain.Cell;

public interface IInvLimSheetLogServer {
    void logSheetDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey);

    void logPageDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey);

    void logSheetDataCopy(DynamicObject data);

    void logSheetDataSave(InvEDSaveComInfo edSaveComInfo, EDColumn saveComInfo, Cell cell);

    void successLogAsync();
    void failLogAsync();
}
