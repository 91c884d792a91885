/*
 * Keeps a CSV file's header list fixed once set: only the first writeHeader call with the header
 * still null takes effect.
 */
package jaltenix.css.oracle.cloud.migration.impl.fbdi;

import jaltenix.css.migration.type.impl.csv.MigrationCSVFile;

import java.io.IOException;
import java.util.List;

import org.apache.commons.csv.CSVFormat;

public class MigrationFBDIFile extends MigrationCSVFile {

    public MigrationFBDIFile(String filePath) throws IOException {
        super(filePath);
    }

    public MigrationFBDIFile(String filePath, CSVFormat pFormat) throws IOException {
        super(filePath, pFormat);
    }

    /**
     * Later calls are ignored while mHeaders is already set, so the first header list wins.
     */
    public void writeHeader(List<String> headers) {
        if (mHeaders == null) {
            mHeaders = headers;
        }
    }
}
