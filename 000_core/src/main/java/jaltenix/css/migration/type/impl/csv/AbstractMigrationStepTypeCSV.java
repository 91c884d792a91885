/*
 * Gathers the values of each record's level into one row, writes the rows to CSV files kept per
 * level file name in a temporary directory, and hands all the files to the subclass for upload.
 * processActionDetail adds one column per action detail to the current row.
 * MigrationStepType.execute calls afterLevelProcessing after each level; on first use it creates
 * the file and writes a header from the row's column names, then it writes the row.
 * afterMetadataProcessing closes the files and calls processCSVFiles, and cleanup closes them
 * again however the step ends.
 */
package jaltenix.css.migration.type.impl.csv;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.MigrationUploadResponseObject;
import jaltenix.css.migration.exception.MigrationTranslationException;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.ActionDetailResponse;
import jaltenix.css.migration.type.MigrationStepType;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.lang3.tuple.Pair;

/**
 * A step that writes each record's level rows to one file per level file name in a CSV output
 * directory of its own, then hands the files to processCSVFiles for the upload.
 */
public abstract class AbstractMigrationStepTypeCSV<T extends AbstractMigrationCSVPrinter> extends MigrationStepType {
   private static final FlexLogger LOG = FlexLogger.getLogger(AbstractMigrationStepTypeCSV.class.getName());

   /** By the level's CSV file name, in the order first written. */
   private final Map<String, T> mCSVFiles = new LinkedHashMap<>();
   /**
    * This is the row for the current level of the current record. afterLevelProcessing swaps in a
    * new map, so values never carry over into the next level.
    */
   private Map<String, String> mCurrentRow = new LinkedHashMap<>();
   /**
    * Null until getCSVOutputDirectory runs for the first time.
    */
   private Path mCSVOutputDirectory;

   protected AbstractMigrationStepTypeCSV(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding,
                                          MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext,
                                          List<IMigrationStepInstrumentation> pInstrumentation) {
      super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
   }

   /**
    * The subclass opens its printer on pPath, a file inside the CSV output directory.
    */
   protected abstract T createMigrationFileForLevel(String pPath, CSVFormat pFormat) throws IOException;

   protected abstract void writeHeaderForLevel(T pFile, List<String> pHeaders, MigrationLevel pLevel) throws IOException;

   protected abstract void writeRowData(T pFile, Map<String, String> pCSVRow, MigrationLevel pLevel) throws IOException;

   /**
    * Receives the files in the order they were first written, already closed.
    */
   protected abstract MigrationUploadResponseObject processCSVFiles(Map<String, T> pCSVFiles, MigrationStep pStep);

   protected CSVFormat getCSVFormat() {
      return CSVFormat.DEFAULT;
   }

   /**
    * Example: level file name "ORDERS" gives the file "ORDERS.csv", while the map key stays
    * "ORDERS".
    */
   protected String getCSVFileName(MigrationLevel pLevel) {
      return pLevel.getCsvFileName() + ".csv";
   }

   /** True once the level's file exists with its header. */
   protected boolean isLevelInitialized(MigrationLevel pLevel) {
      // Files are keyed by the raw CSV file name. Levels that share a name share one file, and
      // only the first of them writes a header.
      return mCSVFiles.containsKey(pLevel.getCsvFileName());
   }

   /** The column header (resolved through Groovy) and the value. */
   protected Pair<String, String> mapToCsvRowHeaderValue(ActionDetailContext pCtx, String pActionDetailValue) {
      return Pair.of(resolveCsvColumnName(pCtx.actionDetail()), pActionDetailValue);
   }

   /** The column name as a Groovy GString template, so ${...} parts come from the binding. */
   protected String resolveCsvColumnName(ActionDetail pDetail) {
      // Example: column name "AMOUNT_${STEP_NAME}" becomes the script """AMOUNT_${STEP_NAME}""",
      // which gives "AMOUNT_Load1" when STEP_NAME is "Load1".
      return String.valueOf(runGroovy("\"\"\"" + pDetail.getCsvColumnName() + "\"\"\""));
   }

   /** Created on first use under the execution root directory, one per step type. */
   protected Path getCSVOutputDirectory() {
      if (mCSVOutputDirectory == null) {
         try {
            // createDirectories also succeeds when the root directory already exists.
            Path root = Files.createDirectories(Path.of(getExecutionContext().getExecutionRootDirectory()));
            // Example: object code "ORD" gives a new directory named "ORD_" followed by a
            // generated suffix, so repeated runs get separate directories.
            mCSVOutputDirectory = Files.createTempDirectory(root, getMigrationObject().getCode() + "_");
         }
         catch (IOException pE) {
            throw new MigrationTranslationException(pE);
         }
      }
      return mCSVOutputDirectory;
   }

   protected String getZipFileNameForUpload(MigrationStep pStep) {
      // Only the directory's own name is used, for example "ORD_123" gives "ORD_123.zip". This
      // call also creates the directory if it does not exist yet.
      return getCSVOutputDirectory().getFileName() + ".zip";
   }

   @Override
   protected ActionDetailResponse processActionDetail(ActionDetailContext pCtx, String pActionDetailValue) {
      // The value of a no-output detail has already been evaluated before this call, but it adds
      // no column. A null flag counts as false.
      if (!Boolean.TRUE.equals(pCtx.actionDetail().getNoOutputFlag())) {
         Pair<String, String> headerValue = mapToCsvRowHeaderValue(pCtx, pActionDetailValue);
         // If two details in one level map to the same column, the later value replaces the
         // earlier one and the column keeps its first position.
         mCurrentRow.put(headerValue.getLeft(), headerValue.getRight());
      }
      return new ActionDetailResponse();
   }

   @Override
   protected void afterLevelProcessing(MigrationStep pStep, MigrationLevel pLevel) {
      Map<String, String> row = mCurrentRow;
      // The row is swapped out before the checks, so a level that is skipped still drops its
      // values and the next level starts empty.
      mCurrentRow = new LinkedHashMap<>();
      String fileKey = pLevel.getCsvFileName();
      // Nothing is written for a level without a file name or for an empty row, for example when
      // every detail is no-output. In that case the level's file is not created.
      if (FlexCommonUtils.isEmpty(fileKey) || row.isEmpty()) {
         return;
      }
      try {
         if (!isLevelInitialized(pLevel)) {
            if (!mCSVFiles.containsKey(fileKey)) {
               String path = getCSVOutputDirectory().resolve(getCSVFileName(pLevel)).toString();
               mCSVFiles.put(fileKey, createMigrationFileForLevel(path, getCSVFormat()));
            }
            // The header comes from the first non-empty row written to this file, in the order the
            // columns were added. Later rows do not change it.
            writeHeaderForLevel(mCSVFiles.get(fileKey), new ArrayList<>(row.keySet()), pLevel);
         }
         writeRowData(mCSVFiles.get(fileKey), row, pLevel);
      }
      catch (IOException pE) {
         // The IOException is wrapped with the file key and the step name. The finally block in
         // execute still calls cleanup.
         throw new MigrationTranslationException("Failed writing " + fileKey + " of step " + pStep.getName(), pE);
      }
   }

   @Override
   protected MigrationUploadResponseObject afterMetadataProcessing(MigrationStep pStep) {
      final String methodName = "afterMetadataProcessing";
      // Closing flushes the buffered writers, so processCSVFiles sees the complete files on disk.
      closeFiles();
      // For a step with no records this logs an empty key set, and getCSVOutputDirectory creates
      // the directory even then.
      LOG.logInfo(methodName, "Wrote {0} into {1}", mCSVFiles.keySet(), getCSVOutputDirectory());
      return processCSVFiles(mCSVFiles, pStep);
   }

   @Override
   protected void cleanup() {
      // This also runs after afterMetadataProcessing, so on success each file is closed a second
      // time. When the step fails, this is the only close.
      closeFiles();
   }

   private void closeFiles() {
      try {
         // Files are closed in the order they were first written. An IOException is rethrown as
         // MigrationTranslationException.
         for (T file : mCSVFiles.values()) {
            file.close();
         }
      }
      catch (IOException pE) {
         throw new MigrationTranslationException(pE);
      }
   }
}
