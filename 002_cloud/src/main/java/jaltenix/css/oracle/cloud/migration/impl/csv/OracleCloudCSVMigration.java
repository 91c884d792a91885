/*
 * Oracle Cloud CSV migration step: sets the CSV dialect, writes the setup XML into the CSV output
 * directory, zips that directory into base64 content and uploads it through the Oracle Cloud
 * uploader. processCSVFiles runs the XML write first so the file is inside the archive. Any upload
 * failure is returned as an ERROR response, not thrown.
 */
package jaltenix.css.oracle.cloud.migration.impl.csv;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.MigrationUploadResponseObject;
import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.type.impl.csv.MigrationCSVFile;
import jaltenix.css.migration.type.impl.csv.MigrationStepTypeCSV;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.csv.soap.OracleCloudCSVUploader;
import jaltenix.css.oracle.cloud.migration.utils.OracleCloudMigrationFileUploadUtils;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;

public class OracleCloudCSVMigration extends MigrationStepTypeCSV {
    private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudCSVMigration.class.getName());

    public OracleCloudCSVMigration(CSSEnvironment pEnvironment,
                                   MigrationGroovyBinding pGroovyBinding, MigrationObject pMigrationObject,
                                   MigrationExecutionContext pExecutionContext,
                                   List<IMigrationStepInstrumentation> pInstrumentation) {
        super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
    }

    @Override
    protected CSVFormat getCSVFormat() {
        // Every field is quoted, nulls are written as empty strings and records end with a bare
        // line feed.
        return CSVFormat.DEFAULT.builder()
                .setQuoteMode(QuoteMode.ALL)
                .setNullString("")
                .setRecordSeparator("\n")
                .build();
    }

    @Override
    protected MigrationUploadResponseObject processCSVFiles(Map<String, MigrationCSVFile> pCSVFiles, MigrationStep pStep) throws MigrationAPIException {
        //create xml file
        new CSVSetupXMLFile(
                getXMLOutputFile(),
                pStep,
                getMigrationObject(),
                detail -> resolveCsvColumnName(detail));

        // Zips the CSV output directory, which now also holds the setup XML, under a name derived
        // from the step, and passes the base64 content to the upload.
        return uploadZipContent(OracleCloudMigrationFileUploadUtils.createZipFileAndGetBase64Content(getZipFileNameForUpload(pStep), getCSVOutputDirectory(), getExecutionContext().getExecutionRootDirectory()));
    }

    @Override
    protected MigrationUploadResponseObject uploadZipContent(String pBase64ZipContent) {
        // The cast sits inside the try, so a non-Oracle environment also ends as an ERROR response
        // carrying the exception message.
        try {
            return new OracleCloudCSVUploader((OracleCloudEnvironment) getEnvironment()).upload(getMigrationObject(), pBase64ZipContent);
        } catch (Exception e) {
            return new MigrationUploadResponseObject("CSV Upload Details", "ERROR", e.getMessage());
        }
    }

    private File getXMLOutputFile() {
        // Fixed name in the CSV output directory, so each run replaces the previous file.
        return Paths.get(getCSVOutputDirectory().toString(), "ASM_SETUP_CSV_METADATA.xml").toFile();
    }
}
