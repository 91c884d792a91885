/*
 * Binds the generic CSV migration step to MigrationCSVFile. Each level's file is created as a
 * MigrationCSVFile in the format passed in. Its header goes through writeHeader, and every row
 * goes through writeRow, which relies on that stored header. None of these three hooks reads the
 * level argument, so each level's file is handled in the same way. Subclasses only have to supply
 * the upload of the base64 zip content.
 */
package jaltenix.css.migration.type.impl.csv;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationUploadResponseObject;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;

/**
 * A CSV step whose files have a header row; the plug-in zips them and uploads the zip content.
 */
public abstract class MigrationStepTypeCSV extends AbstractMigrationStepTypeCSV<MigrationCSVFile> {

   protected MigrationStepTypeCSV(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding,
                                  MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext,
                                  List<IMigrationStepInstrumentation> pInstrumentation) {
      super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
   }

   /** Uploads the base64 content of the zipped CSV files. */
   protected abstract MigrationUploadResponseObject uploadZipContent(String pBase64ZipContent);

   @Override
   protected MigrationCSVFile createMigrationFileForLevel(String pPath, CSVFormat pFormat) throws IOException {
      // The format is passed through as given; the one-argument constructor of MigrationCSVFile is
      // not used here.
      return new MigrationCSVFile(pPath, pFormat);
   }

   @Override
   protected void writeHeaderForLevel(MigrationCSVFile pFile, List<String> pHeaders, MigrationLevel pLevel) throws IOException {
      pFile.writeHeader(pHeaders);
   }

   @Override
   protected void writeRowData(MigrationCSVFile pFile, Map<String, String> pCSVRow, MigrationLevel pLevel) throws IOException {
      // The row map is written against the header stored by writeHeaderForLevel on this same file.
      pFile.writeRow(pCSVRow);
   }
}
