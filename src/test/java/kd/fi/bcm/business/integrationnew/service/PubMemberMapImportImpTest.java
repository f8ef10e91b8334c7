/*
 * Checks a round trip of public member mappings through Excel. A template for model 1 is exported,
 * rows are filled on the Customers sheet, the workbook is written under a temporary file-service
 * root and imported, and the saved data is exported again. Mapping entry 71 pairs dimension 101
 * (Entity) with config 81, which names bcm_icmembertree, and its sheet takes the entry's cusname.
 * Valid rows become bcm_issinglemap records, and invalid ones are reported instead of saved.
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class PubMemberMapImportImpTest {

    private static final String DATA = "{'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'name': 'Org', 'model': 1, 'membermodel': 'bcm_entitymembertree'}],"
            + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
            + " {'id': 12, 'number': 'E1', 'name': 'Org one', 'model': 1, 'dimension': 101, 'parent': 11}],"
            + "'bcm_icmembertree': [{'id': 21, 'number': 'C1', 'name': 'Customer one', 'model': 1}],"
            + "'bos_entityobject': [{'id': 81, 'number': 'bcm_icmembertree', 'name': 'Customer'}],"
            + "'bcm_bdmapping': [{'id': 70, 'model': 1, 'number': 'PM', 'entryentity': [{'id': 71, 'cusname': 'Customers', 'config': 81, 'dimension': 101}]}],"
            + "'bcm_ismapjson': [{'id': 91, 'dimmapid': 71, 'data': 'old'}]}";

    @Test
    void importsTheExportedWorkbookAndReportsUnknownMembers() throws Exception {
        Fixture.seed(DATA);
        Path root = Files.createTempDirectory("fileservice");
        // importData receives only the file name, so the workbook must be written under this root.
        System.setProperty("kd.bos.fileservice.root", root.toString());
        XSSFWorkbook book = new PubMemberMapExportImp().exportTemplate(1L);
        XSSFSheet sheet = book.getSheet("Customers");
        // Row indexes are zero-based. The columns hold the target entity number and name, then the
        // source customer number and name. E9 is not an Entity member.
        row(sheet, 2, "E1", "Org one", "C1", "Customer one");
        row(sheet, 3, "E9", "Nobody", "C1", "Customer one");
        try (OutputStream out = Files.newOutputStream(root.resolve("map.xlsx"))) {
            book.write(out);
        }
        PubMemberMapImportImp imp = new PubMemberMapImportImp();
        // The third argument is true here. The second test passes false, which its name describes
        // as importing without deleting first.
        imp.importData("map.xlsx", Collections.singletonList(71L), true, 1L);

        assertEquals(1, imp.getSuccessCount());
        // The invalid row at zero-based index 3 is reported as Customers[4], its one-based
        // spreadsheet row.
        assertEquals("[Customers[4]: 无效的成员“E9”。]", imp.getErrorMsgs().toString());
        List<Map<String, Object>> maps = Fixture.rows("bcm_issinglemap");
        assertEquals(1, maps.size());
        // The saved record points at E1's id 12 and keeps C1 as the source number.
        assertEquals(12L, ((Number) maps.get(0).get("ftargmembid")).longValue());
        assertEquals("C1", maps.get(0).get("fsrcmembnumber"));
        // The import replaces the stored content 'old' of entry 91.
        assertEquals("", Fixture.value("bcm_ismapjson", 91, "fdata"));

        // The export puts the one saved mapping at row index 2 and leaves index 3 absent, since E9
        // was not saved.
        XSSFWorkbook exported = new PubMemberMapExportImp().exportData(Collections.singletonList(71L));
        assertEquals("E1", exported.getSheet("Customers").getRow(2).getCell(0).getStringCellValue());
        assertTrue(exported.getSheet("Customers").getRow(3) == null);
    }

    @Test
    void importWithoutDeletingFirstSavesTheRows() throws Exception {
        Fixture.seed(DATA);
        Path root = Files.createTempDirectory("fileservice");
        System.setProperty("kd.bos.fileservice.root", root.toString());
        XSSFWorkbook book = new PubMemberMapExportImp().exportTemplate(1L);
        row(book.getSheet("Customers"), 2, "E1", "Org one", "C1", "Customer one");
        try (OutputStream out = Files.newOutputStream(root.resolve("map.xlsx"))) {
            book.write(out);
        }
        PubMemberMapImportImp imp = new PubMemberMapImportImp();
        imp.importData("map.xlsx", Collections.singletonList(71L), false, 1L);

        assertEquals(1, imp.getSuccessCount());
        assertEquals(1, Fixture.rows("bcm_issinglemap").size());
    }

    /**
     * Creates the row at the zero-based index and writes each value as a string cell, starting at
     * column 0.
     */
    private static void row(XSSFSheet sheet, int index, String... values) {
        XSSFRow row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }
}
