/*
 * Writes HCM data file content through the CSV printer base class. Each business object gets one
 * metadata header row, and later data rows for that object are checked against it. Values are
 * trimmed and escaped for the pipe-delimited format before they are written.
 */
package jaltenix.css.oracle.cloud.migration.impl.hcmdatafile;

import jaltenix.css.migration.type.impl.csv.AbstractMigrationCSVPrinter;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;

public class MigrationHCMDataFile extends AbstractMigrationCSVPrinter {
    /**
     * Header list for each business object name; the first list registered is kept.
     */
    private final Map<String, List<String>> mBusinessObjectHeaders = new HashMap<>();
    /**
     * Insertion order matters: backslashes are doubled before pipes gain a backslash, so the added
     * escapes are not doubled again. For example, a|b\c becomes a|b\\c and then a\|b\\c. The
     * literal text Chr(10) becomes a real newline.
     */
    private static final Map<String, String> ESCAPE_CHARACTERS = new LinkedHashMap<>();
    static {
        ESCAPE_CHARACTERS.put("\\", "\\\\");
        ESCAPE_CHARACTERS.put("|", "\\|");
        ESCAPE_CHARACTERS.put("Chr(10)", "\n");
    }
    private static String escapeValueForDatFile(String pValue) {
        // Null and empty values come back unchanged; only non-empty values are trimmed and
        // escaped.
        if(FlexCommonUtils.isEmpty(pValue)) {
            return pValue;
        }
        String val = pValue.trim();

        for(var entry : ESCAPE_CHARACTERS.entrySet()) {
            val = val.replace(entry.getKey(), entry.getValue());
        }
        return val;
    }

    public MigrationHCMDataFile(String pFileName) throws IOException {
        super(pFileName);
    }

    public MigrationHCMDataFile(String pFileName, CSVFormat pFormat) throws IOException {
        super(pFileName, pFormat);
    }

    public void writeMetadataRow(String pBusinessObjectName, List<String> pHeaders) throws IOException {
        if(FlexCommonUtils.isEmpty(pHeaders)) {
            throw new IllegalArgumentException("Metadata headers cannot be null or empty");
        }
        // A repeat call for an object already registered writes nothing and keeps the first
        // headers, even if the new list differs.
        if (!mBusinessObjectHeaders.containsKey(pBusinessObjectName)) {
            mBusinessObjectHeaders.put(pBusinessObjectName, pHeaders);
            writeCSVAttributes(pHeaders);
        }
    }

    public void writeDataRow(String pBusinessObject, Map<String, String> rowData) throws IOException {
        List<String> headers = mBusinessObjectHeaders.get(pBusinessObject);
        // Rows for an object need a prior writeMetadataRow call for that same object.
        if(FlexCommonUtils.isEmpty(headers)) {
            throw new IllegalStateException("Header must be written before adding rows.");
        }
        // A LinkedHashMap keeps the caller's column order while the values are escaped.
        Map<String, String> escapedRow = new LinkedHashMap<>(rowData.size());
        for (Map.Entry<String, String> e : rowData.entrySet()) {
            escapedRow.put(e.getKey(), escapeValueForDatFile(e.getValue()));
        }
        writeCSVDataRow(headers, escapedRow);
    }
}
