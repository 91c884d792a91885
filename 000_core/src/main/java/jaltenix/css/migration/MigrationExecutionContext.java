/*
 * Adds the ordered migration steps to the base execution context. MigrationPluginOperation.run
 * resolves each step's object codes and then runs the steps in this list's order.
 */
package jaltenix.css.migration;

import jaltenix.css.plugin.ExecutionContext;
import jaltenix.css.plugin.input.PluginDataSourceInput;

import java.util.List;
import java.util.Map;

/**
 * The execution context of a migration run: the steps to run, in order.
 */
public class MigrationExecutionContext extends ExecutionContext {
   private final List<MigrationStep> mSteps;

   public MigrationExecutionContext(String pExecutionRootDirectory, Map<String, String> pReplacementTokens,
                                    PluginDataSourceInput pDataSourceInput, List<MigrationStep> pSteps) {
      super(pExecutionRootDirectory, pReplacementTokens, pDataSourceInput);
      // The list is kept as passed, not copied, so the caller's later changes to it show through.
      mSteps = pSteps;
   }

   public List<MigrationStep> getSteps() {
      return mSteps;
   }
}
