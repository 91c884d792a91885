/*
 * Indexes a metadata source's module steps and migration objects by code when it is built.
 * MigrationPluginOperation.run resolves each step's migration object codes through this cache.
 */
package jaltenix.css.core.metadata.cache;

import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.metadata.pojo.ModuleStep;

import java.util.HashMap;
import java.util.Map;

/**
 * A plug-in's metadata by code, read once from its source.
 */
public class MetadataCache {
   private final Map<String, ModuleStep> mModuleSteps = new HashMap<>();
   private final Map<String, MigrationObject> mMigrationObjects = new HashMap<>();

   public MetadataCache(IMetadataSource pSource) {
      // A later entry with the same code replaces an earlier one, so among duplicate codes the
      // last one is kept.
      pSource.getModuleSteps().forEach(step -> mModuleSteps.put(step.getCode(), step));
      pSource.getMigrationObjects().forEach(obj -> mMigrationObjects.put(obj.getCode(), obj));
   }

   /** Null when unknown. */
   public ModuleStep getModuleStep(String pCode) {
      return mModuleSteps.get(pCode);
   }

   /** Null when unknown. */
   public MigrationObject getMigrationObject(String pCode) {
      return mMigrationObjects.get(pCode);
   }
}
