package jaltenix.css.migration;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.cache.IMetadataSource;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.migration.groovy.MigrationGroovyBindingFactory;
import jaltenix.css.migration.type.MigrationStepType;
import jaltenix.css.migration.type.MigrationStepTypeFactory;
import jaltenix.css.plugin.PluginResult;
import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A plug-in's migration operation: runs each step's migration objects through their step types
 * against the plug-in's environment and reports each outcome in the result.
 */
public abstract class MigrationPluginOperation<T extends CSSEnvironment> {
   private static final FlexLogger LOG = FlexLogger.getLogger(MigrationPluginOperation.class.getName());

   private final MigrationExecutionContext mExecutionContext;
   /**
    * Null until run has called setup; each run builds it again.
    */
   private MetadataCache mMetadataCache;

   protected MigrationPluginOperation(MigrationExecutionContext pExecutionContext) {
      mExecutionContext = pExecutionContext;
   }

   public MigrationExecutionContext getExecutionContext() {
      return mExecutionContext;
   }

   /** Built at the start of run. */
   protected MetadataCache getMetadataCache() {
      return mMetadataCache;
   }

   public abstract void validate() throws FlexCheckedException;

   protected abstract T createEnvironment(PluginDataSourceInput pPluginSource);

   protected abstract IMetadataSource getMetadataSource();

   protected abstract MigrationStepTypeFactory getStepTypeFactory();

   protected abstract MigrationGroovyBindingFactory<T> getGroovyBindingFactory();

   /** Before the first step; nothing by default. */
   protected void beforeMigration(List<MigrationStep> pSteps, CSSEnvironment pEnvironment) {
   }

   /** After the last step, also when beforeMigration or a step threw; nothing by default. */
   protected void afterMigration(List<MigrationStep> pSteps, CSSEnvironment pEnvironment, PluginResult pResult) {
   }

   /**
    * Runs the steps in order; a failing step, or one whose load reports errors, is reported in the
    * result (which is then not a success) and the run goes on with the next.
    */
   public PluginResult run() throws FlexCheckedException {
      final String methodName = "run";
      // Validation comes before the environment exists, so a failing validate leaves nothing to
      // clean up.
      validate();
      T environment = createEnvironment(mExecutionContext.getDataSourceInput());
      PluginResult result = new PluginResult();
      try {
         // setup runs before the metadata is read; cleanup runs even when setup or the lookup
         // fails.
         environment.setup();
         mMetadataCache = new MetadataCache(getMetadataSource());
         List<MigrationStep> steps = mExecutionContext.getSteps();
         // Every code is resolved before any step runs, so one unknown code ends the run before
         // anything is migrated, and afterMigration is not called then.
         for (MigrationStep step : steps) {
            List<MigrationObject> objects = new ArrayList<>();
            for (String code : step.getMigrationObjectCodes()) {
               MigrationObject object = mMetadataCache.getMigrationObject(code);
               if (object == null) {
                  throw new MigrationAPIException("Unknown migration object " + code + " in step " + step.getName());
               }
               objects.add(object);
            }
            // Objects are kept in code order; a duplicate code adds the same object twice.
            step.setMigrationObjects(objects);
         }
         try {
            beforeMigration(steps, environment);
            MigrationStepTypeFactory stepTypeFactory = getStepTypeFactory();
            MigrationGroovyBindingFactory<T> bindingFactory = getGroovyBindingFactory();
            for (MigrationStep step : steps) {
               for (MigrationObject object : step.getMigrationObjects()) {
                  MigrationUploadResponseObject response;
                  try {
                     // Every object gets its own binding, step type and new list.
                     MigrationStepType stepType = stepTypeFactory.get(object, environment,
                        bindingFactory.createBinding(step, object, environment), mExecutionContext, new ArrayList<>());
                     response = stepType.execute(step);
                  }
                  catch (RuntimeException pE) {
                     LOG.logSevere(methodName, pE, "Step {0} failed for {1}", step.getName(), object.getCode());
                     // A null exception message becomes the text null.
                     response = new MigrationUploadResponseObject(step.getName() + " " + object.getCode(),
                        MigrationUploadResponseObject.STATUS_ERROR, String.valueOf(pE.getMessage()));
                  }
                  // ERROR, ORA_IN_ERROR, COMPLETED_ERRORS: the services' statuses for a load with errors
                  if (String.valueOf(response.getStatus()).toUpperCase().contains(MigrationUploadResponseObject.STATUS_ERROR)) {
                     result.setSuccess(false);
                     // Each failure overwrites the message, so only the last one is kept; success
                     // is never set back to true.
                     result.setMessage("Step " + step.getName() + " failed for " + object.getCode() + ": " + response.getUserLogs());
                  }
                  result.addOutput(response);
               }
            }
         }
         finally {
            // Sees the result as built so far, also when the loop was left by an exception.
            afterMigration(steps, environment, result);
         }
      }
      finally {
         environment.cleanup();
      }
      return result;
   }
}
