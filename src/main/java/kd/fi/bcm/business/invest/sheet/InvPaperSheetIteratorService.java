/*
 * Walks cells of an investment spread sheet whose layout comes from the sheet's user objects:
 * start row and column, the number of relation entries, and a head length taken from the dimension
 * setting. With FLOAT_COL the relation headers run across columns and the head occupies rows below
 * startRow; otherwise they run down rows and the head occupies columns to the right of startCol.
 * The last three head lines hold the organisation, shareholder and invested-company cells, and
 * each method passes the matching cells to a caller-supplied consumer.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.function.Consumer;

import kd.fi.bcm.business.invest.function.HexaConsumer;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 *
 *Description:表操作服务,简化表头数值遍历代码
 **/
public class InvPaperSheetIteratorService {

    public static final String START_COL = "startCol";
    public static final String START_ROW = "startRow";
    private final String spreadType;
    private final int startRow;
    private final int startCol;
    private final int floatCount;
    private final Sheet sheet;
    private final int sheetHeadLength;
    private final int investedCompanyOffSet;
    private final int shareholderOffSet;
    private final int orgOffSet;


    public InvPaperSheetIteratorService(Sheet sheet,String spreadType) {
        this.sheet       = sheet;
        this.spreadType   = spreadType;

        // Unboxed directly, so the sheet must carry startRow and startCol user objects or
        // construction fails.
        this.startRow    = (Integer)sheet.getUserObject(START_ROW);
        this.startCol    = (Integer)sheet.getUserObject(START_COL);
        // With no relation count set, floatCount is 0 and the relation loops visit nothing.
        this.floatCount = sheet.getUserObject("inv_relation_count")==null?0:(Integer)sheet.getUserObject("inv_relation_count");
        this.sheetHeadLength = InvestConstant.getSheetHeadLength((String)this.sheet.getUserObject("dimSetting_V2.0"));
        // With a head length of 5 the invested company is at offset 4, the shareholder at 3 and
        // the organisation at 2 from the start line.
        this.investedCompanyOffSet = sheetHeadLength-1;
        this.shareholderOffSet= sheetHeadLength-2;
        this.orgOffSet = sheetHeadLength-3;
    }

    /**
     * 遍历科目单元格
     */
    public void iterationAccCell(Consumer<Cell> consumer){
        //浮动行数据单元格遍历
        if(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode().equals(spreadType)){
            // In FLOAT_COL the account cells are in column startCol, from the first row after the
            // head (startRow 2 with head length 4 starts at row 6) down to the maximum row;
            // otherwise they are in row startRow, from the first column after the head.
            int maxRowCount = sheet.getMaxRowCount();
            sheet.iteratorRangeCells(startRow+InvestConstant.getSheetHeadLength((String)sheet.getUserObject("dimSetting_V2.0")), maxRowCount, startCol, startCol, consumer);
        }else{
            int maxColumnCount = sheet.getMaxColumnCount();
            sheet.iteratorRangeCells(startRow,startRow,startCol+InvestConstant.getSheetHeadLength((String)sheet.getUserObject("dimSetting_V2.0")),maxColumnCount,consumer);
        }
    }


    /**
     * 关系表头遍历
     */
    public void iterationRelationCell(QuadraConsumer<Cell, Cell, Cell, Cell> consumer){
        // Visits floatCount entries just after the start line; startCol 0 with floatCount 3 gives
        // columns 1 to 3, each paired with its head cells at the computed offsets.
        if(spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())){
            //浮动数据列模板
            for (int i = startCol + 1; i <  startCol + floatCount + 1; i++) {
                Cell rltCell = sheet.getCell(startRow,i);
                Cell orgCell                  = sheet.getCell(startRow+orgOffSet,i);
                Cell shareholderCell   = sheet.getCell(startRow+shareholderOffSet,i);
                Cell investedCell     = sheet.getCell(startRow+investedCompanyOffSet,i);
                consumer.accept(rltCell,orgCell,shareholderCell,investedCell);
            }
        }else{
            //浮动行列模板
            for (int i = startRow + 1; i < startRow + floatCount + 1; i++) {
                Cell rltCell =sheet.getCell(i,startCol);
                Cell orgCell                 = sheet.getCell(i, startCol + orgOffSet );
                Cell shareholderCell  = sheet.getCell(i, startCol + shareholderOffSet);
                Cell investedCell     = sheet.getCell( i, startCol + investedCompanyOffSet);
                consumer.accept(rltCell,orgCell,shareholderCell,investedCell);
            }
        }
    }

    /**
     * 表头,关系值单元格遍历
     */
    public void iterationValueCellAxis(HexaConsumer<Cell, Cell, Cell, Cell,Cell,Cell> consumer){
        // Unlike the relation loop, this visits every column from 0 to maxColumnCount and every
        // row from 0 to maxRowCount inclusive, head and empty cells included, so the consumer must
        // pick out the cells it needs; there are (maxColumnCount + 1) × (maxRowCount + 1) calls.
        int maxColumnCount = sheet.getMaxColumnCount();
        int maxRowCount    = sheet.getMaxRowCount();
        if(spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())){
            //浮动数据列模板
            for (int i = 0; i < maxColumnCount + 1; i++) {
                Cell rltCell = sheet.getCell(startRow,i);
                Cell orgCell                  = sheet.getCell(startRow+orgOffSet,i);
                Cell shareholderCell   = sheet.getCell(startRow+shareholderOffSet,i);
                Cell investedCell     = sheet.getCell(startRow+investedCompanyOffSet,i);
                for (int j = 0; j < maxRowCount + 1; j++) {
                    // The account cell for a value is in the same row at startCol in this layout,
                    // and in the same column at startRow in the other.
                    Cell accCell = sheet.getCell(j, startCol);
                    Cell valueCell = sheet.getCell(j, i);
                    consumer.accept(rltCell,orgCell,shareholderCell,investedCell,accCell,valueCell);
                }
            }
        }else{
            //浮动行列模板
            for (int i = 0; i < maxRowCount + 1; i++) {
                Cell rltCell =sheet.getCell(i,startCol);
                Cell orgCell                 = sheet.getCell(i, startCol + orgOffSet );
                Cell shareholderCell  = sheet.getCell(i, startCol + shareholderOffSet);
                Cell investedCell     = sheet.getCell( i, startCol + investedCompanyOffSet);
                for (int j = 0; j < maxColumnCount + 1; j++) {
                    Cell accCell   = sheet.getCell(startRow, j);
                    Cell valueCell = sheet.getCell(i, j);
                    consumer.accept(rltCell,orgCell,shareholderCell,investedCell,accCell,valueCell);
                }
            }
        }
    }


    /**
     * 函数行列遍历
     */
    public void iterationFormulaCell(Consumer<Cell> consumer){
        // Formula cells lie on the line just after the start line (column startCol + 1 or row
        // startRow + 1), beginning after the head and running to the sheet's maximum.
        int sheetHeadLength = InvestConstant.getSheetHeadLength((String)sheet.getUserObject("dimSetting_V2.0"));
        if(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode().equals(spreadType)){
            int maxRowCount = sheet.getMaxRowCount();
            sheet.iteratorRangeCells(startRow+sheetHeadLength,maxRowCount,startCol+1,startCol+1,consumer);
        }else{
            int maxColumnCount = sheet.getMaxColumnCount();
            sheet.iteratorRangeCells(startRow+1,startRow+1,startCol+sheetHeadLength,maxColumnCount,consumer);
        }
    }


    /**
     * From a value cell at (row, col), finds its relation, organisation, shareholder and
     * invested-company head cells along one axis and its account cell along the other, then passes
     * all five to the consumer.
     */
    public void findHeadCells(int row,int col,PentaConsumer<Cell, Cell, Cell, Cell, Cell> consumer) {
        Cell rltCell;
        Cell orgCell;
        Cell shareholderCell;
        Cell investedCell;
        Cell accCell;
        if(spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())){
            rltCell =sheet.getCell(startRow,col);
            orgCell                 = sheet.getCell(startRow + orgOffSet , col);
            shareholderCell  = sheet.getCell(startRow + shareholderOffSet , col);
            investedCell     = sheet.getCell(startRow + investedCompanyOffSet , col);
            accCell          = sheet.getCell(row,startCol);
        }else{
            rltCell =sheet.getCell(row,startCol);
            orgCell                 = sheet.getCell( row , startCol + orgOffSet);
            shareholderCell  = sheet.getCell( row  ,  startCol + shareholderOffSet);
            investedCell     = sheet.getCell( row , startCol + investedCompanyOffSet);
            accCell          = sheet.getCell(startRow,col);
        }
        consumer.accept(rltCell,orgCell,shareholderCell,investedCell,accCell);
    }


    /**
     * For each column (each row in FLOAT_COL), calls the action with a position just past the
     * start line, then floatCount - 1 along the relation direction and 1 across; floatCount 3
     * gives 2, and floatCount 0 gives 0 instead of -1.
     */
    public void newCellsFromCell(QuadraConsumer<Integer,Integer, Integer, Integer> action) {
        if(!spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())){
            int maxColumnCount = sheet.getMaxColumnCount();
            for (int i = 0; i < maxColumnCount; i++) {
                action.accept(startRow+1,i,floatCount >0? floatCount-1:0,1);
            }
        }
        else{
            int maxRowCount = sheet.getMaxRowCount();
            for (int i = 0; i < maxRowCount; i++) {
                action.accept(i,startCol+1,1,floatCount >0? floatCount -1:0);
            }
        }
    }
}
