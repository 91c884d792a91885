package jaltenix.css.migration.type;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.LevelAction;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.MigrationUploadResponseObject;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.List;

/**
 * Runs one migration object for a step: for each record, each level runs the action details of
 * its level action for the record's action, each value worked out through Groovy and handed to
 * processActionDetail.
 */
public abstract class MigrationStepType {
   private static final FlexLogger LOG = FlexLogger.getLogger(MigrationStepType.class.getName());

   private final CSSEnvironment mEnvironment;
   private final MigrationGroovyBinding mGroovyBinding;
   private final MigrationObject mMigrationObject;
   private final MigrationExecutionContext mExecutionContext;

   protected MigrationStepType(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding,
                               MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext,
                               List<IMigrationStepInstrumentation> pInstrumentation) {
      mEnvironment = pEnvironment;
      mGroovyBinding = pGroovyBinding;
      mMigrationObject = pMigrationObject;
      mExecutionContext = pExecutionContext;
   }

   protected CSSEnvironment getEnvironment() {
      return mEnvironment;
   }

   protected MigrationObject getMigrationObject() {
      return mMigrationObject;
   }

   protected MigrationExecutionContext getExecutionContext() {
      return mExecutionContext;
   }

   /** Runs the step's records; cleanup runs however it ends. */
   public MigrationUploadResponseObject execute(MigrationStep pStep) {
      final String methodName = "execute";
      LOG.logInfo(methodName, "Step {0}: {1} records for {2}", pStep.getName(), pStep.getRecords().size(), mMigrationObject.getCode());
      try {
         // Runs inside the try, so cleanup still follows if it throws.
         beforeMetadataProcessing(pStep);
         for (MigrationStep.MigrationRecord record : pStep.getRecords()) {
            // Set before the levels run, so every action detail of this record sees its values and
            // none of the previous record's.
            mGroovyBinding.setRecordValues(record.getValues());
            // Levels run in the metadata's order, and all of them run for one record before the
            // next record starts.
            for (MigrationLevel level : mMigrationObject.getMigrationLevels()) {
               // A level with no level action for the record's action does nothing for it.
               LevelAction levelAction = level.getLevelActions().stream()
                  .filter(la -> la.getActions().contains(record.getAction().getMetadataFlag()))
                  .findFirst().orElse(null);
               if (levelAction != null) {
                  for (ActionDetail detail : levelAction.getActionDetails()) {
                     ActionDetailContext ctx = new ActionDetailContext(pStep, record, level, detail);
                     // resolveActionValue runs for every detail, so its script's effects happen
                     // even when the subclass writes nothing for the detail.
                     processActionDetail(ctx, resolveActionValue(ctx));
                  }
                  // Called only for levels that ran a level action; a level with none for this
                  // record's action gets no call.
                  afterLevelProcessing(pStep, level);
               }
            }
         }
         // Inside the try, so the response is built before cleanup runs.
         return afterMetadataProcessing(pStep);
      }
      finally {
         // Runs on success and on any exception, so the subclass's files or browser are released
         // either way.
         cleanup();
      }
   }

   /** Before the first record; nothing by default. */
   protected void beforeMetadataProcessing(MigrationStep pStep) {
   }

   /** After a record's level has run its action details; nothing by default. */
   protected void afterLevelProcessing(MigrationStep pStep, MigrationLevel pLevel) {
   }

   /** After the last record: the step's response. */
   protected MigrationUploadResponseObject afterMetadataProcessing(MigrationStep pStep) {
      // e.g. 3 records gives "3 records processed", counting every record whether or not any level
      // ran for it.
      return new MigrationUploadResponseObject(mMigrationObject.getName(), "SUCCESS",
                                               pStep.getRecords().size() + " records processed");
   }

   /** The action detail's value expression run through Groovy, as text (null for none). */
   protected String resolveActionValue(ActionDetailContext pCtx) {
      Object value = runGroovy(pCtx.actionDetail().getValue());
      // The result's toString, e.g. a Groovy result of 42 becomes "42".
      return value == null ? null : value.toString();
   }

   /** Runs the Groovy script on the step's binding; an empty script gives null. */
   protected Object runGroovy(String pScript) {
      // Null and empty scripts give null without touching the binding.
      return FlexCommonUtils.isEmpty(pScript) ? null : mGroovyBinding.evaluate(pScript);
   }

   protected abstract ActionDetailResponse processActionDetail(ActionDetailContext pCtx, String pActionDetailValue);

   /** Releases what the step type holds. */
   protected abstract void cleanup();
}
