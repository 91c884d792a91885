/*
 * Runs a report for a plug-in. run validates, creates the data source from the context's input and
 * resolves the seeded-data options through a resolver created by reflection. It then looks up each
 * requested step code in a metadata cache and writes that step to <code>.csv under the execution
 * root. Each written file becomes one output of the returned PluginResult, in the order of the
 * codes, and the options' legend becomes its message. Once the data source exists, its cleanup
 * runs in a finally block. Subclasses supply the metadata source, the data source and validation,
 * and may name their own resolver class.
 */
package jaltenix.css.report;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.cache.IMetadataSource;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.core.metadata.pojo.ModuleStepField;
import jaltenix.css.plugin.PluginResult;
import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.css.report.orchestration.RunOptionResolver;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.css.report.process.datafetching.ModuleStepFetchContext;
import jaltenix.css.report.process.input.ModuleEntity;
import jaltenix.css.report.runoption.RunOptionContext;
import jaltenix.css.report.runoption.options.SeededDataOptions;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * A plug-in's report run: reads each asked module step's rows from the plug-in's data source,
 * applies the run options and writes the rows of each step to its own CSV file under the execution
 * root.
 */
public abstract class ReportPluginOperation<T extends CSSEnvironment> {
   private static final FlexLogger LOG = FlexLogger.getLogger(ReportPluginOperation.class.getName());

   private final ReportExecutionContext mExecutionContext;

   protected ReportPluginOperation(ReportExecutionContext pExecutionContext) {
      mExecutionContext = pExecutionContext;
   }

   public ReportExecutionContext getExecutionContext() {
      return mExecutionContext;
   }

   public abstract IMetadataSource getMetadataSource();

   public abstract T createDataSource(PluginDataSourceInput pPluginSource);

   /**
    * The class returned here needs an accessible no-argument constructor, because run creates it
    * with getDeclaredConstructor().newInstance().
    */
   protected Class<? extends RunOptionResolver> getRunOptionResolverImplClass() {
      return RunOptionResolver.class;
   }

   public abstract void validate() throws FlexCheckedException;

   public PluginResult run() throws FlexCheckedException {
      String methodName = "run";
      LOG.logInfoEntering(methodName, mExecutionContext.getModuleStepCodes());
      // Validation comes before the data source is created, so a failing validate leaves nothing
      // to clean up.
      validate();
      T dataSource = createDataSource(mExecutionContext.getDataSourceInput());
      try {
         // A new resolver is made for each run. A missing or inaccessible constructor throws a
         // ReflectiveOperationException, which is rethrown below as a FlexCheckedException.
         SeededDataOptions seededDataOptions = getRunOptionResolverImplClass().getDeclaredConstructor().newInstance()
            .resolveSeededDataOptions(mExecutionContext.getRunOptions(), new RunOptionContext(mExecutionContext));
         MetadataCache metadataCache = new MetadataCache(getMetadataSource());
         dataSource.setup();
         PluginResult result = new PluginResult();
         for (String code : mExecutionContext.getModuleStepCodes()) {
            ModuleStep moduleStep = metadataCache.getModuleStep(code);
            // An unknown code ends the whole run with an exception; files already written for
            // earlier codes stay on disk.
            if (moduleStep == null) {
               throw new FlexCheckedException("Unknown module step " + code);
            }
            result.addOutput(writeModuleStep(dataSource, moduleStep, seededDataOptions));
         }
         // The message is taken after all steps are written, so a failure in any step means no
         // result is returned at all.
         result.setMessage(seededDataOptions.getLegend());
         LOG.logInfoExiting(methodName, result);
         return result;
      } catch (ReflectiveOperationException e) {
         throw new FlexCheckedException("Cannot create the run option resolver", e);
      } finally {
         // Runs on success and on every exception thrown after the data source was created,
         // including the reflection failure caught above.
         dataSource.cleanup();
      }
   }

   /** Writes the step's rows, of every entity when the step has an entity type, to <code>.csv. */
   private File writeModuleStep(T pDataSource, ModuleStep pModuleStep, SeededDataOptions pSeededDataOptions) throws FlexCheckedException {
      Map<String, String> tokens = mExecutionContext.getReplacementTokens();
      List<String> columns = new ArrayList<>();
      // Column order follows the step's field order. For example, fields A and B in MARK mode give
      // the header A, B and then the seeded marker column. A step with null fields gets only the
      // marker column in MARK mode, or no columns otherwise.
      if (pModuleStep.getFields() != null) {
         pModuleStep.getFields().stream().map(ModuleStepField::getCode).forEach(columns::add);
      }
      if (pSeededDataOptions.getMode() == SeededDataOptions.Mode.MARK) {
         columns.add(SeededDataOptions.SEEDED_FIELD);
      }
      // The file is named only after the step code, so a code listed twice in one run overwrites
      // its own earlier file.
      Path file = Path.of(mExecutionContext.getExecutionRootDirectory()).resolve(pModuleStep.getCode() + ".csv");
      try {
         Files.createDirectories(file.getParent());
         // Try-with-resources closes the printer before the writer, which flushes all rows to disk
         // before the file is returned.
         try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
              CSVPrinter printer = CSVFormat.DEFAULT.builder().setHeader(columns.toArray(String[]::new)).get().print(writer)) {
            // Without an entity type the step is fetched once with the plain tokens. With one, it
            // is fetched once per entity, and each fetch context adds that entity's quoted id,
            // name and context tokens. All rows go into one file under one header.
            if (pModuleStep.getEntityTypeObject() == null) {
               writeRecords(pDataSource, new ModuleStepFetchContext(pModuleStep, null, tokens), pSeededDataOptions, columns, printer);
            } else {
               for (ModuleEntity entity : pDataSource.getEntities(pModuleStep.getEntityTypeObject(), tokens)) {
                  ModuleStepFetchContext fetchContext = new ModuleStepFetchContext(pModuleStep, entity, tokens);
                  // The hooks receive the tokens that include the entity's, and
                  // afterEntityExecution sits in finally so it runs even when writing that
                  // entity's rows fails.
                  pDataSource.beforeEntityExecution(pModuleStep, entity, fetchContext.getReplacementTokens());
                  try {
                     writeRecords(pDataSource, fetchContext, pSeededDataOptions, columns, printer);
                  } finally {
                     pDataSource.afterEntityExecution(pModuleStep, entity, fetchContext.getReplacementTokens());
                  }
               }
            }
         }
      } catch (IOException e) {
         // The message carries the path, since the same code could fail in directory creation,
         // opening or printing.
         throw new FlexCheckedException("Cannot write " + file, e);
      }
      return file.toFile();
   }

   private void writeRecords(T pDataSource, ModuleStepFetchContext pFetchContext, SeededDataOptions pSeededDataOptions,
                             List<String> pColumns, CSVPrinter pPrinter) throws FlexCheckedException, IOException {
      // The data source's rows pass through the seeded-data options before printing, and
      // try-with-resources closes the stream even if printing throws.
      try (Stream<DataRecord> records = pSeededDataOptions.apply(pDataSource.getData(pFetchContext))) {
         // A plain for loop over records::iterator lets printRecord's IOException propagate, which
         // a forEach lambda could not do.
         for (DataRecord record : (Iterable<DataRecord>) records::iterator) {
            List<Object> values = new ArrayList<>();
            for (String column : pColumns) {
               // Values follow the header columns. A missing field or a null value gives null,
               // which CSVFormat.DEFAULT prints as an empty cell.
               values.add(record.getRecordFieldValue(column, null));
            }
            pPrinter.printRecord(values);
         }
      }
   }
}
