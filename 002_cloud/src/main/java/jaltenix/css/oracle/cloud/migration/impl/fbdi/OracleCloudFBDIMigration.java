/*
 * Migration step that writes one quoted CSV per level and then uploads all of them as one zip
 * through the FBDI REST uploader. Header columns and row keys are both action-detail sequence
 * numbers, so rows line up with the header by key. processCSVFiles zips the CSV output directory,
 * base64-encodes it and sends it. It reports the upload result, or an ERROR response carrying the
 * exception message, as a MigrationUploadResponseObject and never throws.
 */
package jaltenix.css.oracle.cloud.migration.impl.fbdi;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.MigrationUploadResponseObject;
import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.impl.csv.AbstractMigrationStepTypeCSV;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.fbdi.rest.OracleCloudFBDIFileUploader;
import jaltenix.css.oracle.cloud.migration.utils.OracleCloudMigrationFileUploadUtils;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.lang3.tuple.Pair;

public class OracleCloudFBDIMigration extends AbstractMigrationStepTypeCSV<MigrationFBDIFile> {
    private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudFBDIMigration.class.getName());
    /**
     * The ENGLISH locale fixes the month abbreviation, such as "Mar", which getCSVFileName then
     * uppercases to "MAR".
     */
    private static final DateTimeFormatter FBDI_CSV_FILE_NAME_TS = DateTimeFormatter.ofPattern("dd_MMM_yyyy_HH_mm", Locale.ENGLISH);
    public OracleCloudFBDIMigration(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding,
                                    MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext,
                                    List<IMigrationStepInstrumentation> pInstrumentation) {
        super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
    }

    @Override
    protected MigrationFBDIFile createMigrationFileForLevel(String pPath, CSVFormat pFormat) throws IOException {
        return new MigrationFBDIFile(pPath, pFormat);
    }

    /**
     * The timestamp has minute precision, so two calls for the same level within one minute
     * produce the same file name.
     */
    protected String getCSVFileName(MigrationLevel pLevel) {
        return String.format("%s_%s.csv", pLevel.getCsvFileName(), LocalDateTime.now().format(FBDI_CSV_FILE_NAME_TS).toUpperCase());
    }

    /**
     * Ignores the given headers and uses only the first level action; a level with no actions
     * makes get(0) throw. A null noOutputFlag counts as output. For details with sequence numbers
     * 10, 20 (no output), 10 and 30, the header is ["10","30"].
     */
    @Override
    protected void writeHeaderForLevel(MigrationFBDIFile file, List<String> headers, MigrationLevel pLevel) {
        // Header columns are the distinct sequence numbers of the first level action's output details
        List<String> sequenceNumbers = pLevel.getLevelActions().get(0).getActionDetails().stream()
                .filter(ad -> !Boolean.TRUE.equals(ad.getNoOutputFlag()))
                .map(ad -> ad.getSequenceNo().toString())
                .distinct()
                .toList();
        file.writeHeader(sequenceNumbers);
    }

    @Override
    protected void writeRowData(MigrationFBDIFile pFile, Map<String, String> pCsvRow, MigrationLevel pLevel) throws IOException {
        // The row keys are already sequence numbers from mapToCsvRowHeaderValue, so the map is
        // written without translation.
        pFile.writeRow(pCsvRow);
    }

    /**
     * Uses the same sequence-number string as writeHeaderForLevel, which lets the row value land
     * in the matching column.
     */
    protected Pair<String, String> mapToCsvRowHeaderValue(ActionDetailContext pCtx, String pActionDetailValue) {
        return Pair.of(pCtx.actionDetail().getSequenceNo().toString(), pActionDetailValue);
    }

    /**
     * The zip is built from the CSV output directory and placed under the execution root
     * directory. Any exception in zipping or uploading becomes a response with status "ERROR" and
     * the exception's message.
     */
    protected MigrationUploadResponseObject processCSVFiles(Map<String, MigrationFBDIFile> pCSVFiles, MigrationStep pStep) throws MigrationAPIException {
        MigrationUploadResponseObject responseObject;
        try {
            String zipFileName = getZipFileNameForUpload(pStep);
            String base64ZipContent = OracleCloudMigrationFileUploadUtils.createZipFileAndGetBase64Content(
                    zipFileName,
                    getCSVOutputDirectory(),
                    getExecutionContext().getExecutionRootDirectory()
            );
            OracleCloudFBDIFileUploader.FBDIRESTResponse response = new OracleCloudFBDIFileUploader(
                    (OracleCloudEnvironment)getEnvironment(),
                    getCSVOutputDirectory(),
                    getMigrationObject()
            ).upload(base64ZipContent, zipFileName);
            responseObject = new MigrationUploadResponseObject();
            responseObject.setStatus(response.status());
            responseObject.setUploadDetailsName("FBDI Process Details");
            // User logs and detailed logs receive the same joined log text from the uploader
            // response.
            responseObject.setUserLogs(response.getLogsAsString());
            responseObject.setDetailedLogs(response.getLogsAsString());
        } catch (Exception ex) {
            responseObject = new MigrationUploadResponseObject("FBDI Process Details", "ERROR", ex.getMessage());
        }
        return responseObject;
    }

    /**
     * Quotes every value and ends records with a bare LF instead of the default CRLF.
     */
    protected CSVFormat getCSVFormat() {
        return CSVFormat.DEFAULT.builder()
                .setQuoteMode(QuoteMode.ALL)
                .setRecordSeparator("\n")
                .build();
    }
}
