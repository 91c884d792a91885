package jaltenix.css.report.orchestration;

import jaltenix.css.report.runoption.RunOptionContext;
import jaltenix.css.report.runoption.options.SeededDataOptions;

import java.io.Serializable;
import java.util.Map;

/**
 * Turns the run option values a report is started with into the option objects the run applies.
 * A plug-in names its own subclass to supply plug-in specific options.
 */
public class RunOptionResolver {

   /**
    * Subclasses change seeded-data handling by overriding getSeededDataOptions.
    */
   public SeededDataOptions resolveSeededDataOptions(Map<RunOptionEnum, Serializable> pRunOptions, RunOptionContext pContext) {
      return getSeededDataOptions(pRunOptions, pContext);
   }

   /**
    * By default the options are built straight from the run option map and the context.
    */
   protected SeededDataOptions getSeededDataOptions(Map<RunOptionEnum, Serializable> pRunOptions, RunOptionContext pContext) {
      return new SeededDataOptions(pRunOptions, pContext);
   }
}
