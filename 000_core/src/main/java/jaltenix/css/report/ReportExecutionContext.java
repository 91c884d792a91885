/*
 * Adds a report run's module step codes and run options to the plug-in execution context. A null
 * for either becomes an empty list or an empty EnumMap, so callers can loop and look up without
 * null checks.
 */
package jaltenix.css.report;

import jaltenix.css.plugin.ExecutionContext;
import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.css.report.orchestration.RunOptionEnum;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A report run's context: the module steps to report on and the run options.
 */
public class ReportExecutionContext extends ExecutionContext {
   private final List<String> mModuleStepCodes;
   private final Map<RunOptionEnum, Serializable> mRunOptions;

   public ReportExecutionContext(String pExecutionRootDirectory, Map<String, String> pReplacementTokens, PluginDataSourceInput pDataSourceInput,
                                 List<String> pModuleStepCodes, Map<RunOptionEnum, Serializable> pRunOptions) {
      super(pExecutionRootDirectory, pReplacementTokens, pDataSourceInput);
      // List.of() is immutable, so a caller that passed null gets a list it cannot add to.
      mModuleStepCodes = pModuleStepCodes == null ? List.of() : pModuleStepCodes;
      // A map passed in is kept as the same instance and not copied, so later changes by the
      // caller show through the getter.
      mRunOptions = pRunOptions == null ? new EnumMap<>(RunOptionEnum.class) : pRunOptions;
   }

   public List<String> getModuleStepCodes() {
      return mModuleStepCodes;
   }

   public Map<RunOptionEnum, Serializable> getRunOptions() {
      return mRunOptions;
   }
}
