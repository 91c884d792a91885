/*
 * Runs a migration plugin operation end to end against the H2 test environment, overriding its
 * factories so that objects of type TEST use a step type that records each evaluated value instead
 * of acting on it. The environment's event list shows the order of the hooks: beforeMigration, the
 * step values, afterMigration and then cleanup. One test lets a failing object report an error
 * while the next one still runs. The other checks that an object code missing from the metadata
 * stops the run before any step, while cleanup still happens.
 */
package jaltenix.css.migration;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.cache.IMetadataSource;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.migration.MigrationTestSupport.H2Environment;
import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.migration.groovy.*;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.type.*;
import jaltenix.css.plugin.PluginResult;
import jaltenix.css.plugin.input.PluginDataSourceInput;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static jaltenix.css.migration.MigrationTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class MigrationPluginOperationTest {
   @TempDir
   Path mRoot;
   private final H2Environment mEnv = new H2Environment();

   @Test
   void runsStepsInOrderAndReportsAFailingStepThenGoesOn() throws Exception {
      // BAD comes before OK, and the single record's NAME contains a single quote to test how the
      // value is passed into SQL.
      MigrationStep step = step("S1", List.of("BAD", "OK"), Map.of("NAME", "O'Brien"));
      PluginResult result = operation(step).run();

      // before 2 counts the step's two object codes. BAD fails, but OK still runs: its SQL binds
      // NAME to the bare ? and keeps the quoted '?' as text, giving O'Brien?, and STEP_NAME adds
      // /S1. after 2 counts two outputs.
      assertEquals(List.of("before 2", "value O'Brien?/S1", "after 2", "cleanup"), mEnv.mEvents);
      assertFalse(result.isSuccess());
      // Outputs follow the order of the step's object codes: index 0 is BAD and index 1 is OK.
      MigrationUploadResponseObject failed = (MigrationUploadResponseObject) result.getOutputs().get(0);
      assertEquals("ERROR", failed.getStatus());
      assertTrue(failed.getUserLogs().contains("Unknown migration type NOPE"), failed.getUserLogs());
      assertEquals("SUCCESS", ((MigrationUploadResponseObject) result.getOutputs().get(1)).getStatus());
   }

   @Test
   void unknownMigrationObjectStopsTheRunBeforeAnyStep() {
      // MISSING matches no code returned by the metadata source.
      MigrationStep step = step("S1", List.of("MISSING"));
      assertThrows(MigrationAPIException.class, () -> operation(step).run());
      // beforeMigration never ran, yet the environment was still cleaned up after the exception.
      assertEquals(List.of("cleanup"), mEnv.mEvents);
   }
   private MigrationPluginOperation<H2Environment> operation(MigrationStep pStep) {
      // cmExecuteSQL gives a list of rows; [0].V reads column V of the first row, and STEP_NAME is
      // added after a slash.
      MigrationObject ok = object("OK", "TEST", level(null,
         detail(null, "cmExecuteSQL(\"SELECT ? || '?' AS V FROM DUAL\", NAME)[0].V + '/' + STEP_NAME")));
      MigrationObject bad = object("BAD", "NOPE");
      return new MigrationPluginOperation<>(context(mRoot, pStep)) {
         public void validate() { }
         protected H2Environment createEnvironment(PluginDataSourceInput pSource) { return mEnv; }
         protected IMetadataSource getMetadataSource() {
            return new IMetadataSource() {
               public List<ModuleStep> getModuleSteps() { return List.of(); }
               public List<MigrationObject> getMigrationObjects() { return List.of(ok, bad); }
            };
         }
         protected MigrationStepTypeFactory getStepTypeFactory() {
            return new MigrationStepTypeFactory() {
               public MigrationStepType get(MigrationObject pMigration, CSSEnvironment pEnv, MigrationGroovyBinding pBinding,
                                            MigrationExecutionContext pContext, List<IMigrationStepInstrumentation> pInstr) {
                  // Any other type goes to the default factory, so BAD's type NOPE takes the
                  // normal path, and the test expects its response to report the type as unknown.
                  if (!"TEST".equals(pMigration.getMigrationType())) {
                     return super.get(pMigration, pEnv, pBinding, pContext, pInstr);
                  }
                  return new MigrationStepType(pEnv, pBinding, pMigration, pContext, pInstr) {
                     // Records the evaluated value of each action detail instead of performing any
                     // action.
                     protected ActionDetailResponse processActionDetail(ActionDetailContext pCtx, String pValue) {
                        mEnv.mEvents.add("value " + pValue);
                        return new ActionDetailResponse();
                     }
                     // Does nothing, so the single cleanup event comes from the environment.
                     protected void cleanup() { }
                  };
               }
            };
         }
         protected MigrationGroovyBindingFactory<H2Environment> getGroovyBindingFactory() { return new MigrationGroovyBindingFactory<>(getMetadataCache(), getExecutionContext()); }
         // Records how many object codes the first step has, before any step runs.
         protected void beforeMigration(List<MigrationStep> pSteps, CSSEnvironment pEnv) { mEnv.mEvents.add("before " + pSteps.get(0).getMigrationObjects().size()); }
         // Records how many outputs the result holds once all steps have run.
         protected void afterMigration(List<MigrationStep> pSteps, CSSEnvironment pEnv, PluginResult pResult) { mEnv.mEvents.add("after " + pResult.getOutputs().size()); }
      };
   }
}
