package kd.fi.bcm.business.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes exported workbooks to the export folder (system property {@code bcm.export.dir}, else
 * {@code <java.io.tmpdir>/bcm-export}) and answers where each went.
 */
public class ExportUtil {

    private ExportUtil() {
    }

    /**
     * Writes the workbook as {@code <time>_<fileName>} in the export folder, closes it (which drops its temporary files) and
     * returns the written file's path.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        File dir = new File(System.getProperty("bcm.export.dir", System.getProperty("java.io.tmpdir") + File.separator + "bcm-export"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create export folder " + dir);
        }
        File file = new File(dir, System.currentTimeMillis() + "_" + new File(fileName).getName());
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        } finally {
            wb.close();
        }
        return file.getAbsolutePath();
    }
}
