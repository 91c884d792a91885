package jaltenix.css.plugin;

import jaltenix.css.plugin.input.PluginDataSourceInput;

import java.util.HashMap;
import java.util.Map;

/**
 * What the host hands a plug-in operation: where its files go, the replacement tokens and the
 * environment to run against.
 */
public class ExecutionContext {
   private final String mExecutionRootDirectory;
   private final Map<String, String> mReplacementTokens;
   private final PluginDataSourceInput mDataSourceInput;

   /**
    * The root directory and data source input are kept as given, null included.
    */
   public ExecutionContext(String pExecutionRootDirectory, Map<String, String> pReplacementTokens, PluginDataSourceInput pDataSourceInput) {
      mExecutionRootDirectory = pExecutionRootDirectory;
      // A null token map becomes an empty mutable map, so getReplacementTokens never returns null.
      mReplacementTokens = pReplacementTokens == null ? new HashMap<>() : pReplacementTokens;
      mDataSourceInput = pDataSourceInput;
   }

   public String getExecutionRootDirectory() {
      return mExecutionRootDirectory;
   }

   public Map<String, String> getReplacementTokens() {
      return mReplacementTokens;
   }

   public PluginDataSourceInput getDataSourceInput() {
      return mDataSourceInput;
   }
}
