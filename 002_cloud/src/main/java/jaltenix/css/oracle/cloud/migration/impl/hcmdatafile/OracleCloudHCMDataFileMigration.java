/*
 * Migration step that writes each level into pipe-delimited .dat files instead of plain CSV, then
 * zips the output directory and uploads it with the HCM data file uploader. One .dat file can hold
 * several business objects, so the step records which objects already have a header in each file.
 * A level counts as initialized only when its own object has a header in its file. The upload
 * response is then turned into a MigrationUploadResponseObject: status, combined object messages
 * and logs, and the process summary.
 */
package jaltenix.css.oracle.cloud.migration.impl.hcmdatafile;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.MigrationUploadResponseObject;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.type.impl.csv.AbstractMigrationStepTypeCSV;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.rest.OracleCloudHCMDataFileUploader;
import jaltenix.css.oracle.cloud.migration.utils.OracleCloudMigrationFileUploadUtils;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;

public class OracleCloudHCMDataFileMigration extends AbstractMigrationStepTypeCSV<MigrationHCMDataFile> {
    private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudHCMDataFileMigration.class.getName());
    /** This is <string, set> because a level in the metadata file is assigned to a single
     * CSV file, but `.dat` files can comprise of multiple business objects.
     */
    private final Map<String, Set<String>> mFileBusinessObjects = new HashMap<>();
    public OracleCloudHCMDataFileMigration(CSSEnvironment pEnvironment,
                                           MigrationGroovyBinding pGroovyBinding,
                                           MigrationObject pMigrationObject,
                                           MigrationExecutionContext pExecutionContext,
                                           List<IMigrationStepInstrumentation> pInstrumentation) {
        super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
    }

    @Override
    protected boolean isLevelInitialized(MigrationLevel pLevel) {
        String csvFileName = pLevel.getCsvFileName();
        String businessObject = pLevel.getCsvNodePath();
        // A level with no file name counts as initialized.
        if(FlexCommonUtils.isEmpty(csvFileName)) {
            return true;
        }
        // Needs both the base check and this level's business object recorded under its file, so a
        // second object in a shared file still gets its own metadata row.
        return super.isLevelInitialized(pLevel) && mFileBusinessObjects.containsKey(csvFileName) && mFileBusinessObjects.get(csvFileName).contains(businessObject);
    }

    @Override
    protected MigrationHCMDataFile createMigrationFileForLevel(String pPath, CSVFormat pFormat) throws IOException {
        return new MigrationHCMDataFile(pPath, pFormat);
    }

    @Override
    protected void writeHeaderForLevel(MigrationHCMDataFile pFile, List<String> pHeaders, MigrationLevel pLevel) throws IOException {
        String businessObject = pLevel.getCsvNodePath();
        String csvFileName = pLevel.getCsvFileName();
        // The object is recorded only after writeMetadataRow returns, so a failed header write
        // leaves the level uninitialized.
        pFile.writeMetadataRow(businessObject, pHeaders);
        mFileBusinessObjects.computeIfAbsent(csvFileName, key -> new HashSet<>()).add(businessObject);
    }

    @Override
    protected void writeRowData(MigrationHCMDataFile pFile, Map<String, String> pCSVRow, MigrationLevel pLevel) throws IOException {
        String businessObject = pLevel.getCsvNodePath();
        // Rows are keyed by the level's node path, the same key used when its header was written.
        pFile.writeDataRow(businessObject, pCSVRow);
    }

    protected String getCSVFileName(MigrationLevel pLevel) {
        // For example, a level file name of Worker gives Worker.dat.
        return pLevel.getCsvFileName() + ".dat";
    }

    protected CSVFormat getCSVFormat() {
        // Pipe-delimited with no quoting and no escape of its own; the backslash escaping done in
        // MigrationHCMDataFile is what keeps pipes inside values from splitting columns.
        return CSVFormat.DEFAULT.builder()
                .setDelimiter("|")
                .setQuote(null)
                .setRecordSeparator(System.lineSeparator())
                .build();
    }

    protected MigrationUploadResponseObject processCSVFiles(Map<String, MigrationHCMDataFile> pCSVFiles, MigrationStep pStep) {
        try {
            // The zip is built from the files in the CSV output directory and then Base64-encoded
            // for the upload body.
            String zipFileName = getZipFileNameForUpload(pStep);
            String base64ZipContent =
                    OracleCloudMigrationFileUploadUtils.createZipFileAndGetBase64Content(zipFileName, getCSVOutputDirectory(), getExecutionContext().getExecutionRootDirectory());
            OracleCloudHCMDataFileUploader.HCMDataFileResponse response = new OracleCloudHCMDataFileUploader((OracleCloudEnvironment) getEnvironment(), getCSVOutputDirectory())
                    .upload(base64ZipContent, zipFileName);
            MigrationUploadResponseObject result = new MigrationUploadResponseObject();
            result.setStatus(response.status());
            result.setUploadDetailsName("HCM Data File Import Details");
            // Detailed logs put the business object messages first, followed by a dashed
            // separator, then the job logs; the header and separator appear only when there are
            // object messages.
            StringBuilder message = new StringBuilder();
            if(FlexCommonUtils.isNotEmpty(response.objectMessages())) {
                message.append("Business Object Messages: \n");
                message.append(response.getObjectMessagesAsString());
                message.append("\n");
                message.append("-------------------------------------------");
                message.append("\n");
            }
            message.append(response.getLogsAsString());
            result.setDetailedLogs(message.toString());
            // The process summary is what users see, while the longer combined text goes to the
            // detailed logs.
            result.setUserLogs(response.processSummary());
            return result;
        } catch (Exception pE) {
            // Any failure while zipping or uploading is returned as an ERROR response carrying the
            // exception message, not thrown.
            return new MigrationUploadResponseObject("HCM Data File Import Details", "ERROR", pE.getMessage());
        }
    }
}
