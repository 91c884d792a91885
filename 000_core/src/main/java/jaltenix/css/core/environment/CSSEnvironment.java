package jaltenix.css.core.environment;

import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.report.process.input.ModuleEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * An environment a plug-in reads from or migrates into, built from its name and properties.
 */
public abstract class CSSEnvironment implements CSSDataSource {
   private final String mName;
   private final Map<String, Serializable> mProperties;

   /**
    * A null pProperties becomes an empty map, so getProperties never returns null; a given map is
    * kept, not copied, so the caller's later changes show through.
    */
   protected CSSEnvironment(String pName, Map<String, Serializable> pProperties) {
      mName = pName;
      mProperties = pProperties == null ? new HashMap<>() : pProperties;
   }

   public String getName() {
      return mName;
   }

   public Map<String, Serializable> getProperties() {
      return mProperties;
   }

   /**
    * Reports failure in the response instead of throwing, so callers must check isSuccess.
    */
   public abstract CSSEnvironmentTestResponse testConnection();

   /** Runs each row of pSql through pRowMapper. */
   public abstract <T> List<T> fetchDataForSql(String pSql, Function<Map<String, Object>, T> pRowMapper)
      throws EnvironmentConnectionException, EnvironmentFetchingException;

   /** Prepares the environment before its first use; nothing by default. */
   public void setup() {
   }

   /** Releases what the environment holds; nothing by default. */
   public void cleanup() {
   }

   /** Called before an entity's rows are fetched; nothing by default. */
   public void beforeEntityExecution(ModuleStep pModuleStep, ModuleEntity pEntity, Map<String, String> pReplacementTokens)
      throws EnvironmentFetchingException, EnvironmentConnectionException {
   }

   /** Called after an entity's rows are fetched; nothing by default. */
   public void afterEntityExecution(ModuleStep pModuleStep, ModuleEntity pEntity, Map<String, String> pReplacementTokens)
      throws EnvironmentFetchingException, EnvironmentConnectionException {
   }
}
