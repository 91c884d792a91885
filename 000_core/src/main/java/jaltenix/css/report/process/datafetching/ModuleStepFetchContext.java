package jaltenix.css.report.process.datafetching;

import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.core.metadata.tokens.MetadataTokenKey;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.report.process.input.ModuleEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one fetch of a module step's rows needs: the step, the entity it runs for (or null), the
 * replacement tokens, and the filters (field code to the values its rows must have).
 */
public class ModuleStepFetchContext implements Serializable {
   private final ModuleStep mBaseModuleStep;
   private final ModuleEntity mEntity;
   private final Map<String, String> mReplacementTokens;
   /**
    * Filters start empty. setFilters may set null, and ModuleStepSQLBuilder then adds no filter
    * conditions.
    */
   private Map<String, List<String>> mFilters = new HashMap<>();

   public ModuleStepFetchContext(ModuleStep pBaseModuleStep, ModuleEntity pEntity, Map<String, String> pReplacementTokens) {
      mBaseModuleStep = pBaseModuleStep;
      mEntity = pEntity;
      // Copies the tokens, so the entity tokens never reach the caller's map; null tokens give an
      // empty map.
      mReplacementTokens = new HashMap<>();
      if (pReplacementTokens != null) {
         mReplacementTokens.putAll(pReplacementTokens);
      }
      // The entity's tokens let the step's SQL and the entity context name the current entity.
      if (pEntity != null) {
         // Entity tokens replace any given tokens of the same name. The values are escaped, quoted
         // SQL literals, so they substitute directly as values.
         mReplacementTokens.put(MetadataTokenKey.ENTITY_ID.getReplacementToken(), quote(pEntity.getId()));
         mReplacementTokens.put(MetadataTokenKey.ENTITY_NAME.getReplacementToken(), quote(pEntity.getName()));
         mReplacementTokens.put(MetadataTokenKey.ENTITY_CONTEXT.getReplacementToken(), quote(pEntity.getContext()));
      }
   }

   private static String quote(String pValue) {
      // A null value becomes the bare literal NULL, without quotes; any other value is escaped and
      // put in single quotes.
      return pValue == null ? "NULL" : "'" + CoreUtils.escapeSqlParameter(pValue) + "'";
   }

   public ModuleStep getBaseModuleStep() {
      return mBaseModuleStep;
   }

   public ModuleEntity getEntity() {
      return mEntity;
   }

   /** The given tokens plus :EntityId, :EntityName and :EntityContext when there is an entity. */
   public Map<String, String> getReplacementTokens() {
      return mReplacementTokens;
   }

   public Map<String, List<String>> getFilters() {
      return mFilters;
   }

   public void setFilters(Map<String, List<String>> pFilters) {
      mFilters = pFilters;
   }
}
