package jaltenix.css.report.runoption;

import jaltenix.css.report.ReportExecutionContext;

/**
 * What run options are resolved against: the report run's execution context.
 */
public class RunOptionContext {
   /**
    * Kept as passed, with no null check.
    */
   private final ReportExecutionContext mExecutionContext;

   public RunOptionContext(ReportExecutionContext pExecutionContext) {
      mExecutionContext = pExecutionContext;
   }

   public ReportExecutionContext getExecutionContext() {
      return mExecutionContext;
   }
}
